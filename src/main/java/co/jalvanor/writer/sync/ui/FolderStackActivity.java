/*
 * Extends BaseActivity with a history Stack that starts empty when the activity is constructed.
 */
package co.jalvanor.writer.sync.ui;

import java.util.Stack;

public class FolderStackActivity extends BaseActivity {

    private static final String TAG = FolderStackActivity.class.getSimpleName();

    private Stack history;

    public FolderStackActivity() {

        history = new Stack<>();
    }
}
