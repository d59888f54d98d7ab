/*
 * Runs one cloud folder sync per intent on the IntentService worker thread. onHandleIntent skips
 * any run that starts within 10 seconds of the last recorded end time. Otherwise it sets the
 * syncing flag and calls runSync, then replaces the progress notification with a result
 * notification and sends the elapsed time to analytics. runSync resets the shared SyncStatus, may
 * go foreground with an ongoing notification, and checks the network, the local directory and the
 * remote folder setting. It then holds Wi-Fi and wake locks while a two-way FolderSync runs.
 * status ends at 0 on success or 1 on any failure, and onHandleIntent reads it to choose the
 * notification text and the analytics result.
 */
package co.jalvanor.writer.sync.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import co.jalvanor.common.util.NetworkChecker;
import co.jalvanor.writer.sync.EasyApp;
import co.jalvanor.writer.sync.ErrorNotifier;
import co.jalvanor.writer.sync.MainActivity;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.cloud.drive.FolderSync;
import co.jalvanor.writer.sync.engine.PathMapping;
import co.jalvanor.writer.sync.engine.SyncDirection;
import co.jalvanor.writer.sync.engine.SyncStatus;
import co.jalvanor.writer.sync.engine.SyncType;
import co.jalvanor.writer.sync.storage.CloudPrefs;
import co.jalvanor.writer.sync.storage.EventRecorder;
import co.jalvanor.writer.sync.storage.SyncItemDao;
import co.jalvanor.writer.sync.util.AnalyticsHelper;
import co.jalvanor.writer.sync.util.FileUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class SyncService extends IntentService {

    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Fetched from SyncStatus.getInstance at the start of every intent; runSync writes its times,
     * counters and status into this object.
     */
    private SyncStatus syncState;

    private PowerManager powerManager;
    private WifiManager wifiManager;

    /**
     * Static, so it is shared by every instance of the service. It is read and written only
     * through the two class-synchronized accessors below, and is true from just before runSync
     * until runSync returns.
     */
    private static boolean syncing = false;

    public static synchronized boolean isSyncing() {
        return syncing;
    }

    private static synchronized void setSyncing(boolean sync) {
        syncing = sync;
    }

    public SyncService() {
        super("sync_service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched once per service instance, because runSync creates new Wi-Fi and wake locks from
        // these managers on every run.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        syncState = SyncStatus.getInstance(this);

        long lastEndTime = syncState.endTime;

        long lastTimeOffset = System.currentTimeMillis() - lastEndTime;
        // For example, endTime 1,000,000 and now 1,004,000 give 4000, so the intent is dropped.
        // runSync resets endTime to 0, and a run that stops at a pre-check leaves it there, so a
        // failed check never blocks the next intent.
        if (lastTimeOffset < 10000) {
            Strings.joinWithDash(TAG, "Too soon after last sync. ABORT");
            return;
        }

        setSyncing(true);

        synchronized (syncState) {
            SyncStatus.running = false;
        }

        // Subscribers receive the state object once before the run and once after it, so they can
        // follow the syncing flag as it changes.
        EventBus.getDefault().post(syncState);

        // Do the actual sync
        runSync();

        setSyncing(false);

        EventBus.getDefault().post(syncState);


        // replace the progress notification with the result notification
        ErrorNotifier notifier = ErrorNotifier.getInstance(this);
        synchronized (notifier) {
            NotificationManager manager = (NotificationManager) notifier.context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 100 is the ongoing progress notification that runSync passes to startForeground.
            manager.cancel(100);
            // For example, 2 pending, 5 files, 0 failed and 1 skipped, minus 3 already reported,
            // gives 5, which selects the "some changes" message.
            long changes = notifier.syncState.pendingCount + notifier.syncState.fileCount
                    + notifier.syncState.failedCount + notifier.syncState.skippedCount - notifier.reportedChanges;
            manager.cancel(300);
            String message = null;
            // A nonzero status takes precedence over the change count. Status 0 with no new
            // changes leaves message null, so no result notification is posted.
            if (notifier.syncState.status != 0) {
                message = notifier.context.getString(R.string.notification_sync_failed);
            } else if (changes > 0) {
                message = notifier.context.getString(R.string.notification_some_changes_were_synced);
            }
            if (message != null) {
                Intent mainIntent = new Intent(notifier.context, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context).setContentTitle(notifier.context.getString(R.string.notification_title))
                        .setContentText(message).setTicker(message).setSmallIcon(R.drawable.ic_status_sync);
                builder.setAutoCancel(true);
                builder.setContentIntent(PendingIntent.getActivity(notifier.context, 0, mainIntent, 0));
                // The colour resource is only set from Lollipop on. It is the success colour
                // when status is 0 and the failure colour otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int status = notifier.syncState.status;
                    builder.setColor(notifier.context.getResources()
                            .getColor(status == 0 ? R.color.color_noti_sync_success : R.color.color_noti_sync_failed));
                }
                // Posted under a different id from the progress notification, and auto-cancel
                // removes it when it is tapped.
                manager.notify(200, builder.build());
            }
        }

        // Sent as whole seconds, truncated. Start 1000 and end 46500 give 45500 ms, which becomes
        // 45. A sync that ended early has no end time, and is timed up to now.
        long totalElapsed = (syncState.endTime > 0 ? syncState.endTime : System.currentTimeMillis()) - syncState.startTime;
        int totalElapsedSeconds = (int) (totalElapsed / 1000);

        // Holds a single entry, so the capacity is 1; "result" is "success" only when status is
        // exactly 0.
        HashMap<String, String> params = new HashMap<>(1);
        params.put("result", syncState.status == 0 ? "success" : "failure");

        AnalyticsHelper.trackEventWithParamsAndValue(this, "syncResult", params, totalElapsedSeconds);

    }

    /**
     * Returns false when a pre-check fails or an Exception escapes the sync, and true otherwise.
     * Every exit path sets status to 0 or 1.
     */
    private boolean runSync() {

        // reset the sync state
        SyncStatus.running = false;
        syncState.startTime = 0;
        syncState.endTime = 0;
        syncState.downloadElapsedMs = 0;
        syncState.fileCount = 0;
        syncState.downloadBytes = 0;
        syncState.uploadElapsedMs = 0;
        syncState.pendingCount = 0;
        syncState.uploadBytes = 0;
        syncState.failedCount = 0;
        syncState.skippedCount = 0;
        // -1 marks the outcome as undecided until a pre-check or the sync sets it to 1 or 0.
        syncState.status = -1;
        syncState.statusMessage = null;
        syncState.currentFile = null;
        syncState.progressPercent = -1;

        // start the status notification
        ErrorNotifier notifier = ErrorNotifier.getInstance(this);
        Notification note;
        // The key defaults to true, so the progress notification is shown unless it has been
        // explicitly turned off. When it is off, the service never enters the foreground.
        if (!CloudPrefs.getPreferences().getBoolean("notify_progress", true)) {
            note = null;
        } else {
            Intent mainIntent = new Intent(notifier.context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String message = notifier.context.getString(R.string.notification_syncing_data);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context).setContentTitle(notifier.context.getString(R.string.notification_title))
                    .setContentText(message).setTicker(message).setSmallIcon(R.drawable.ic_status_syncing);
            // An ongoing notification cannot be swiped away; onHandleIntent cancels it by its id
            // 100 after the run.
            builder.setOngoing(true);
            builder.setContentIntent(PendingIntent.getActivity(notifier.context, 0, mainIntent, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(notifier.context.getResources().getColor(R.color.colorPrimary));
            }
            note = builder.build();
        }
        if (note != null) {
            ErrorNotifier.clear(this);
            startForeground(100, note);
        }

        boolean exceptionOccurred = false;
        // The analytics duration in onHandleIntent is measured from this timestamp.
        syncState.startTime = System.currentTimeMillis();
        syncState.endTime = 0;
        syncState.statusMessage = getString(R.string.message_sync_starts);

        syncState.publish();

        // Check network readiness
        if (!NetworkChecker.isConnected(this)) {
            Strings.joinWithDash(TAG, "Network is not READY!");
            syncState.status = 1;
            return false;
        }

        String localPath = EasyApp.getWriterDirectory();
        if (!FileUtils.isWritablePath(localPath)) {
            Strings.joinWithDash(TAG, "local folder is not writable!!");
            syncState.status = 1;
            return false;
        }

        String remotePath = CloudPrefs.getRemoteFolder();
        if (TextUtils.isEmpty(remotePath)) {
            Strings.joinWithDash(TAG, "remote folder is empty!!");
            syncState.status = 1;
            return false;
        }

        // Created fresh on each run. A high-performance Wi-Fi lock and a partial wake lock keep
        // the radio and the CPU running while the screen is off.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncWifiLock");
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");

        try {
            wifiLock.acquire();
            wakeLock.acquire();

            // Run the sync!
            DriveSyncProvider drive = DriveSyncProvider.getInstance(this);
            String account = CloudPrefs.getCloudAccount();
            drive.connectAccount(null, account);

            // Clearing the cached entries means this run does not reuse entries left over from an
            // earlier run.
            if (drive.cache != null) {
                drive.cache.entries.clear();
            }

            // A two-way mapping between the writer directory and the configured remote folder; the
            // direction is passed as its ordinal int.
            PathMapping pathMapping = new PathMapping(localPath, remotePath, SyncDirection.TWO_WAY.ordinal());

            SyncItemDao mappingDao = new SyncItemDao(this, pathMapping);
            EventRecorder eventRecorder = EventRecorder.getInstance(this);
            FolderSync folderSync = new FolderSync(this, drive, mappingDao, eventRecorder, pathMapping, SyncType.MANUAL_SYNC);

            // Read right after construction, so it reflects the progress state that FolderSync
            // starts with.
            if (folderSync.progress.lastError != null) {
                Strings.joinWithDash(FolderSync.TAG, "Previous sync failed in folder " + folderSync.progress.lastError);
            }

            long startTime = System.currentTimeMillis();
            try {
                folderSync.syncFolder(localPath, remotePath);

                // Reached only if syncFolder returns normally, so the finally block below stores
                // null after a complete run.
                folderSync.path = null;

            } finally {

                // remember the folder that was in progress if the sync did not finish
                folderSync.progress.lastError = folderSync.path;
                long endTime = System.currentTimeMillis();
                // Example output: "(1500 ms) Processed /local <==> /remote".
                Strings.joinWithDash(FolderSync.TAG, Strings.format("(%d ms) Processed %s <==> %s", (endTime - startTime), localPath, remotePath));
            }

            // Skipped when syncFolder throws, because the exception passes through the inner
            // finally to the catch below.
            syncState.status = 0;
        } catch (Exception ex) {
            Strings.joinWithDash(TAG, "");
            exceptionOccurred = true;
            syncState.status = 1;
        } finally {
            // Runs after both success and a caught exception, so the locks are never left held by
            // this method.
            wifiLock.release();
            wakeLock.release();
        }

        // Set only on paths that reach the sync, and used by the next intent's 10-second check.
        syncState.endTime = System.currentTimeMillis();
        syncState.statusMessage = null;
        syncState.currentFile = null;
        syncState.uploadTotalBytes = syncState.endTime;

        syncState.publish();


        return !exceptionOccurred;
    }

}
