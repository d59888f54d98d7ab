/*
 * Restores the named backup off the UI thread with BackupManager.restoreBackup, showing an
 * indeterminate, non-cancelable progress dialog meanwhile and a success or failure toast
 * afterwards. The dialog is kept in MainActivity's static progressDialog, the same field
 * BackupTask uses, so onPostExecute nulls it after dismissing it.
 */
package co.jalvanor.writer.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import co.jalvanor.writer.sync.storage.BackupManager;

final class RestoreTask extends AsyncTask<String, Void, Boolean>
{
    final MainActivity activity;

    final Context context;

    final String fileName;

    RestoreTask(MainActivity activity, Context context, String fileName)
    {
        this.activity = activity;
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    protected final void onPreExecute()
    {
        MainActivity.progressDialog = ProgressDialog.show(this.context, null, null, true, false);
    }

    @Override
    protected final Boolean doInBackground(String... params)
    {
        BackupManager.getInstance();
        // Only the first execute argument is used; RestoreClickListener passes exactly one.
        return BackupManager.restoreBackup(params[0]);
    }

    @Override
    protected final void onPostExecute(Boolean result)
    {
        // Dismiss errors, such as the window already being gone, are ignored so the result toast
        // still appears.
        try
        {
            if (MainActivity.progressDialog != null && MainActivity.progressDialog.isShowing())
            {
                MainActivity.progressDialog.dismiss();
            }
        }
        catch (Exception ignore)
        {
            // Ignore
        }
        finally
        {
            MainActivity.progressDialog = null;
        }

        if (result)
        {
            // The message names fileName, the name of the restored backup that was passed to the
            // constructor.
            String message = this.context.getString(R.string.info_restore_file, this.fileName);
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = this.context.getString(R.string.err_restore_failure);
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }
    }
}
