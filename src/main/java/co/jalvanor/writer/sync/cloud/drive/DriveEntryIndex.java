/*
 * Maps lower-cased paths to Drive entries and is seeded with the root folder under "/". findEntry
 * lower-cases the query, so lookups ignore case as long as keys are stored lower-cased.
 */
package co.jalvanor.writer.sync.cloud.drive;

import java.util.HashMap;

/**
 * Index of Drive entries by lower-cased path.
 */
public class DriveEntryIndex {

    static final String TAG = DriveEntryIndex.class.getSimpleName();
    public HashMap<String, DriveEntry> entries = new HashMap<>();

    DriveEntryIndex(String rootId) {

        final DriveEntryBuilder rootBuilder = new DriveEntryBuilder();
        rootBuilder.fileName = "";
        rootBuilder.parentFolder = "";
        rootBuilder.folder = true;
        rootBuilder.id = rootId;

        entries.put("/", rootBuilder.build());
    }

    final DriveEntry findEntry(String path) {
        return entries.get(path.toLowerCase());
    }
}
