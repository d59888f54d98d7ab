/*
 * Confirms the backup dialog: it dismisses the dialog, logs a backup event and starts a
 * BackupTask, passing the activity both as owner and as the context for its progress dialog and
 * toasts.
 */
package co.jalvanor.writer.sync;

import android.content.DialogInterface;

final class BackupClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    BackupClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        Analytics.trackBackup(this.activity, true);
        new BackupTask(activity, activity).execute();
    }
}
