/*
 * Click handler for a dialog button that closes the dialog, then passes the activity and the label
 * "cancel" to Analytics.trackInstallConfirm.
 */
package co.jalvanor.writer.sync;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    CancelDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Analytics.trackInstallConfirm(activity, "cancel");
    }
}
