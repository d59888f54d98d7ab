/*
 * Base for SQLiteOpenHelper subclasses at schema version 1 that turns failures into sentinel
 * values instead of exceptions. The database getters return null when opening fails. The static
 * row helpers run each insert, update or delete in its own transaction. On error they skip
 * setTransactionSuccessful, so endTransaction rolls the change back, and they return -1 or 0.
 */
package co.jalvanor.writer.sync.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.jalvanor.writer.sync.Strings;

/**
 * Base SQLite helper whose database access swallows errors.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final String tag = DatabaseHelper.class.getSimpleName();

    DatabaseHelper(Context context, String dbName) {
        // A null factory selects the default cursor; the version is fixed at 1 for every subclass,
        // so their onUpgrade runs only if this number is raised.
        super(context, dbName, null, 1);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (Exception e) {
            Strings.joinWithDash(tag, "Failed to get readable db!");
            return null;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (Exception e) {
            Strings.joinWithDash(tag, "Failed to get writable db!");
            return null;
        }
    }

    /**
     * Returns the new row id, or -1 if the insert threw; insertOrThrow is used so failures reach
     * the catch instead of returning silently.
     */
    public static long insertRow(SQLiteDatabase db, String tableName, ContentValues values) {
        long insertedId = -1;
        // db must be non-null; a null from the getters above would throw here, before the try.
        db.beginTransaction();
        try {
            insertedId = db.insertOrThrow(tableName, "", values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Strings.joinWithDash(tag, "Failed to insert");
        } finally {
            db.endTransaction();
        }
        return insertedId;
    }

    /**
     * No bind arguments are passed, so whereClause must carry its values inline, as SyncItemDao
     * does with "_id=" plus the id. Returns the rows changed, 0 on error or when nothing matches.
     */
    public static int updateRow(SQLiteDatabase db, String whereClause, String tableName, ContentValues values) {
        int updated = 0;
        db.beginTransaction();
        try {
            updated = db.update(tableName, values, whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Strings.joinWithDash(tag, "Failed to update");
        } finally {
            db.endTransaction();
        }
        return updated;
    }

    /**
     * Same pattern as updateRow: an inline whereClause, and the count of deleted rows, 0 on error
     * or no match.
     */
    public static int deleteRow(SQLiteDatabase db, String tableName, String whereClause) {
        int deleted = 0;
        db.beginTransaction();
        try {
            deleted = db.delete(tableName, whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Strings.joinWithDash(tag, "Failed to delete");
        } finally {
            db.endTransaction();
        }
        return deleted;
    }
}
