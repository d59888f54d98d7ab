package co.jalvanor.writer.sync.cloud.drive;

/**
 * Each build call copies the fields into a new DriveEntry. Nothing in this class sets shared, so
 * built entries keep it false.
 */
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
        final DriveEntry entryFromRemote = new DriveEntry();
        entryFromRemote.id = id;
        entryFromRemote.fileName = fileName;
        entryFromRemote.parentFolder = parentFolder;
        entryFromRemote.size = size;
        entryFromRemote.folder = folder;
        entryFromRemote.lastModified = lastModified;
        entryFromRemote.revision = revision;
        entryFromRemote.shared = shared;

        return entryFromRemote;
    }
}
