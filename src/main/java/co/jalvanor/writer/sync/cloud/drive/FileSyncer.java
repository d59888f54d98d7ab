/*
 * Applies a planned sync to the files on both sides: it deletes local files (recursing into
 * folders), deletes remote entries, downloads remote entries through a temporary file, uploads
 * local files, and reports rename conflicts. Each public step first checks config.kind through
 * SyncDirection and returns at once if that direction does not allow it. Every step writes to the
 * shared progress object, updates the SyncItem records in recordStore and adds entries to
 * eventLog. downloadFiles can remove entries from the localFiles list and renameMap it is given,
 * so any later uploadFiles or reportRenameConflicts call that gets the same collections sees them
 * reduced.
 */
package co.jalvanor.writer.sync.cloud.drive;

import android.content.Context;
import android.text.TextUtils;

import co.jalvanor.common.io.FileUtils;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.engine.CloudEntry;
import co.jalvanor.writer.sync.engine.PathMapping;
import co.jalvanor.writer.sync.engine.RemoteStorage;
import co.jalvanor.writer.sync.engine.StorageUtils;
import co.jalvanor.writer.sync.engine.SyncDirection;
import co.jalvanor.writer.sync.engine.SyncException;
import co.jalvanor.writer.sync.engine.SyncItem;
import co.jalvanor.writer.sync.engine.SyncStatus;
import co.jalvanor.writer.sync.storage.CloudPrefs;
import co.jalvanor.writer.sync.storage.EventRecorder;
import co.jalvanor.writer.sync.storage.SyncItemDao;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Applies pending changes to both local and remote files.
 */
public class FileSyncer {

	/**
	 * Passed with every message given to Strings.joinWithDash.
	 */
	private static final String tag = FileSyncer.class.getSimpleName();

	private final FolderSync controller;
	private final RemoteStorage remote;
	private final SyncItemDao recordStore;
	private final EventRecorder eventLog;
	/**
	 * config.kind chooses which operations run; config also maps paths between the local and
	 * remote roots.
	 */
	private final PathMapping config;
	/**
	 * One mutable status object shared by all methods; they change its fields in place and post
	 * the same instance with EventBus or publish().
	 */
	private final SyncStatus progress;
	private final Context context;


	public FileSyncer(Context context, FolderSync controller,
					  RemoteStorage remote,
					  SyncItemDao itemStore,
					  EventRecorder eventRecorder,
					  PathMapping config, SyncStatus progress) {
		this.context = context;
		this.controller = controller;
		this.remote = remote;
		this.recordStore = itemStore;
		this.eventLog = eventRecorder;
		this.config = config;
		this.progress = progress;
	}


	/**
	 * Adds the count that deleteLocalFile returns, meaning entries actually removed including
	 * folder contents, to progress.failedCount; progress is posted before and after each file.
	 */
	public final void deleteLocalFiles(ArrayList<File> localFiles) {
		if (!SyncDirection.isLocalDeleting(config.kind)) {
			return;
		}
		for (File localFile : localFiles) {
			// Runs once per file, before any progress update or deletion for that file.
			FolderSync.checkInterrupted();

			progress.statusMessage = context.getString(R.string.message_deleting_local_file);
			progress.currentFile = localFile.getPath();
			EventBus.getDefault().post(progress);

            progress.failedCount += deleteLocalFile(localFile);

			EventBus.getDefault().post(progress);
		}
	}

    /**
     * Deletes depth-first, so a folder's children are tried before the folder itself, and returns
     * how many deletions succeeded; e.g. a folder holding two files, all removed, returns 3. A
     * missing file returns 0, and a null listFiles result skips the recursion.
     */
    private long deleteLocalFile(File file) {
        int deletedCount = 0;

        if (!file.exists()) return 0;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deletedCount += deleteLocalFile(f);
                }
            }
        }

        // The record is dropped and the event written only when the delete succeeds; on failure
        // the SyncItem stays.
        if (FileUtils.delete(file)) {
            // Records are keyed by parent path plus name.
            SyncItem record = recordStore.findLocalItem(file.getParent(), file.getName());
            if (record != null) {
                recordStore.deleteItem(record);
            }
            eventLog.recordEvent(20, file.getPath(), null, -1L, null);
            deletedCount++;
        }

        return deletedCount;
    }

	/**
	 * When a remote delete throws SyncException, event 3 is written with its message and the loop
	 * moves on, so that entry's SyncItem record is kept.
	 */
	public final void deleteRemoteFiles(ArrayList<CloudEntry> remoteFiles) {
		if (!SyncDirection.isRemoteDeleting(config.kind)) {
			return;
		}
		for (CloudEntry remoteFile : remoteFiles) {
			FolderSync.checkInterrupted();
			progress.statusMessage = context.getString(R.string.message_deleting_file_from_server);
			progress.currentFile = remoteFile.getFullPath();
			EventBus.getDefault().post(progress);

			try {
				remote.deleteItem(remoteFile.getFullPath());
			} catch (SyncException ex) {
				Strings.joinWithDash(tag, "Failed to delete remote file " + remoteFile.getFullPath());
				eventLog.recordEvent(3, ex.getLocalizedMessage());
				continue;
			}

			SyncItem record = recordStore.findRemoteItem(remoteFile.getParentFolder(), remoteFile.getName());
			if (record != null) {
				recordStore.deleteItem(record);
			}

			eventLog.recordEvent(19, null, remoteFile.getFullPath(), remoteFile.getSize(), null);

			// Each successful remote delete adds one to skippedCount.
			progress.skippedCount += 1;
			progress.publish();
		}
	}

	/**
	 * Per-file FileNotFoundException and SyncException write event 16 and go on to the next file.
	 * Plain Exception from the storage checks, and IOExceptions other than non-401 4xx, leave the
	 * loop; the outer catch rethrows them unchanged through sneakyThrow, which ends the whole
	 * pass.
	 */
	public final void downloadFiles(String localFolder,
									ArrayList<CloudEntry> remoteFiles,
									ArrayList<File> localFiles,
									TreeMap<String, String> renameMap) {
		try {
			if (!SyncDirection.isDownload(config.kind)) {
				return;
			}
			progress.downloadStartTime = System.currentTimeMillis();
			progress.uploadedBytes = 0;

			Collections.sort(remoteFiles, new RemoteFileComparator());

			for (CloudEntry remoteFile : remoteFiles) {
				FolderSync.checkInterrupted();

				File localFile = new File(config.toLocalPath(remoteFile.getFullPath()));
				boolean validName = true;
				File dir = new File(config.localRoot);
				// The name probe runs only when the local file does not exist yet and the local
				// root is an existing folder; canCreate is tried on a ".#ws"-prefixed name in the
				// local root.
				if (!localFile.exists() && dir.exists() && dir.isDirectory()) {
					if (!co.jalvanor.writer.sync.util.FileUtils.canCreate(new File(config.localRoot, ".#ws" + localFile.getName()))) {
						Strings.joinWithDash(tag, "Invalid file name: " + localFile.getPath());
						validName = false;
					}
				}
				if (!validName) {
					eventLog.recordEvent(16, null,
							remoteFile.getFullPath(), remoteFile.getSize(),
							context.getString(R.string.message_bad_remote_file_name));
					continue;
				}


				try {
					// The mode is compared by ordinal because config.kind holds an int.
					boolean deleteAfterDownload = (config.kind == SyncDirection.DOWNLOAD_THEN_DELETE.ordinal());

					File targetPath = new File(localFolder);
					long currentFileSize = remoteFile.getSize();

					// The limit comes from preferences, default 1073741824 bytes (1 GiB); larger
					// entries get event 17 and are not downloaded.
					long maxDownloadSize = CloudPrefs.getPreferences()
							.getLong("max_download_file_size",
									1073741824L);
					if (currentFileSize > maxDownloadSize) {
						eventLog.recordEvent(17, null, remoteFile.getFullPath(),
								currentFileSize, null);
					} else {
						long storageAvailable = StorageUtils.getAvailableBytes(
								config.localRoot);
						// Downloading needs 33554432 bytes (32 MiB) kept free plus the file size.
						// Example: 100 MiB free and an 80 MiB file gives 100 < 112, so it throws.
						// Either throw ends the whole download pass.
						if (storageAvailable < 33554432L) {
							Strings.joinWithDash(tag, "Device storage is almost full, available: "
									+ storageAvailable + "bytes");
							eventLog.recordEvent(2,
									context.getString(R.string.message_device_storage_is_full));
							throw new Exception("Device storage is almost full");
						} else if (storageAvailable < 33554432L
								+ currentFileSize) {
							Strings.joinWithDash(tag, "No enough space left to store file, available : "
									+ storageAvailable + "bytes");
							eventLog.recordEvent(2,
									context.getString(R.string.message_not_enough_free_space_to_download_new_file));
							throw new Exception("No enough free space to save new file");
						}

						File remoteFileTemp = null;


						File targetFile = new File(config.toLocalPath(remoteFile.getFullPath()));
						progress.statusMessage = context.getString(
								R.string.message_downloading_size,
								SyncStatus.formatSize(currentFileSize));
						progress.currentFile = remoteFile.getFullPath();
						progress.publish();

						// A failure to create the folder becomes a SyncException, which the
						// per-file catch records as event 16.
						if (!targetPath.exists() && !co.jalvanor.writer.sync.util.FileUtils.ensureDirectory(targetPath)) {
							throw new SyncException(
									"Failed to create local folder: " + targetPath.getPath());
						} else {
							StorageUtils.prepare();
						}

						String fileName = targetFile.getName();
						// The download goes to a hidden ".#name.tmp" file beside the target, so
						// the existing target stays untouched until the size check passes.
						remoteFileTemp = new File(targetFile.getParentFile(), "." + "#" + fileName + ".tmp");
						// A non-null result means the download succeeded; null only records event
						// 16.
						if (remote.downloadFile(remoteFile.getFullPath(), remoteFileTemp, remoteFile.getSize(), remoteFile.getRevision()) != null) {
							// Metadata is fetched again for the same revision, and its size must
							// match the temp file's actual length.
							CloudEntry metadata = remote.findRemoteItem(remoteFile.getFullPath(), remoteFile.getRevision());
							if (metadata == null) {
								String msg = "Failed to fetch metadata for the file just downloaded " + remoteFile.getFullPath()
										+ " => " + targetFile.getPath();
								throw new SyncException(msg);
							}

							if (!remoteFileTemp.exists()) {
								String msg = "Failed to see the new downloaded file: " + remoteFileTemp.getPath();
								eventLog.recordEvent(16, null, remoteFile.getFullPath(),
										currentFileSize, null);
								throw new SyncException(msg);
							}

							long currentLocalLength = remoteFileTemp.length();
							if (metadata.getSize() != currentLocalLength) {
								String msg = String.format(Locale.US, "The size of downloaded file %s is %d, but it should be %d",
										remoteFileTemp.getPath(), currentLocalLength, metadata.getSize());
								eventLog.recordEvent(16,
										null, remoteFile.getFullPath(), currentFileSize, null);
								throw new SyncException(msg);
							}

							// Identical content keeps the existing target and discards the temp
							// file; otherwise the target is replaced by moving the temp file into
							// place.
							if (FileUtils.contentEquals(targetFile, remoteFileTemp)) {
								FileUtils.delete(remoteFileTemp);
							} else {
								FileUtils.delete(targetFile);
								FileUtils.move(remoteFileTemp, targetFile);
								long lastModified = 0;
								if (lastModified > 0 && !targetFile.setLastModified(0)) {
									Strings.joinWithDash(tag, "Failed to setLastModified for "
											+ targetFile.getPath());
								}

								FileUtils.fileCreated(targetFile);
							}


							// The record is looked up by remote parent and name; it is filled from
							// both sides and saved.
							SyncItem record = this.recordStore.findRemoteItem(remoteFile.getParentFolder(),
									remoteFile.getName());
							if (record == null) {
								record = new SyncItem();
							}
							record.copyFromLocal(targetFile);
							record.copyFromRemote(remoteFile);
							record.syncTime = System.currentTimeMillis();
							this.recordStore.saveItem(record);

							eventLog.recordEvent(15, targetFile.getPath(),
									remoteFile.getFullPath(), currentFileSize, null);


							// The remote delete happens after the record is saved. If it throws
							// SyncException, event 16 is written and pendingCount is not
							// incremented for this file.
							if (deleteAfterDownload) {
								this.remote.deleteItem(remoteFile.getFullPath());
								progress.skippedCount += 1;
								eventLog.recordEvent(19, null,
										remoteFile.getFullPath(), currentFileSize, null);
							}
							// Counts each file downloaded and recorded successfully.
							progress.pendingCount += 1;
						} else {
							Strings.joinWithDash(tag, "Failed to download " + remoteFile.getFullPath());
							eventLog.recordEvent(16, targetFile.getPath(),
									remoteFile.getFullPath(), remoteFile.getSize(), null);
						}
					}

					// Runs for every entry that passed the name check, including oversized and
					// failed downloads, but not when an exception was thrown above.
					removeRenamedDuplicate(remoteFile, localFiles, renameMap);
				} catch (FileNotFoundException e) {
					Strings.joinWithDash(tag, String.format(Locale.US, "Failed to download file %s => %s",
							remoteFile.getFullPath(), localFolder));
					eventLog.recordEvent(16, null, remoteFile.getFullPath(),
							remoteFile.getSize(), null);
				} catch (IOException e) {
					// Example: a message of "404" skips only this file; "401", "500" or a null
					// message rethrows.
					String message = e.getMessage();

					// HTTP 4xx errors other than 401 only skip the current file
					if (message != null && !"401".equals(message)
							&& message.startsWith("4") && message.length() == 3) {
						Strings.joinWithDash(tag, "Http error: " + message);
					} else {
						throw e;
					}
				} catch (SyncException ex) {
					Strings.joinWithDash(tag, String.format(Locale.US, "Failed to download file %s => %s",
							remoteFile.getFullPath(), localFolder));
					eventLog.recordEvent(16, null,
							remoteFile.getFullPath(), remoteFile.getSize(), null);
				}
			}

			progress.publish();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * renameMap maps a relative remote path to another relative path. When the file at the key
	 * path has the same content as the file at the value path, the value-path copy is deleted and
	 * the entry is removed from the map and from localFiles, so that copy is not uploaded later.
	 */
	private void removeRenamedDuplicate(CloudEntry remoteFile, ArrayList<File> localFiles, TreeMap<String, String> renameMap) throws IOException {
		String relativePath = config.relativeToRemoteRoot(remoteFile.getFullPath());
		String sourcePath = renameMap.get(relativePath);
		if (sourcePath != null) {

			File oldFile = new File(config.localRoot + relativePath);
			File localFile = new File(config.localRoot + sourcePath);
			if (FileUtils.contentEquals(oldFile, localFile)) {
				FileUtils.delete(localFile);
				renameMap.remove(relativePath);

				// The loop breaks right after the removal, so iteration never continues over the
				// changed list.
				for (File file : localFiles) {
					if (TextUtils.equals(file.getPath(), localFile.getPath())) {
						localFiles.remove(file);
						break;
					}
				}
			}
		}
	}

	/**
	 * Download progress fields are cleared first. Each file must be readable and no larger than
	 * the same max_download_file_size limit, or event 12 or 13 is written and the file is skipped.
	 */
	public final void uploadFiles(String remoteFolder, ArrayList<File> localFiles) {
		if (!SyncDirection.isUpload(config.kind)) {
			return;
		}

		progress.uploadStartTime = System.currentTimeMillis();
		progress.downloadStartTime = 0;
		progress.downloadTotalBytes = 0;
		progress.downloadedBytes = 0;

		Collections.sort(localFiles, new LocalFileComparator());

		for (File localFile : localFiles) {
			FolderSync.checkInterrupted();

			boolean fileOK = true;

			if (!localFile.canRead()) {
				eventLog.recordEvent(12, localFile.getAbsolutePath(), null, localFile.length(),
						context.getString(R.string.message_file_unreadable));
				fileOK = false;
			} else if (localFile.length() > CloudPrefs.getPreferences().getLong("max_download_file_size",
					1073741824L)) {
				eventLog.recordEvent(13, localFile.getAbsolutePath(), null,
						localFile.length(), null);
				fileOK = false;
			}

			if (fileOK) {
				long currentFileSize = localFile.length();

				progress.statusMessage = context.getString(
						R.string.message_uploading_size,
						SyncStatus.formatSize(currentFileSize));
				progress.progressPercent = 0;
				EventBus.getDefault().post(progress);

				CloudEntry remoteFile = null;
				try {
					remote.uploadFile(remoteFolder, localFile);
				} catch (SyncException ex) {
					// A FileNotFoundException cause means the file vanished after the list was
					// built (event 2); any other failure writes event 3. Both skip the file.
					if (ex.getCause() instanceof FileNotFoundException) {
						Strings.joinWithDash(tag, "User deleted file when sync "
								+ localFile.getPath());
						eventLog.recordEvent(2,
								localFile.getAbsolutePath(), null,
								currentFileSize,
								context.getString(R.string.message_file_does_not_exist_anymore));
					} else {
						Strings.joinWithDash(tag, Strings.format("Failed to upload file %s => %s", localFile.getPath(), remoteFolder));
						eventLog.recordEvent(3, ex.getLocalizedMessage());
					}
					continue;
				}

				String localRelativePath = config.relativeToLocalRoot(localFile.getPath());
				// The remote path is built from config.remoteRoot plus the path relative to the
				// local side.
				String remotePath = config.remoteRoot + localRelativePath;
				// The entry is fetched again by path after the upload; if it cannot be read back,
				// event 12 is written and no record is saved.
				remoteFile = remote.getRemoteItem(remotePath);

				if (remoteFile == null) {
					Strings.joinWithDash(tag, Strings.format("!!Can't fetch metadata for the file we just uploaded %s => %s",
							localFile.getPath(), remotePath));
					eventLog.recordEvent(12,
							localFile.getAbsolutePath(), null, currentFileSize,
							context.getString(R.string.message_rejects_too_large_file));
					continue;
				}

				// The record is matched by local parent and name, then filled from the local file
				// and the uploaded entry.
				SyncItem record = recordStore.findLocalItem(localFile.getParent(), localFile.getName());
				if (record == null) {
					record = new SyncItem();
				}

				record.copyFromLocal(localFile);
				record.copyFromRemote(remoteFile);
				record.syncTime = System.currentTimeMillis();
				recordStore.saveItem(record);

				eventLog.recordEvent(10, localFile.getPath(), remoteFile.getFullPath(), remoteFile.getSize(), null);
				// Each finished upload raises fileCount and sets the percentage to 100.
				progress.fileCount += 1;
				progress.progressPercent = 100;
				progress.publish();
			}
		}
		// -1 is set once the loop has finished.
		progress.progressPercent = -1;
		progress.publish();
	}

	/**
	 * For each key, checks whether a file exists at its mapped path under rootWithSlash; if so,
	 * event 2 is written against the key's file with its length.
	 */
	public final void reportRenameConflicts(TreeMap<String, String> renameMap) {
		for (String sourcePath : renameMap.keySet()) {
			String newPath = renameMap.get(sourcePath);
			File localFile = new File(config.rootWithSlash() + sourcePath);

			File renamedLocalFile = new File(config.rootWithSlash() + newPath);

			if (FileUtils.exists(renamedLocalFile)) {
				eventLog.recordEvent(2,
						localFile.getAbsolutePath(), null, localFile.length(),
						context.getString(R.string.message_change_conflict_rename_local_file));
			}
		}
	}

	// rethrows any throwable without having to declare checked exceptions
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes the cast do nothing at run time, so the original checked exception
		// propagates unchanged; the RuntimeException return type lets callers write "throw
		// sneakyThrow(x)".
		throw (T) thrown;
	}

	/**
	 * Orders uploads. When both files are under 33554432 bytes, or both are the same length, they
	 * sort by path ignoring case; otherwise the smaller goes first. Example: 10 MiB vs 50 MiB puts
	 * the 10 MiB file first, and two 1 MiB files sort by path.
	 */
	private final class LocalFileComparator implements Comparator<File> {
		@Override
		public final int compare(File file1, File file2) {
			long length1 = file1.length();
			long length2 = file2.length();

			if ((length1 < 33554432L && length2 < 33554432L)
					|| (length1 == length2)) {
				return file1.getPath().compareToIgnoreCase(file2.getPath());
			} else {
				return length1 < length2 ? -1 : 1;
			}
		}

	}


	/**
	 * Applies the same ordering to remote entries, using getSize and getFullPath.
	 */
	private final class RemoteFileComparator implements Comparator<CloudEntry> {
		@Override
		public final int compare(CloudEntry file1, CloudEntry file2) {
			long length1 = file1.getSize();
			long length2 = file2.getSize();

			if ((length1 < 33554432L && length2 < 33554432L)
					|| (length1 == length2)) {
				return file1.getFullPath().compareToIgnoreCase(file2.getFullPath());
			} else {
				return length1 < length2 ? -1 : 1;
			}
		}


	}
}
