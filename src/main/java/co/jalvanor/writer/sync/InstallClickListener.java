/*
 * Confirms the "writer not installed" dialog: it dismisses the dialog, logs an "ok" install
 * confirmation, then hands the writer package id and a display label to NetworkChecker.installApp.
 */
package co.jalvanor.writer.sync;

import android.content.DialogInterface;

import co.jalvanor.common.util.NetworkChecker;

final class InstallClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    InstallClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        Analytics.trackInstallConfirm(this.activity, "ok");
        NetworkChecker.installApp(activity, "co.jalvanor.writer", "WriterSync");
    }
}
