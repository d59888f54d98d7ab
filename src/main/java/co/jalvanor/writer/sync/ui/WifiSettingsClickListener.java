/*
 * A dialog button listener that opens the system Wi-Fi settings screen through the stored context,
 * whichever button was pressed.
 */
package co.jalvanor.writer.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class WifiSettingsClickListener implements DialogInterface.OnClickListener {

    final Context context;
    public WifiSettingsClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {

            // Any Exception from starting the settings screen, such as no activity handling the
            // action, is caught and ignored.
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (Exception e) {

        }


    }
}
