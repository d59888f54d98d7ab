package co.jalvanor.writer.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import co.jalvanor.writer.sync.engine.SyncStatus;

/**
 * Shows messages and errors as toasts, and holds what the sync result notification is built from.
 */
public final class ErrorNotifier {

    private static ErrorNotifier instance;

    public final Context context;

    public final SyncStatus syncState;

    /**
     * Changes already reported by an earlier result notification of this run.
     */
    public long reportedChanges;

    private ErrorNotifier(Context context) {
        this.context = context.getApplicationContext();
        this.syncState = SyncStatus.getInstance(context);
    }

    public static synchronized ErrorNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorNotifier(context);
        }
        return instance;
    }

    /**
     * Removes the last result notification (200) before a new sync reports its progress.
     */
    public static void clear(Context context) {
        ErrorNotifier notifier = getInstance(context);
        synchronized (notifier) {
            ((NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(200);
            notifier.reportedChanges = 0;
        }
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, int messageId) {
        show(context, context.getString(messageId));
    }
}
