/*
 * Stores sync records in the syncitem table of a private SQLite database. Each row pairs a file's
 * local path and metadata with its remote path, size, etag, hash and revisions, plus the time it
 * was synced. Lookups match the local or the remote parent and name ignoring case, retry once with
 * the parent's trailing slash toggled, and return the newest matching row or null. saveItem
 * inserts when the item has no positive row id and updates that row otherwise, and deleteItem
 * removes by row id. All access goes through one lazily created helper.
 */
package co.jalvanor.writer.sync.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.jalvanor.writer.sync.engine.PathMapping;
import co.jalvanor.writer.sync.engine.SyncItem;

/**
 * Manage sync items.
 */
public class SyncItemDao {

    public static final String TAG = SyncItemDao.class.getSimpleName();

    private Context context;

    private PathMapping pathMapping;

    /**
     * Projection read by position in readItem: 0 is _id, 1 to 5 are local fields, 6 to 14 remote
     * fields, 15 syncTime. It differs from the CREATE TABLE order, which doesn't matter because
     * the query names each column, but this array and readItem must stay in step.
     */
    private static final String[] columns = {
            "_id",
            "localParentFolder",
            "localFileName",
            "localLastModified",
            "localIsDir",
            "localSize",
            "remoteParentFolder",
            "remoteFileName",
            "remoteLastModified",
            "remoteSize",
            "remoteIsDir",
            "remoteEtag",
            "remoteHash",
            "remoteRevision",
            "remoteRev",
            "syncTime"
    };

    /**
     * Keeps only the application context so the DAO can outlive the caller's Activity.
     */
    public SyncItemDao(Context context, PathMapping pathMapping) {
        this.context = context.getApplicationContext();
        this.pathMapping = pathMapping;
    }

    /**
     * Returns the newest row whose local parent and name match ignoring case, trying parent as
     * given and then with its trailing slash toggled; null if neither matches. parent must be
     * non-null.
     */
    public final SyncItem findLocalItem(String parent, String name) {
        SyncItem syncItem = queryLocalItem(parent, name);
        if (syncItem != null) {
            return syncItem;
        }

        //retry with the trailing slash toggled
        String strippedParent;
        // Example: "/notes/" that misses is retried as "/notes", and "/notes" is retried as
        // "/notes/", so rows saved with either form are found.
        if (parent.endsWith("/")) {
            //strip
            strippedParent = parent.substring(0, parent.length() - 1);
        } else {
            //add
            strippedParent = parent + "/";
        }
        syncItem = queryLocalItem(strippedParent, name);
        if (syncItem != null) {
            return syncItem;
        }

        return null;
    }

    private SyncItem queryLocalItem(String parent, String name) {
        // COLLATE NOCASE, which folds ASCII letters only, matches index_syncitem_local so the
        // lookup can use it; "_id DESC" with limit "1" keeps the row with the highest _id among
        // duplicates.
        Cursor cursor = SyncDbHelper.getInstance(context)
                .getReadableDatabase()
                .query("syncitem", columns,
                        "localParentFolder COLLATE NOCASE = ? AND localFileName COLLATE NOCASE = ?",
                        new String[]{parent, name},
                        null,
                        null,
                        "_id DESC",
                        "1");

        if (cursor != null) {
            try {
                // The limit yields at most one row, so the loop returns on its first pass; the
                // finally still closes the cursor on that early return.
                while (cursor.moveToNext()) {
                    return readItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as findLocalItem, but over the remote parent and name columns.
     */
    public final SyncItem findRemoteItem(String parent, String name) {
        SyncItem syncItem = queryRemoteItem(parent, name);
        if (syncItem != null) {
            return syncItem;
        }

        //retry with the trailing slash toggled
        String strippedParent;
        if (parent.endsWith("/")) {
            //strip
            strippedParent = parent.substring(0, parent.length() - 1);
        } else {
            //add
            strippedParent = parent + "/";
        }
        syncItem = queryRemoteItem(strippedParent, name);
        if (syncItem != null) {
            return syncItem;
        }

        return null;
    }

    private SyncItem queryRemoteItem(String parent, String name) {
        // Mirrors queryLocalItem with the remote columns, which index_syncitem_remote covers with
        // the same NOCASE collation.
        Cursor cursor = SyncDbHelper.getInstance(context)
                .getReadableDatabase()
                .query("syncitem", columns,
                        "remoteParentFolder COLLATE NOCASE = ? AND remoteFileName COLLATE NOCASE = ?",
                        new String[]{parent, name},
                        null,
                        null,
                        "_id DESC",
                        "1");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    return readItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps one cursor row to a SyncItem by position in columns; a flag stored as 1 becomes true
     * and any other integer false.
     */
    private static SyncItem readItem(Cursor cursor) {
        SyncItem item = new SyncItem();
        item.rowId = cursor.getLong(0);

        item.localParentFolder = cursor.getString(1);
        item.localFileName = cursor.getString(2);
        item.localLastModified = cursor.getLong(3);
        item.localIsDir = cursor.getInt(4) == 1;
        item.localSize = cursor.getLong(5);

        item.remoteParentFolder = cursor.getString(6);
        item.remoteFileName = cursor.getString(7);
        item.remoteLastModified = cursor.getLong(8);
        item.remoteSize = cursor.getLong(9);
        item.remoteIsDir = cursor.getInt(10) == 1;
        item.remoteEtag = cursor.getString(11);
        item.remoteHash = cursor.getString(12);
        item.remoteRevision = cursor.getLong(13);
        item.remoteRev = cursor.getString(14);
        item.syncTime = cursor.getLong(15);
        return item;
    }

    /**
     * Writes every field except rowId. A rowId above 0 updates that stored row, otherwise a new
     * row is inserted. The id from insertRow is not written back into item, so saving the same new
     * item twice inserts two rows.
     */
    public final void saveItem(SyncItem item) {

        ContentValues values = new ContentValues();
        values.put("localParentFolder", item.localParentFolder);
        values.put("localFileName", item.localFileName);
        values.put("localLastModified", item.localLastModified);
        // Boolean flags are stored as 1 or 0, which readItem turns back into booleans with == 1.
        values.put("localIsDir", item.localIsDir);
        values.put("localSize", item.localSize);
        values.put("remoteParentFolder", item.remoteParentFolder);
        values.put("remoteFileName", item.remoteFileName);
        values.put("remoteLastModified", item.remoteLastModified);
        values.put("remoteSize", item.remoteSize);
        values.put("remoteIsDir", item.remoteIsDir);
        values.put("remoteEtag", item.remoteEtag);
        values.put("remoteHash", item.remoteHash);
        values.put("remoteRev", item.remoteRev);
        values.put("remoteRevision", item.remoteRevision);
        values.put("syncTime", item.syncTime);
        if (item.rowId > 0) {
            //update
            String where = "_id=" + item.rowId;
            SQLiteDatabase db = SyncDbHelper.getInstance(context).getWritableDatabase();
            DatabaseHelper.updateRow(db, where, "syncitem", values);
        } else {
            //insert
            SQLiteDatabase db = SyncDbHelper.getInstance(context).getWritableDatabase();
            DatabaseHelper.insertRow(db, "syncitem", values);
        }
    }

    /**
     * Deletes by rowId only, so a rowId that matches no stored row removes nothing.
     */
    public final void deleteItem(SyncItem item) {
        SQLiteDatabase db = SyncDbHelper.getInstance(context).getWritableDatabase();
        DatabaseHelper.deleteRow(db, "syncitem", "_id=" + item.rowId);
    }

    /**
     * Owns syncitem.db. One double-checked instance is built from the application context, so
     * every DAO shares a single SQLiteOpenHelper and its connection.
     */
    private static final class SyncDbHelper extends DatabaseHelper {

        private static SyncDbHelper instance;

        private SyncDbHelper(Context context) {
            super(context, "syncitem.db");
        }

        public static SyncDbHelper getInstance(Context context) {
            if (instance == null) {
                synchronized (SyncDbHelper.class) {
                    if (instance == null) {
                        instance = new SyncDbHelper(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets this also run from onUpgrade; the two indexes below mirror the
            // NOCASE lookups so those queries need not scan the table.
            String tableCreate = "CREATE TABLE IF NOT EXISTS syncitem(" +
                    "_id INTEGER PRIMARY KEY," +
                    "localParentFolder TEXT, " +
                    "localFileName TEXT, " +
                    "localLastModified INTEGER, " +
                    "localSize INTEGER, " +
                    "localIsDir INTEGER, " +

                    "remoteParentFolder TEXT, " +
                    "remoteFileName TEXT, " +
                    "remoteLastModified INTEGER, " +
                    "remoteSize INTEGER, " +
                    "remoteIsDir INTEGER, " +
                    "remoteEtag TEXT, " +

                    "remoteHash TEXT, " +
                    "remoteRevision INTEGER, " +
                    "remoteRev INTEGER, " +

                    "syncTime INTEGER )";
            db.execSQL(tableCreate);

            String localIndex = "CREATE INDEX index_syncitem_local " +
                    "ON syncitem(localParentFolder COLLATE NOCASE, localFileName COLLATE NOCASE )";
            db.execSQL(localIndex);

            String remoteIndex = "CREATE INDEX index_syncitem_remote " +
                    "ON syncitem(remoteParentFolder COLLATE NOCASE, remoteFileName COLLATE NOCASE )";
            db.execSQL(remoteIndex);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change wipes every sync record instead of migrating it, then rebuilds
            // the table and both indexes through onCreate.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS syncitem");
                db.execSQL("DROP INDEX IF EXISTS index_syncitem_local");
                db.execSQL("DROP INDEX IF EXISTS index_syncitem_remote");
                onCreate(db);
            }
        }
    }
}
