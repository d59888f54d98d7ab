/*
 * Holds one Drive file's or folder's metadata as a sync-engine entry. fromFile copies the API
 * model's fields into a DriveEntryBuilder, and its build fills this class's package-private
 * fields. The getters then hand those values to the engine read-only, and getFullPath joins the
 * parent folder and name into the entry's path.
 */
package co.jalvanor.writer.sync.cloud.drive;

import android.text.TextUtils;

import co.jalvanor.writer.sync.engine.CloudEntry;

import com.google.api.services.drive.model.File;

final public class DriveEntry extends CloudEntry {
    // path of parent folder
    String parentFolder;
    // file name
    String fileName;
    // file size
    long size;
    // file identifier
    String id;
    // last modified date
    long lastModified;
    // revision, to check if the file has been modified
    String revision;
    // is this item is folder?
    boolean folder;
    boolean shared;
    boolean duplicated = false;

    // Parse Drive metadata
    static DriveEntry fromFile(String path, File file) {
        long modifiedTime = 0;

        if (file.getModifiedTime() != null) {
            modifiedTime = file.getModifiedTime().getValue();
        }

        DriveEntryBuilder entryBuilder = new DriveEntryBuilder();
        entryBuilder.id = file.getId();
        entryBuilder.fileName = file.getName();
        entryBuilder.parentFolder = path;
        entryBuilder.size = file.getSize() != null ? file.getSize() : 0;
        entryBuilder.lastModified = modifiedTime;
        entryBuilder.revision = file.getMd5Checksum();
        entryBuilder.folder = TextUtils.equals(file.getMimeType(), "application/vnd.google-apps.folder");

        return entryBuilder.build();
    }

    @Override
    public final String getName() {
        return fileName;
    }

    @Override
    public final String getParentFolder() {
        return parentFolder;
    }

    @Override
    public final long getSize() {
        return size;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final boolean isFolder() {
        return folder;
    }

    @Override
    public final long getLastModified() {
        return lastModified;
    }

    @Override
    public final String getFullPath() {
        // A slash is added only when the parent lacks one, so "/docs/" or "/docs" with "a.txt"
        // both give "/docs/a.txt". The index root, with an empty parent and name, gives "/", and a
        // null parent yields null.
        return parentFolder == null ? null : parentFolder.endsWith("/") ? parentFolder + fileName : parentFolder + "/" + fileName;
    }

    @Override
    public final String getRevision() {
        return revision;
    }

    @Override
    public final String toString() {
        return "DriveEntry{" +
                "id='" + id + '\'' +
                ", fileName='" + fileName + '\'' +
                ", parentFolder='" + parentFolder + '\'' +
                ", size=" + size +
                ", lastModified=" + lastModified +
                ", rev='" + revision + '\'' +
                ", isFolder=" + folder +
                ", shared=" + shared +
                ", duplicated=" + duplicated +
                '}';
    }
}
