/*
 * Every activity that extends this class starts an analytics session on resume and ends it on
 * pause.
 */
package co.jalvanor.writer.sync.ui;

import android.support.v7.app.AppCompatActivity;

import co.jalvanor.writer.sync.util.AnalyticsHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();


        AnalyticsHelper.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsHelper.endSession(this);
    }
}
