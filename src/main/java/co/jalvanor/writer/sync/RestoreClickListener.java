/*
 * Restore button handler: when a backup name is selected, it dismisses the dialog, logs a restore
 * event, starts a RestoreTask and then clears the selection.
 */
package co.jalvanor.writer.sync;

import android.content.DialogInterface;
import android.text.TextUtils;

final class RestoreClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    RestoreClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // A null or empty selection leaves the click with no effect.
        if (!TextUtils.isEmpty(MainActivity.selectedBackupFile))
        {
            dialog.dismiss();
            Analytics.trackBackup(activity, false);
            // The name goes to the constructor for the success message and to execute as the
            // argument that doInBackground restores.
            new RestoreTask(activity, activity, MainActivity.selectedBackupFile).execute(MainActivity.selectedBackupFile);
            MainActivity.selectedBackupFile = null;
        }
    }
}
