/*
 * Main screen, which offers sync, backup, restore and rate actions from the options menu and a
 * button that opens the writer app or offers to install it. It shares two static fields with its
 * helper classes: progressDialog, set and cleared by BackupTask and RestoreTask, and
 * selectedBackupFile, written by RestoreChoiceListener and consumed by RestoreClickListener. The
 * sync menu item is refreshed on resume, on menu creation and preparation, and on each SyncStatus
 * posted to the EventBus.
 */
package co.jalvanor.writer.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import co.jalvanor.rater.AppRater;
import co.jalvanor.common.util.NetworkChecker;
import co.jalvanor.writer.sync.engine.SyncStatus;
import co.jalvanor.writer.sync.service.SyncService;
import co.jalvanor.writer.sync.storage.BackupManager;
import co.jalvanor.writer.sync.storage.CloudPrefs;
import co.jalvanor.writer.sync.ui.BaseActivity;
import co.jalvanor.writer.sync.util.AnalyticsHelper;
import co.jalvanor.writer.sync.util.DrawableTinter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The tasks create this in onPreExecute and null it after dismissing it in onPostExecute.
     */
    static ProgressDialog       progressDialog;

    /**
     * Name of the backup chosen in the restore dialog; null or empty means there is nothing to
     * restore.
     */
    static String               selectedBackupFile;

    /**
     * Null until onCreateOptionsMenu runs, which updateSyncMenu checks for.
     */
    private MenuItem syncMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pairs with the unregister in onDestroy; without it, EventBus would keep a reference to
        // the destroyed activity.
        EventBus.getDefault().register(this);
        // Wires the open-writer button through MainActivity$$ViewBinder.
        ButterKnife.bind(this);

        // Runs on every creation, so each creation counts as a launch for the rater and may show
        // its dialog.
        EasyApp.configureRater(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The sync state may have changed while the activity was paused.
        updateSyncMenu();
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        syncMenuItem = menu.findItem(R.id.menu_sync);
        updateSyncMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateSyncMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        final int id = item.getItemId();

        if (id == R.id.menu_sync)
        {
            // Starting a sync also counts as a rater event, which is stored and can trigger the
            // rate dialog here.
            startService(new Intent(getApplicationContext(), SyncService.class));
            AppRater.onEvent(this);
            result = true;
        }
        else if (id == R.id.menu_backup)
        {
            // Backup asks for confirmation first; only the positive button, through
            // BackupClickListener, starts the task.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_backup).setMessage(R.string.dlg_msg_backup_content);

            builder.setPositiveButton(R.string.btn_backup, new BackupClickListener(this));

            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.show();
            result = true;
        }
        else if (id == R.id.menu_restore)
        {
            showRestoreDialog();
            result = true;
        }
        else if (id == R.id.menu_rate)
        {
            // Opens the store page directly, bypassing the rater thresholds and stored flags.
            AppRater.openMarket(this);
            AnalyticsHelper.trackEvent(this, "rateApp");
            result = true;
        }

        // Items not handled above fall through to the base class.
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showRestoreDialog()
    {
        ArrayList<String> dateList = BackupManager.listBackups();
        // A null or empty list shows a toast instead of an empty chooser.
        if ((dateList == null) || (dateList.isEmpty()))
        {
            Toast.makeText(this, R.string.info_no_backup_file, Toast.LENGTH_LONG).show();
        }
        else
        {

            int n = dateList.size();
            final String[] items = new String[n];

            for (int i = 0; i < n; i++)
            {
                items[i] = dateList.get(i);
            }

            // Matches the item checked by default below. RestoreChoiceListener fires only when the
            // user taps an item, so without this line, restoring the first entry would find no
            // selection.
            selectedBackupFile = items[0];

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.restore_from).setSingleChoiceItems(items, 0, new RestoreChoiceListener(this, items)).setPositiveButton(R.string.btn_restore, new RestoreClickListener(this));

            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.show();
        }
    }

    @SuppressWarnings("deprecation")
    private void updateSyncMenu()
    {
        if (syncMenuItem != null)
        {
            // Sync is enabled only with a cloud account and a non-empty remote folder, and the
            // icon tint follows the same flag.
            boolean enable = CloudPrefs.hasCloudAccount() && (!TextUtils.isEmpty(CloudPrefs.getRemoteFolder()));
            syncMenuItem.setEnabled(enable);
            DrawableTinter.tintDrawable(this, syncMenuItem.getIcon(), enable);

            if (SyncService.isSyncing())
            {
                // Keeps an existing progress view instead of inflating a new one on each refresh.
                if (syncMenuItem.getActionView() == null)
                {
                    syncMenuItem.setActionView(R.layout.progress_action);
                }
            }
            else
            {
                // Clearing the action view brings back the normal icon when no sync is running.
                syncMenuItem.setActionView(null);
            }
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which the menu item changes require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStatusChange(SyncStatus status)
    {
        updateSyncMenu();
    }

    @OnClick(R.id.button_open_writer)
    public void openWriterPlus(Button button)
    {

        // Both checks run first; when both apps are installed the first package wins, and the
        // second is only a fallback.
        boolean writerPlusInstalled = NetworkChecker.isAppInstalled(this, "co.jalvanor.writer");
        boolean writerInstalled = NetworkChecker.isAppInstalled(this, "com.jamesmc.writer");

        if (writerPlusInstalled)
        {
            NetworkChecker.openApp(this, "co.jalvanor.writer");
            Analytics.trackOpenWriter(this, "plus");
        }
        else if (writerInstalled)
        {
            NetworkChecker.openApp(this, "com.jamesmc.writer");
            Analytics.trackOpenWriter(this, "writer");
        }
        else
        {
            // Neither app is present, so the user is asked to install; the dialog can be closed
            // only by its buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info).setMessage(R.string.message_writer_plus_not_installed);

            builder.setPositiveButton(android.R.string.ok, new InstallClickListener(this));

            builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));

            builder.setCancelable(false);

            builder.show();
            Analytics.trackOpenWriter(this, "install");
        }
    }
}
