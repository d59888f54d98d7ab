/*
 * Holds one shared, mutable record of the current sync: counts, times, upload and download byte
 * totals, a message and a percentage. Writers update its public fields in place and then broadcast
 * it by posting this same object on the default EventBus. A static running flag, read under the
 * class lock, is kept apart from the instance and lets callers check whether a stop was asked for.
 */
package co.jalvanor.writer.sync.engine;

import android.content.Context;

import java.util.Locale;

public class SyncStatus
{
    public int status;
    public String currentFile;
    public long endTime;
    public long startTime;
    public long pendingCount;
    public long failedCount;
    public long skippedCount;
    public long fileCount;

    public String lastError;

    public long uploadBytes;
    public long uploadTotalBytes;
    public long uploadElapsedMs;
    public long uploadedBytes;
    public long uploadStartTime;
    public long lastNotifiedBytes;

    public long downloadBytes;
    public long downloadTotalBytes;
    public long downloadElapsedMs;
    public long downloadedBytes;
    public long downloadStartTime;

    public String statusMessage;
    public long progressPercent;
    // Set to ask a sync in progress to stop: checkInterrupted then throws and the progress streams
    // stop reporting. Each sync clears it when it starts.
    public static boolean running;

    /**
     * Being volatile lets the unlocked first null check in getInstance see a fully built instance.
     */
    private static volatile SyncStatus instance;
    private Context context;

    /**
     * The first caller must pass a non-null Context, since the constructor calls
     * getApplicationContext on it; later callers may pass null because the instance already
     * exists.
     */
    public static SyncStatus getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (SyncStatus.class)
            {
                if (instance == null)
                {
                    instance = new SyncStatus(context);
                }
            }
        }
        return instance;
    }

    private SyncStatus(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning()
    {
        synchronized (SyncStatus.class)
        {
            return running;
        }
    }

    public final void publish()
    {
        // Posts this very instance, so subscribers holding it also see any later changes.
        org.greenrobot.eventbus.EventBus.getDefault().post(this);
    }

    public static String formatSize(long bytes)
    {
        // Zero and negative sizes give "0" with no unit. Otherwise 8191 gives "8191 B", 8192 gives
        // "8 KB", 1023999 gives "999 KB", and 1024000 gives "1.0 MB".
        if (bytes <= 0)
        {
            return "0";
        }
        else if (bytes < 8L * 1024)
        {
            return String.format(Locale.US, "%d B", bytes);
        }
        else if (bytes < 1000L * 1024)
        {
            return String.format(Locale.US, "%d KB", bytes / 1024L);
        }
        else if (bytes < 1000L * 1024 * 1024)
        {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
        }
        else
        {
            return String.format(Locale.US, "%.2f GB", bytes / (1024f * 1024 * 1024));
        }
    }

    @Override
    public String toString()
    {
        return "SyncStatus{" +
            "mStatus=" + status +
            ", mEndTime=" + endTime +
            ", mStartTime=" + startTime +
            ", mStatusString='" + statusMessage + '\'' +
            ", mProgressPercent=" + progressPercent +
            '}';
    }
}
