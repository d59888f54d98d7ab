/*
 * Runs BackupManager.createBackup off the UI thread, with a blocking progress dialog before and a
 * result toast after. The dialog is held in MainActivity's static progressDialog field, which
 * RestoreTask also uses, so onPreExecute sets it and onPostExecute always clears it.
 */
package co.jalvanor.writer.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import co.jalvanor.writer.sync.storage.BackupManager;

final class BackupTask extends AsyncTask<Void, Void, String>
{
    final MainActivity activity;

    final Context context;

    BackupTask(MainActivity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected final void onPreExecute()
    {
        MainActivity.progressDialog = ProgressDialog.show(context, null, null, true, false);
    }

    @Override
    protected final String doInBackground(Void... params)
    {
        BackupManager.getInstance();
        return BackupManager.createBackup();
    }

    @Override
    protected final void onPostExecute(String result)
    {
        // Dismissing can throw if the window that showed the dialog is gone, hence the catch;
        // finally nulls the field either way.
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

        // A null result means failure, a non-empty one is shown as the backup file in the info
        // message, and an empty string produces no toast at all.
        if (result != null)
        {
            if (result.length() > 0)
            {
                String message = context.getString(R.string.info_backup_file, result);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = context.getString(R.string.err_backup_failure);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

}
