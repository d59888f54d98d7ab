package co.jalvanor.writer.sync.engine;

import android.content.Context;

/**
 * One sync event: its type, when it happened, the file it concerns and a status text.
 */
public class SyncLogEntry {
    public final Context context;
    public final int typeId;
    public final long time;
    public final String parent;
    public final String name;
    public final long size;
    public final String status;

    public SyncLogEntry(Context context, int typeId, long time, String parent, String name, long size, String status) {
        this.context = context;
        this.typeId = typeId;
        this.time = time;
        this.parent = parent;
        this.name = name;
        this.size = size;
        this.status = status;
    }
}
