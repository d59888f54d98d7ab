/*
 * Collects entry fields one by one and copies them into a new DriveEntry when build is called.
 * Each build call returns a fresh entry, so one builder can produce several.
 */
package co.jalvanor.writer.sync.cloud.drive;

final public class DriveEntryBuilder {
    String id;
    String fileName;
    String parentFolder;
    long size;
    long lastModified;
    String revision;
    boolean folder;
    private boolean shared;

    final DriveEntry build() {
        final DriveEntry entry = new DriveEntry();
        entry.id = id;
        entry.fileName = fileName;
        entry.parentFolder = parentFolder;
        entry.size = size;
        entry.folder = folder;
        entry.lastModified = lastModified;
        entry.revision = revision;
        entry.shared = shared;

        return entry;
    }
}
