/*
 * Decides which files to download, upload, copy aside as conflicts or delete for the folder
 * pairing in settings. It compares the remote and local listings with the stored SyncItem records.
 * Results go into caller-supplied lists, sets and maps, except that conflict copies are moved on
 * disk at once and markUpToDate saves records. seenPaths carries state across calls: a file
 * settled by markUpToDate is skipped by later passes on the same planner. localRenames lets
 * planUploads skip files already split by planDownloads. Every loop checks FolderSync for
 * interruption once per entry.
 */
package co.jalvanor.writer.sync.engine;

import android.content.Context;

import co.jalvanor.common.io.FileUtils;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.cloud.drive.FolderSync;
import co.jalvanor.writer.sync.storage.SyncItemDao;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SyncPlanner {
    private static final String TAG = SyncPlanner.class.getSimpleName();

    private final PathMapping settings;
    private final SyncItemDao itemDao;
    private final FolderSync folderSync;
    /**
     * Local paths already reconciled during this planner's lifetime. Only markUpToDate fills it,
     * and later passes consult it so a file is not handled twice.
     */
    private final HashSet<String> seenPaths;
    private final Context context;
    private final SyncStatus progressTracker;

    public SyncPlanner(Context context, FolderSync folderSync, SyncItemDao itemDao, PathMapping settings) {
        this.context = context;
        this.folderSync = folderSync;
        this.itemDao = itemDao;
        this.settings = settings;
        // Progress goes to the shared SyncStatus instance; planDownloads sets currentFile and
        // planUploads sets statusMessage on it.
        progressTracker = SyncStatus.getInstance(context);
        seenPaths = new HashSet<String>(512);
    }

    /**
     * All collections are outputs. downloads gets remote files to fetch, renameUploads the local
     * conflict copies, deleteRemote remote files to remove, and foldersToCreate relative folder
     * paths. localRenames maps an original relative path to its conflict copy's relative path.
     */
    public final void planDownloads(List<CloudEntry> downloads,
            List<File> renameUploads,
            List<CloudEntry> deleteRemote,
            List<CloudEntry> remoteFiles,
            SortedSet<String> foldersToCreate,
            SortedMap<String, String> localRenames) {
        if (!SyncDirection.isDownload(settings.kind)) return;

        for (CloudEntry remoteFile : remoteFiles) {
            FolderSync.checkInterrupted();
            File localFile = new File(settings.toLocalPath(remoteFile.getFullPath()));
            // Paths already reconciled and .writersync metadata files are skipped before any
            // record lookup.
            if (seenPaths.contains(localFile.getPath()) || isSyncMetadata(localFile)) continue;
            progressTracker.currentFile = remoteFile.getFullPath();
            // Relative path under the remote root; it is the key used in foldersToCreate and
            // localRenames.
            String newLocalRelativePath = settings.relativeToRemoteRoot(remoteFile.getFullPath());
            if (remoteFile.isFolder()) {
                // Folders are only queued for creation; this pass never gives them a record or a
                // download.
                foldersToCreate.add(newLocalRelativePath);
                continue;
            }
            // Records are looked up by remote folder and name; null means no record exists for
            // this entry.
            SyncItem syncItem = itemDao.findRemoteItem(remoteFile.getParentFolder(), remoteFile.getName());
            if (syncItem != null) {
                // Mirror mode with a record skips the other rules: any change on either side
                // queues a download, with no conflict copy.
                if (settings.kind == SyncDirection.DOWNLOAD_MIRROR.ordinal()) {
                    if (syncItem.differsFromRemote(remoteFile) || syncItem.differsFromLocal(localFile)) {
                        Strings.joinWithDash(TAG, "Download mirror: unconditional download " +
                                remoteFile.getFullPath() + " => " + settings.localRoot + newLocalRelativePath);
                        downloads.add(remoteFile);
                    } else {
                        // sync item stays the same
                    }
                    continue;
                }
                // When the record still matches the remote entry, nothing is queued here even if
                // the local file changed.
                if (syncItem.differsFromRemote(remoteFile)) {
                    if (!localFile.exists()) {
                        downloads.add(remoteFile);
                    } else {
                        if (syncItem.differsFromLocal(localFile)) {
                            if (settings.kind == SyncDirection.TWO_WAY.ordinal()) {
                                // Two-way: local and remote both changed
                                if (hashMatches(localFile, remoteFile)) {
                                    // local and remote are actually the same
                                    markUpToDate(remoteFile, localFile);
                                } else {
                                    // The local file is moved aside first, freeing its path for
                                    // the download. If the move fails, nothing is queued and both
                                    // versions stay as they are.
                                    File localRenameFile = makeConflictCopy(localFile);
                                    if (localRenameFile != null) {
                                        // remote => local
                                        downloads.add(remoteFile);
                                        renameUploads.add(localRenameFile);
                                        // local => remote
                                        localRenames.put(newLocalRelativePath, settings.relativeToLocalRoot(localRenameFile.getPath()));
                                    }
                                }
                            } else {
                                Strings.joinWithDash(TAG, "Unconditional download " + remoteFile.getFullPath() + " => " + localFile.getPath());
                                downloads.add(remoteFile);
                            }
                        } else {
                            //  remote changed, local remains same
                            Strings.joinWithDash(TAG, "Local not changed, remote changed, download newer version " +
                                    remoteFile.getFullPath() + " => " + localFile.getPath());
                            downloads.add(remoteFile);
                        }
                    }
                } else {
                    // sync item stays the same
                }
            } else {
                // With no record, a local file of the same size is taken as already in sync and
                // only gets a new record; no hash is compared in that case.
                if (!localFile.exists()) {
                    Strings.joinWithDash(TAG, "Haven't seen the file and doesn't exist locally, download " +
                            remoteFile.getFullPath() + " => " + localFile.getPath());
                    downloads.add(remoteFile);
                } else if (remoteFile.getSize() == localFile.length()) {
                    // only the sync record is missing
                    markUpToDate(remoteFile, localFile);

                    // Download-then-delete still removes the remote file.
                    if (settings.kind == SyncDirection.DOWNLOAD_THEN_DELETE.ordinal()) {
                        Strings.joinWithDash(TAG, "Download then delete, mark the remote file to be deleted " + remoteFile.getFullPath());
                        deleteRemote.add(remoteFile);
                    }
                } else {
                    // no record locally, but same filename, different size => conflict
                    if (settings.kind == SyncDirection.TWO_WAY.ordinal()) {
                        // Two-way with differing sizes: equal hashes still mean the same file;
                        // otherwise the local copy is moved aside and both versions are kept.
                        Strings.joinWithDash(TAG, "Same name, different size, conflict: " + remoteFile.getFullPath() + ":" + remoteFile.getSize() + " !=> " + localFile.getPath() + ":" + localFile.length());
                        if (hashMatches(localFile, remoteFile)) {
                            // false conflict, same file hash
                            Strings.joinWithDash(TAG, "False conflict, same file hash.");
                            markUpToDate(remoteFile, localFile);
                        } else {
                            // conflict, not the same file
                            File localRenameFile = makeConflictCopy(localFile);
                            if (localRenameFile != null) {
                                // remote => local
                                downloads.add(remoteFile);
                                // local => remote
                                renameUploads.add(localRenameFile);
                                localRenames.put(newLocalRelativePath, settings.relativeToLocalRoot(localRenameFile.getPath()));
                            }
                        }
                    } else {
                        // Other download kinds queue a plain download with no conflict copy.
                        Strings.joinWithDash(TAG, "Unconditional download " + remoteFile.getFullPath() + " => " + localFile.getPath());
                        downloads.add(remoteFile);
                    }
                }
            }
        }
        // Progress is published once, after the whole remote list has been processed.
        progressTracker.publish();
    }

    /**
     * Example: /docs/report.txt becomes /docs/report (conflict <time>).txt. /docs/v1.2/readme,
     * whose only dot is in a folder name, becomes /docs/v1.2/readme (conflict <time>). A dot at
     * index 0 counts as no extension.
     */
    private static File makeConflictCopy(File localFile) {
        String path = localFile.getPath(), conflictPath = "";
        String conflictDateTime = " (conflict " + new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss", Locale.US).format(new Date()) + ")";
        int slash = path.lastIndexOf("/");
        int dot = path.lastIndexOf(".");
        if (dot > 0) {
            // a dot before the last slash belongs to a folder name, not to an extension
            if (slash < 0 || dot > slash) {
                // insert before the extension
                conflictPath = path.substring(0, dot) + conflictDateTime + path.substring(dot);
            } else {
                // no extension, append after the end
                conflictPath = path + conflictDateTime;
            }
        } else {
            conflictPath = path + conflictDateTime;
        }
        File localRenameFile = new File(conflictPath);
        try {
            // An IOException is not rethrown; the existence check below decides the result and
            // returns null when the renamed file is absent.
            FileUtils.move(localFile, localRenameFile);
        } catch (IOException e) {
            Strings.joinWithDash(TAG, "Failed to move " + localFile.getPath() + " => " + localRenameFile.getPath());
        }
        if (!localRenameFile.exists()) {
            Strings.joinWithDash(TAG, "Failed to create conflict copy " + localFile.getPath() + " => " + localRenameFile.getPath());
            localRenameFile = null;
        }
        return localRenameFile;
    }

    /**
     * Records both sides as in sync only when sizes match and names match ignoring case, and adds
     * the path to seenPaths so later passes skip it. Otherwise it returns false and records
     * nothing.
     */
    private boolean markUpToDate(CloudEntry remoteFile, File localFile) {
        boolean result = false;
        if (remoteFile.getSize() == localFile.length() && localFile.getName().equalsIgnoreCase(remoteFile.getName())) {
            seenPaths.add(localFile.getPath());
            long newLastModified = 0L;
            if (SyncDirection.isDownload(settings.kind) && newLastModified > 0) {
                if (!localFile.setLastModified(newLastModified)) {
                    Strings.joinWithDash(TAG, "Failed to setLastModifyTime for " + localFile.getPath());
                }
            }
            // The record is built fresh from the current remote entry and local file, so later
            // comparisons start from this state.
            SyncItem item = new SyncItem();
            item.copyFromRemote(remoteFile);
            item.copyFromLocal(localFile);
            item.syncTime = System.currentTimeMillis();
            itemDao.saveItem(item);
            result = true;
        }
        return result;
    }

    /**
     * True only when the remote revision equals the local file's MD5 hex, ignoring case, so the
     * remote revision is treated as an MD5 string; a null revision never matches.
     */
    private boolean hashMatches(File localFile, CloudEntry remoteFile) {
        if (remoteFile.getRevision() != null) {
            if (folderSync.remote.computeMd5(localFile).equalsIgnoreCase(remoteFile.getRevision())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-casing first means names like .WriterSync.db are skipped as well.
     */
    private static boolean isSyncMetadata(File file) {
        return file.getName().toLowerCase().startsWith(".writersync");
    }

    /**
     * The upload counterpart of planDownloads. newFiles gets files to upload, including conflict
     * copies. conflictUploads gets the remote entries whose local copy was moved aside, and
     * deleteLocal gets files to remove.
     */
    public final void planUploads(ArrayList<File> newFiles,
                                  ArrayList<CloudEntry> conflictUploads,
                                  ArrayList<File> deleteLocal,
                                  List<File> localFiles,
                                  TreeMap<String, String> localRenames,
                                  TreeSet<String> foldersToCreate,
                                  HashMap<String, CloudEntry> remoteByPath) {
        if (!SyncDirection.isUpload(settings.kind)) return;

        long lastPostTime = 0L;
        for (File localFile : localFiles) {
            // Scanning local folders.
            FolderSync.checkInterrupted();
            progressTracker.statusMessage = context.getString(R.string.message_examining_local_folders);
            long currentTime = System.currentTimeMillis();
            // The status event is posted at most every 500 ms while scanning; since lastPostTime
            // starts at 0, the first file always posts.
            if (currentTime - lastPostTime > 500) {
                EventBus.getDefault().post(progressTracker);
                lastPostTime = currentTime;
            }
            if (seenPaths.contains(localFile.getPath()) || isSyncMetadata(localFile)) continue;

            String newRemoteRelativePath = settings.relativeToLocalRoot(localFile.getPath());
            if (localFile.isDirectory()) {
                // Hidden folders are not queued for creation.
                if (!localFile.isHidden()) {
                    foldersToCreate.add(newRemoteRelativePath);
                }
                continue;
            }

            // remoteByPath keys are remoteRoot plus the lower-cased relative path, so lookups
            // ignore case and must build the key the same way.
            CloudEntry remoteFile = remoteByPath.get(settings.remoteRoot + newRemoteRelativePath.toLowerCase());
            // Records are looked up here by local folder and name, whereas planDownloads uses the
            // remote side.
            SyncItem syncItem = itemDao.findLocalItem(localFile.getParent(), localFile.getName());
            if (syncItem == null) {
                // No record and no remote file means a new local file, queued unless hidden.
                if (remoteFile == null) {
                    if (!localFile.isHidden()) newFiles.add(localFile);
                } else if (remoteFile.getSize() == localFile.length()) {
                    // Same size without a record counts as in sync with no hash check.
                    // Upload-then-delete then queues the local file for removal, since the remote
                    // already has a file of that size.
                    markUpToDate(remoteFile, localFile);
                    // now mark for local deletion
                    if ( settings.kind == SyncDirection.UPLOAD_THEN_DELETE.ordinal()) {
                        deleteLocal.add(localFile);
                    }
                } else if (!localRenames.containsKey(newRemoteRelativePath)) {
                    // A conflict copy already made in planDownloads settles this file.
                    if (settings.kind == SyncDirection.TWO_WAY.ordinal()) {
                        if (hashMatches(localFile, remoteFile)) {
                            // false conflict, same file hash
                            Strings.joinWithDash(TAG, "False conflict, same file hash.");
                            markUpToDate(remoteFile, localFile);
                        } else {
                            File localRenameFile = makeConflictCopy(localFile);
                            if (localRenameFile != null) {
                                // remote => local
                                conflictUploads.add(remoteFile);
                                // local => remote
                                newFiles.add(localRenameFile);
                                localRenames.put(newRemoteRelativePath, settings.relativeToLocalRoot(localRenameFile.getPath()));
                            }
                        }
                    } else {
                        newFiles.add(localFile);
                    }
                }
            } else {
                // Upload mirror uploads on any change on either side, or when the remote file is
                // gone, without conflict handling.
                if (settings.kind == SyncDirection.UPLOAD_MIRROR.ordinal()) {
                    if (syncItem.differsFromLocal(localFile) || remoteFile == null || (syncItem.differsFromRemote(remoteFile))) {
                        newFiles.add(localFile);
                    }
                    continue;
                }

                // When the local file is unchanged since the record, nothing is queued here even
                // if the remote changed.
                if (syncItem.differsFromLocal(localFile)) {
                    if (remoteFile == null) {
                        newFiles.add(localFile);
                    } else if (syncItem.differsFromRemote(remoteFile)) {
                        // local changed & remote changed
                        if (!localRenames.containsKey(newRemoteRelativePath)) {
                            // Two-way compares hashes first; other upload kinds queue the local
                            // version for upload without a conflict copy.
                            if (settings.kind == SyncDirection.TWO_WAY.ordinal()) {
                                // two-way sync, resolve conflict by hash
                                if (hashMatches(localFile, remoteFile)) {
                                    // false conflict, same file hash
                                    Strings.joinWithDash(TAG, "False conflict, same file hash.");
                                    markUpToDate(remoteFile, localFile);
                                } else {
                                    File localRenameFile = makeConflictCopy(localFile);
                                    if (localRenameFile != null) {
                                        // remote => local
                                        conflictUploads.add(remoteFile);
                                        // local => remote
                                        newFiles.add(localRenameFile);
                                        localRenames.put(newRemoteRelativePath, settings.relativeToLocalRoot(localRenameFile.getPath()));
                                    }
                                }
                            } else {
                                // upload anyway, no conflict copy
                                newFiles.add(localFile);
                            }
                        }
                    } else {
                        // Local changed and remote unchanged since the record: a plain upload.
                        newFiles.add(localFile);
                    }
                }
            }
        }

        progressTracker.publish();
    }

    /**
     * Only download-then-delete and two-way add anything; for other kinds the list is left
     * untouched.
     */
    public final void collectLocalDeletions(ArrayList<File> deleteLocalFiles,
                                            List<File> localFiles,
                                            HashMap<String,CloudEntry> remoteByPath) {
        // Download-then-delete queues every local entry with no remote counterpart, folders
        // included, without checking records or seenPaths.
        if (settings.kind == SyncDirection.DOWNLOAD_THEN_DELETE.ordinal()) {
            for (File localFile : localFiles) {
                FolderSync.checkInterrupted();
                CloudEntry remoteFile = remoteByPath.get(settings.remoteRoot + settings.relativeToLocalRoot(localFile.getPath()).toLowerCase());
                if (remoteFile == null) {
                    deleteLocalFiles.add(localFile);
                }
            }
        } else if (settings.kind == SyncDirection.TWO_WAY.ordinal()) {
            for (File localFile : localFiles) {
                FolderSync.checkInterrupted();
                // Two-way deletes a local file only when it has no remote counterpart, has a
                // record, and is unchanged since that record, meaning it was removed remotely
                // after the last sync. Locally edited files are left alone.
                if (localFile.isDirectory() || seenPaths.contains(localFile.getPath())) {
                    continue;
                }
                CloudEntry remoteFile = remoteByPath.get(settings.remoteRoot + settings.relativeToLocalRoot(localFile.getPath()).toLowerCase());
                if (remoteFile == null) {
                    SyncItem item = itemDao.findLocalItem(localFile.getParent(), localFile.getName());
                    if (item != null) {
                        if (!item.differsFromLocal(localFile)) {
                            deleteLocalFiles.add(localFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Upload mirror removes every remote entry, folders included, whose mapped local path no
     * longer exists. All other kinds remove a remote file only when it is missing locally, has a
     * record, and is unchanged remotely since that record. Folders and settled paths are skipped
     * in that case.
     */
    public final void collectRemoteDeletions(ArrayList<CloudEntry> deleteRemoteFiles, List<CloudEntry> remoteFiles) {
        if (settings.kind == SyncDirection.UPLOAD_MIRROR.ordinal()) {
            for (CloudEntry remoteFile : remoteFiles) {
                FolderSync.checkInterrupted();
                File localFile = new File(settings.toLocalPath(remoteFile.getFullPath()));
                if (!localFile.exists()) {
                    deleteRemoteFiles.add(remoteFile);
                }
            }
        } else {
            for (CloudEntry remoteFile : remoteFiles) {
                FolderSync.checkInterrupted();
                // check if deleted locally
                if (remoteFile.isFolder()) continue;
                String localPath = settings.toLocalPath(remoteFile.getFullPath());
                // seenPaths holds local paths, so the mapped local path is what gets checked.
                if (seenPaths.contains(localPath)) {
                    continue;
                }
                File localFile = new File(localPath);
                if (!localFile.exists()) {
                    // local deleted
                    SyncItem item = itemDao.findRemoteItem(remoteFile.getParentFolder(), remoteFile.getName());
                    if (item != null) {
                        if (!item.differsFromRemote(remoteFile)) {
                            // remote not changed since last sync
                            deleteRemoteFiles.add(remoteFile);
                        }
                    }
                }
            }
        }
    }

}
