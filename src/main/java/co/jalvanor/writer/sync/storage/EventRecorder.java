/*
 * Singleton that turns sync events into SyncLogEntry objects built with the application context
 * and the current time in milliseconds. The two-argument form records a plain log message with a
 * null parent and name and a size of -1.
 */
package co.jalvanor.writer.sync.storage;

import android.content.Context;

import co.jalvanor.writer.sync.engine.SyncLogEntry;

/**
 * Records sync events.
 */
public class EventRecorder {

    public static final String TAG = EventRecorder.class.getSimpleName();

    private static EventRecorder instance;

    private Context context;

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to an
     * Activity.
     */
    private EventRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EventRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (EventRecorder.class) {
                instance = new EventRecorder(context.getApplicationContext());
            }
        }
        return instance;
    }

    public final long recordEvent(int typeId, String parent, String name, long size, String status) {
        long currentTime = System.currentTimeMillis();
        new SyncLogEntry(context, typeId, currentTime, parent, name, size, status);
        return -1;
    }

    public final long recordEvent(int typeId, String log) {
        return recordEvent(typeId, null, null, -1, log);
    }
}
