package co.jalvanor.writer.sync.engine;

/**
 * A file or folder on the cloud side, as the sync engine sees it. Paths are slash-separated and
 * start at the cloud root.
 */
public abstract class CloudEntry {
    public abstract String getName();

    public abstract String getParentFolder();

    public abstract long getSize();

    public abstract String getId();

    public abstract boolean isFolder();

    public abstract long getLastModified();

    public abstract String getFullPath();

    public abstract String getRevision();
}
