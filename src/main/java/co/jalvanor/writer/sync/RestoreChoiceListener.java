package co.jalvanor.writer.sync;

import android.content.DialogInterface;

/**
 * Tracks the restore dialog's radio selection. which is the tapped item's index into the same
 * array shown in the dialog, and that item's name is stored in MainActivity.selectedBackupFile for
 * RestoreClickListener to read.
 */
final class RestoreChoiceListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    final String[] items;

    RestoreChoiceListener(MainActivity activity, String[] items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        MainActivity.selectedBackupFile = items[which];
    }
}
