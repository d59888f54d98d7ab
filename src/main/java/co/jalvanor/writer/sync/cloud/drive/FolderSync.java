package co.jalvanor.writer.sync.cloud.drive;

import android.content.Context;

import co.jalvanor.common.io.DirectoryUtils;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.engine.CloudEntry;
import co.jalvanor.writer.sync.engine.NonHiddenFileFilter;
import co.jalvanor.writer.sync.engine.PathMapping;
import co.jalvanor.writer.sync.engine.RemoteStorage;
import co.jalvanor.writer.sync.engine.SyncException;
import co.jalvanor.writer.sync.engine.SyncItem;
import co.jalvanor.writer.sync.engine.SyncPlanner;
import co.jalvanor.writer.sync.engine.SyncStatus;
import co.jalvanor.writer.sync.engine.SyncType;
import co.jalvanor.writer.sync.storage.EventRecorder;
import co.jalvanor.writer.sync.storage.SyncItemDao;
import co.jalvanor.writer.sync.util.CollatorComparator;
import co.jalvanor.writer.sync.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.SneakyThrows;

/**
 * Syncs one folder pair and then recurses. Steps: list both sides, plan, apply, recurse into
 * subfolders, then update the index record of this folder.
 */
public class FolderSync {
    public static final String TAG = FolderSync.class.getSimpleName();
    public RemoteStorage remote;
    public SyncStatus progress;
    public String path;
    private Context context;
    private SyncItemDao database;
    private EventRecorder log;
    private PathMapping config;
    private boolean manualSync;
    private SyncPlanner planner;
    private FileSyncer fileSyncer;

    public FolderSync(Context context, RemoteStorage remote, SyncItemDao database, EventRecorder log, PathMapping config, SyncType syncType) {
        // Keeps the application context, which outlives any Activity passed in.
        this.context = context.getApplicationContext();
        this.remote = remote;
        this.database = database;
        this.log = log;
        this.config = config;
        this.progress = SyncStatus.getInstance(context);

        // Sync type
        manualSync = syncType == SyncType.MANUAL_SYNC;

        planner = new SyncPlanner(context, this, database, config);
        fileSyncer = new FileSyncer(context, this, remote, database, log, config, progress);
    }

    /**
     * Returns null, not an empty list, when the remote listing is null; syncFolder reads that as a
     * missing remote folder. Names starting with "." are dropped, as local hidden files are.
     */
    private List<CloudEntry> listRemoteEntries(String path) throws SyncException {
        // Get files from remote
        List<CloudEntry> entries;
        List<CloudEntry> remoteEntries = null;
        entries = remote.listFolder(path, false);

        if (entries != null) {
            remoteEntries = new ArrayList<>();
            // exclude hidden files
            for (CloudEntry entry : entries) {
                final File file = new File(entry.getFullPath());
                if (!file.getName().startsWith("."))
                    remoteEntries.add(entry);
            }
        }

        return remoteEntries;
    }

    // Check if sync has been interrupted.
    @SneakyThrows
    public static void checkInterrupted() {
        if (SyncStatus.isRunning())
            throw new InterruptedException();
    }

    /**
     * localPath is the path checked on disk; remotePath is the path listed remotely and looked up
     * in the index.
     */
    public final void syncFolder(final String localPath, final String remotePath) throws SyncException, InterruptedException {
        path = localPath;

        progress.statusMessage = context.getString(R.string.message_processing);
        progress.currentFile = localPath;
        org.greenrobot.eventbus.EventBus.getDefault().post(progress);

        // Check local folder
        File localFolder = new File(localPath);
        // A plain file at this path ends the call with no planning and no index update.
        if (localFolder.exists() && !localFolder.isDirectory()) {
            Strings.joinWithDash(TAG, localPath + " is not a folder, skip.");
            return;
        }

        // Walk local tree, without hidden files.
        File localDir = new File(localPath);
        List<File> localEntries = null;
        if (localDir.exists()) {
            File[] files = localDir.listFiles(new NonHiddenFileFilter());
            // listFiles returns null on an I/O error, and the local side is then treated as empty.
            if (files != null) {
                localEntries = Arrays.asList(files);
            }
        }
        if (localEntries == null) {
            localEntries = new ArrayList<>();
        }

        List<CloudEntry> remoteEntries;
        boolean remoteEntriesExist;

        // Get files from remote
        try {
            remoteEntries = listRemoteEntries(remotePath);
        } catch (SyncException e) {
            Strings.joinWithDash(TAG, "Failed to get remote entries. " + remotePath);
            throw e;
        }

        // Assume remote folder is empty
        if (remoteEntries == null) {
            remoteEntries = new ArrayList<>();
            remoteEntriesExist = false;
        } else {
            remoteEntriesExist = true;
        }

        // Look at differences between local and remote files:
        // download, upload and propagate deletions both from Local to Remote and the opposite.
        final TreeMap<String, String> plannedMoves = new TreeMap<>();
        // This order sets the order subfolders are visited; names the comparator finds equal are
        // kept once.
        final TreeSet<String> allSubfolders = new TreeSet<>(new CollatorComparator());
        final ArrayList<CloudEntry> pendingDownloads = new ArrayList<>();
        final ArrayList<File> pendingUploads = new ArrayList<>();
        final ArrayList<CloudEntry> pendingRemoteDeletions = new ArrayList<>();
        final ArrayList<File> pendingLocalDeletions = new ArrayList<>();

        // Cache remote entries for fast lookup.
        final HashMap<String, CloudEntry> remoteEntryMap = new HashMap<>();
        // Keyed by the remote root plus the lower-cased relative path, as SyncPlanner looks them up,
        // so local names match regardless of case. Of two remote entries that differ only by case,
        // the later one wins.
        for (CloudEntry entry : remoteEntries)
            remoteEntryMap.put(config.remoteRoot + config.relativeToRemoteRoot(entry.getFullPath()).toLowerCase(), entry);

        // Parse remote entries
        planner.planDownloads(pendingDownloads, pendingUploads, pendingRemoteDeletions,
                remoteEntries, allSubfolders, plannedMoves);
        // Parse local files
        planner.planUploads(pendingUploads, pendingDownloads, pendingLocalDeletions,
                localEntries, plannedMoves, allSubfolders, remoteEntryMap);
        // Process local deletions
        planner.collectLocalDeletions(pendingLocalDeletions, localEntries, remoteEntryMap);
        // Process remote deletions
        planner.collectRemoteDeletions(pendingRemoteDeletions, remoteEntries);

        // =============================================
        // Apply planned actions
        // =============================================

        fileSyncer.deleteLocalFiles(pendingLocalDeletions);
        // Deletions run before transfers. downloadFiles gets plannedMoves and pendingUploads, so
        // it must run before rename conflicts are reported and before uploads.
        fileSyncer.deleteRemoteFiles(pendingRemoteDeletions);
        fileSyncer.downloadFiles(localPath, pendingDownloads, pendingUploads, plannedMoves);
        fileSyncer.reportRenameConflicts(plannedMoves);
        fileSyncer.uploadFiles(remotePath, pendingUploads);

        // =============================================

        // Enter subfolders and synchronize them as well
        for (String name : excludeCurrent(allSubfolders)) {
            // Checked before each subfolder so a stop takes effect between folders.
            checkInterrupted();

            // Handle subfolder, recursive.
            final String subLocalPath = config.rootWithSlash() + name;
            final String subRemotePath = config.remoteRoot + name;

            // A failing subfolder is logged and skipped so its siblings and the index step still
            // run. InterruptedException is not caught.
            try {
                syncFolder(subLocalPath, subRemotePath);
            } catch (StackOverflowError e) {
                // Filesystem corrupted?
                Strings.joinWithDash(TAG, Strings.format("Too many nested subfolders levels (filesystem corruption? %s <==> %s", subLocalPath, subRemotePath));
            } catch (SyncException e) {
                // Failed to sync subdir; record it and go on.
                Strings.joinWithDash(TAG, Strings.format("Failed to sync subdir %s <==> %s", subLocalPath, subRemotePath));
                log.recordEvent(3, e.getLocalizedMessage());
            }
        }

        // Nothing to update in the index when both sides exist and nothing changed.
        if (remoteEntriesExist && localFolder.exists()
                && (allSubfolders.isEmpty() &&
                pendingLocalDeletions.isEmpty() && pendingRemoteDeletions.isEmpty()
                && pendingDownloads.isEmpty() && pendingUploads.isEmpty())) {
            // Considered as synced, do nothing.
        } else {
            // Split the folder path into parent folder and name for the index lookup.
            int lastSlash = remotePath.lastIndexOf('/');
            // With no slash, lastIndexOf gives -1, so the parent is "" and the name is the whole
            // path. "/notes/a" gives "/notes/" and "a".
            String parentFolder = remotePath.substring(0, lastSlash + 1);
            String folderName;
            if (lastSlash >= 0) {
                folderName = remotePath.substring(lastSlash + 1);
            } else {
                folderName = remotePath;
            }
            // The root would split into "/" and ""; the index keeps it as parent "" and name "/".
            if (folderName.length() == 0 && parentFolder.equals("/")) {
                parentFolder = "";
                folderName = "/";
            }

            // Check if index is aware of this folder.
            SyncItem indexedFolder = database.findRemoteItem(parentFolder, folderName);
            // Check remote is aware of this folder.
            CloudEntry remoteFolder = remote.getRemoteItem(remotePath);

            if (!localFolder.exists()) {
                if (remoteFolder != null) {
                    // Indexed but missing locally means it was deleted locally. If it is not
                    // indexed it is new on remote, so the local folder is created.
                    if (indexedFolder != null) {
                        // Local folder removed, delete remote folder and its index.
                        String folderPath = remotePath.endsWith("/") ? remotePath : remotePath + "/";

                        // Skip the sync root.
                        if (!folderPath.equalsIgnoreCase(config.remoteRoot)) {
                            // A non-empty remote folder is kept. Its index record is still dropped
                            // below because the local folder is absent.
                            final List<CloudEntry> children = remote.listFolder(remotePath, false);
                            // Only remove empty folders.
                            if (children == null || children.isEmpty()) {
                                // Remove from remote folder.
                                remote.deleteItem(remotePath);
                                // Remove from index table.
                                database.deleteItem(indexedFolder);
                                progress.skippedCount += 1;
                                progress.publish();
                            }
                        }
                    } else {
                        // Create missing local folder.
                        if (FileUtils.ensureDirectory(localFolder)) {
                            log.recordEvent(15, null, remoteFolder.getFullPath(), 0, null);
                            progress.pendingCount += 1;
                            progress.publish();
                        } else {
                            Strings.joinWithDash(TAG, "Failed to create local folder " + localFolder.getPath());
                            log.recordEvent(16, null, remoteFolder.getFullPath(), 0, null);
                        }
                    }
                }
            } else if (indexedFolder == null) {
                // Also add the new folder to remote.
                if (remoteFolder == null) {
                    remote.createFolder(remotePath);

                    // Fetch metadata of the new folder.
                    remoteFolder = remote.getRemoteItem(remotePath);

                    if (remoteFolder != null) {
                        log.recordEvent(10, localFolder.getPath(), null, 0, null);
                        progress.fileCount += 1;
                        progress.publish();
                    } else {
                        Strings.joinWithDash(TAG, "Failed to fetch metadata of the folder just created: " + remotePath);
                    }
                }
            } else if (remoteFolder == null
                    && !(localPath.endsWith("/") ? localPath : localPath + "/").equalsIgnoreCase(config.rootWithSlash())) {
                // Remote folder removed; the sync root is skipped.
                String[] children = localFolder.list();

                // Only remove empty folders; files still in it are kept.
                if (children == null || children.length == 0) {
                    // Remove local folder
                    DirectoryUtils.deleteRecursively(localFolder);
                    // Remove from index table.
                    database.deleteItem(indexedFolder);
                    log.recordEvent(20, localFolder.getPath(), null, 0, null);
                    progress.failedCount += 1;
                    progress.publish();
                }
            }

            // Either added or updated.
            if (remoteFolder != null && localFolder.exists()) {
                // Local fields are copied first, so remote values win where both set the same
                // field.
                if (indexedFolder == null) {
                    indexedFolder = new SyncItem();
                }

                indexedFolder.copyFromLocal(localFolder);
                indexedFolder.copyFromRemote(remoteFolder);
                indexedFolder.syncTime = System.currentTimeMillis();
                database.saveItem(indexedFolder);
            } else {
                // With either side missing, the record is dropped, and the next pass treats the
                // folder as unindexed.
                if (indexedFolder != null) {
                    database.deleteItem(indexedFolder);
                }
            }
        }
    }

    /**
     * Copies the subfolders, leaving out the one that the recorded path lies in.
     *
     * @param remoteSubfolders Subfolder names
     * @return Subfolders to sync
     */
    private ArrayList<String> excludeCurrent(final TreeSet<String> remoteSubfolders) {
        // Returns a copy in the set's order. When lastError is set, the first subfolder whose path
        // is a prefix of it is left out. This is a plain prefix test: with root "/Notes/", name
        // "a" matches both "/Notes/a/x.md" and "/Notes/ab.md".
        final ArrayList<String> result = new ArrayList<>(remoteSubfolders);

        if (progress.lastError == null) {
            return result;
        } else {
            // Remove the folder that contains the recorded path
            int lastSyncedFolder = -1;
            int i = 0;
            for (String name : result) {
                if (progress.lastError.startsWith(config.rootWithSlash() + name)) {
                    lastSyncedFolder = i;
                    break;
                }
                i++;
            }

            if (lastSyncedFolder >= 0 && lastSyncedFolder < result.size()) {
                result.remove(lastSyncedFolder);
            }

            return result;
        }
    }
}
