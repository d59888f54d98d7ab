/*
 * Holds what was last known about one synced file on both sides: local name, folder, size and
 * modification time, plus remote name, folder, size, time, revision and id. The planner compares a
 * stored record against the current local file and remote entry to tell which side changed.
 * copyFromRemote and copyFromLocal refill the record from the current state.
 */
package co.jalvanor.writer.sync.engine;

import android.text.TextUtils;

import java.io.File;

public class SyncItem {

	private static final String TAG = SyncItem.class.getSimpleName();

	/**
	 * Database row id, printed as _id in toString.
	 */
	public long rowId;

    public String localParentFolder;
    public String localFileName;
    public long localLastModified;
    public String remoteFileName;
	public String remoteParentFolder;
	public long remoteSize;
	public long remoteLastModified;
	public boolean localIsDir;
	public long localSize;
	public boolean remoteIsDir;
    public long remoteRevision;
    public String remoteLabel;
    public String remoteRev;
    public String remoteEtag;
    public String remoteHash;
    public String remoteId;
	public long syncTime;

    /**
     * Revision strings decide when both sides have one. Otherwise a nonzero remoteRevision always
     * reports a change, and only then are time, size and folder flag compared. Example: stored rev
     * abc against remote abc means unchanged even if timestamps differ.
     */
    public boolean differsFromRemote(CloudEntry remoteFile) {
        if (!TextUtils.isEmpty(remoteRev) && !TextUtils.isEmpty(remoteFile.getRevision()))
            return !TextUtils.equals(remoteRev, remoteFile.getRevision());
        if (remoteRevision != 0) return true;
        return remoteLastModified != remoteFile.getLastModified() ||
                remoteSize != remoteFile.getSize() ||
                remoteIsDir != remoteFile.isFolder();
    }

    public boolean differsFromLocal(File localFile) {
        long lastModified = localFile.lastModified();
        // Same 15-minute modulo rule as the upload resume check. One hour plus 3 s leaves 3 s and
        // is not a change, while a 30 s difference is.
        long lastModifySkew = Math.abs(lastModified - localLastModified) % (15 * 60 * 1000);
        if (!localFile.exists() || (lastModifySkew >= 20 * 1000 && lastModifySkew <= 15 * 60 * 1000 - 2 * 1000) || localFile.isDirectory() != localIsDir)
            return true;
        else {
            // Directories are stored with size -1, matching copyFromLocal, so they never differ on
            // size alone.
            long size = localFile.isDirectory() ? -1 : localFile.length();
            return size != localSize;
        }
    }

    public void copyFromRemote(CloudEntry remote) {
        // All properties of a remote file
        this.remoteFileName = remote.getName();
        this.remoteParentFolder = remote.getParentFolder();
        this.remoteRev = remote.getRevision();
        // Resetting the numeric revision to 0 lets differsFromRemote fall through to the metadata
        // comparison when revision strings are missing.
        this.remoteRevision = 0;
        this.remoteIsDir = remote.isFolder();
        this.remoteSize = remote.getSize();
        this.remoteLastModified = remote.getLastModified();
        this.remoteId = remote.getId();
    }

    public void copyFromLocal(File local) {
        // All properties of a local file
        this.localFileName = local.getName();
        this.localParentFolder = local.getParent();
        this.localIsDir = local.isDirectory();
        this.localSize = local.isDirectory() ? -1 : local.length();
        this.localLastModified = local.lastModified();
    }

	@Override
	public String toString() {
		return "SyncItem{" +
                "_id=" + rowId +
                ", localParentFolder='" + localParentFolder + '\'' +
                ", localFileName='" + localFileName + '\'' +
                ", localLastModified=" + localLastModified +
                ", remoteFileName='" + remoteFileName + '\'' +
                ", remoteParentFolder='" + remoteParentFolder + '\'' +
                ", remoteSize=" + remoteSize +
                ", remoteLastModified=" + remoteLastModified +
                ", localIsDir=" + localIsDir +
                ", localSize=" + localSize +
                ", remoteIsDir=" + remoteIsDir +
                ", remoteRevision=" + remoteRevision +
                ", remoteRev='" + remoteRev + '\'' +
                ", syncTime=" + syncTime +
                '}';
	}
}
