/*
 * Implements the app's remote storage over the Google Drive v3 API, mapping slash-separated paths
 * onto Drive's id-based items for listing, lookup, download, upload, folder creation and trashing.
 * One process-wide instance holds the OAuth2 credential, the lazily built Drive client and a cache
 * of folder entries keyed by lower-cased full path. findEntry resolves a path from that cache or
 * by listing parent folders through queryFiles, which adds every folder it sees to the cache.
 * Downloads fetch 4 MiB ranges and record progress through ResumeStateStore so a later call with
 * the same rev can continue. Uploads open Drive resumable sessions with raw HTTPS requests and
 * save the session URL so an interrupted transfer can resume.
 */
package co.jalvanor.writer.sync.cloud.drive;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import co.jalvanor.common.IoUtils;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.engine.CloudEntry;
import co.jalvanor.writer.sync.engine.ProgressInputStream;
import co.jalvanor.writer.sync.engine.ProgressOutputStream;
import co.jalvanor.writer.sync.engine.RemoteStorage;
import co.jalvanor.writer.sync.engine.ResumeStateStore;
import co.jalvanor.writer.sync.engine.SyncException;
import co.jalvanor.writer.sync.storage.CloudPrefs;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveSyncProvider extends RemoteStorage {
    static final String TAG = DriveSyncProvider.class.getSimpleName();
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DriveSyncProvider instance;
    /**
     * Written by AccountCheckTask's background check and read in its onPostExecute.
     */
    public boolean connected;
    private Context context;
    public GoogleAccountCredential credential;
    /**
     * Receives the result of AccountCheckTask; set by connectAccount.
     */
    public Listener listener;
    /**
     * Built lazily by getDriveService and kept for later calls.
     */
    public Drive drive = null;
    /**
     * Maps lower-cased full paths to entries; getCache replaces it when it is null or has no "/"
     * entry.
     */
    public DriveEntryIndex cache;

    /**
     * The application context is kept, so the singleton never holds the context it was first
     * called with.
     */
    private DriveSyncProvider(Context context) {
        this.context = context.getApplicationContext();
        this.connected = false;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static DriveSyncProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (DriveSyncProvider.class) {
                if (instance == null) {
                    instance = new DriveSyncProvider(context);
                }
            }
        }
        return instance;
    }

    /**
     * Switches the provider to accountName and reports whether a Drive client is available; false
     * only when getDriveService throws. The same credential object is reused, so an already built
     * client keeps working and sends the new account's token.
     */
    public final boolean connectAccount(Listener listener, String accountName) {
        this.listener = listener;
        DriveAccount account = DriveAccount.getInstance(this.context);
        // The cached user details and quota of the previous account are cleared before the new
        // email is recorded.
        account.userEmail = null;
        account.userName = null;
        account.totalQuota = 0L;
        account.unusedQuota = 0L;
        account.userEmail = accountName;
        getCredential().setSelectedAccountName(accountName);
        boolean built = true;
        try {
            this.drive = getDriveService();
        } catch (SyncException e) {
            Strings.joinWithDash(TAG, "clear()");
            built = false;
        }
        return built;
    }

    /**
     * Used on first credential creation and by AccountCheckTask for the success bundle.
     */
    final String getAccountName() {
        return DriveAccount.getInstance(this.context).getLabel();
    }

    /**
     * Created once with the full Drive scope; the selected account is taken from DriveAccount only
     * at creation and later changed by connectAccount.
     */
    final GoogleAccountCredential getCredential() {
        if (this.credential == null) {
            this.credential = GoogleAccountCredential.usingOAuth2(this.context, Collections.singletonList(DriveScopes.DRIVE));
            this.credential.setSelectedAccountName(getAccountName());
        }
        return this.credential;
    }

    /**
     * Returns null when the folder is not among its parent's children; findEntry throws when the
     * parent itself can't be resolved.
     */
    @Override
    public final List<CloudEntry> listFolder(final String path, final boolean foldersOnly) throws SyncException {
        DriveEntry folder = findEntry(path, true);
        if (folder != null) {
            return queryFiles(path, folder.id, foldersOnly);
        }
        return null;
    }

    private DriveEntry getFolder(final String path) {
        return findEntry(path, true);
    }

    private DriveEntry getFile(final String path) {
        return findEntry(path, false);
    }

    /**
     * A cache hit is returned as is, without checking isFolder. On a miss, the parent is resolved
     * first, recursing upward until an ancestor is cached. Then the parent's children are listed
     * and matched case-insensitively, with isFolder choosing folders or non-folders. Returns null
     * when no child matches and throws when the parent can't be resolved.
     */
    @SneakyThrows
    private DriveEntry findEntry(String path, boolean isFolder) {
        // queryFiles caches only folders, so a file lookup normally misses here and lists its
        // parent below.
        DriveEntry entry = getCache().findEntry(path);
        if (entry == null) {
            // For "/Notes/a.txt" the parent is "/Notes"; that folder is looked up first.
            String parent = new File(path).getParent();
            DriveEntry parentEntry = getCache().findEntry(parent);
            if (parentEntry == null) {
                // Recurses upward until an ancestor is cached; "root" is the starting point of the
                // cache.
                parentEntry = getFolder(parent);
            }
            if (parentEntry != null) {
                // With isFolder set only folders are listed, so a folder lookup never pays for the
                // files in the parent.
                ArrayList<CloudEntry> children = queryFiles(parent, parentEntry.id, isFolder);
                String lowerPath = path.toLowerCase();
                for (CloudEntry cloudEntry : children) {
                    if (TextUtils.equals(cloudEntry.getFullPath().toLowerCase(), lowerPath)) {
                        // A file and a folder with the same name don't shadow each other: a file
                        // lookup skips the folder and goes on to the next match.
                        if (!isFolder && !cloudEntry.isFolder()) {
                            return (DriveEntry) cloudEntry;
                        }
                        if (isFolder && cloudEntry.isFolder()) {
                            return (DriveEntry) cloudEntry;
                        }
                    }
                }
            } else {
                // Thrown through @SneakyThrows although the method declares no exception.
                throw new SyncException("Can't find parent of " + parent);
            }
        }
        return entry;
    }

    /**
     * Lists the children of folderId (or all items when it is null) that the user owns and that
     * are not trashed, following nextPageToken until it is empty. Example query: "'me' in owners
     * and 'abc' in parents and trashed = false". With foldersOnly set, only folders are listed and
     * modifiedTime is not requested.
     */
    @SneakyThrows
    private ArrayList<CloudEntry> queryFiles(final String parentPath, final String folderId, final boolean foldersOnly) {
        DriveEntry entry;
        StringBuilder query = new StringBuilder();
        // Limits results to items the user owns, so shared items never appear in listings.
        query.append("'me' in owners and ");
        if (folderId != null) {
            query.append("'").append(folderId).append("' in parents and ");
        }
        query.append("trashed = false");
        String fields = "nextPageToken, files(id, name, size, md5Checksum, mimeType, parents, modifiedTime)";
        // The folder query drops modifiedTime from the requested fields and adds a mimeType filter
        // for Drive folders.
        if (foldersOnly) {
            fields = "nextPageToken, files(id, name, size, md5Checksum, mimeType, parents)";
            query.append(" and mimeType = '" + "application/vnd.google-apps.folder" + "'");
        }
        ArrayList<CloudEntry> entries = new ArrayList<>();
        try {
            String pageToken = null;
            do {
                // pageToken is null on the first pass, which asks for the first page.
                Object result = executeRequest(getDriveService().files().list().setSpaces("drive").setQ(query.toString()).setFields(fields).setPageToken(pageToken));
                // Rebuilt for each page, so duplicates are flagged among items returned in the
                // same page.
                HashMap<String, DriveEntry> entriesByName = new HashMap<>();
                if (result instanceof FileList) {
                    FileList fileList = (FileList) result;
                    for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                        entry = DriveEntry.fromFile(parentPath, file);
                        String fullPath = entry.getFullPath();
                        // Items at or under "/Google Buzz" are left out of results and cache.
                        if (!fullPath.startsWith("/Google Buzz/") && !fullPath.equals("/Google Buzz")) {
                            String name = entry.fileName;
                            if (name != null) {
                                name = name.toLowerCase();
                                DriveEntry sameName = entriesByName.get(name);
                                // Only the first item with a name is marked: for "a.txt" then
                                // "A.TXT", the first entry gets duplicated = true and the second
                                // is added unmarked. findEntry returns the first match, so it
                                // meets the marked entry.
                                if (sameName != null) {
                                    sameName.duplicated = true;
                                } else {
                                    entriesByName.put(name, entry);
                                }
                            }
                            entries.add(entry);
                            // Folders found by any listing are cached, and a later listing
                            // overwrites an earlier entry for the same lower-cased path.
                            if (entry.folder) {
                                this.cache.entries.put(entry.getFullPath().toLowerCase(), entry);
                            }
                        }
                    }
                    pageToken = fileList.getNextPageToken();
                }
            } while (!TextUtils.isEmpty(pageToken));
        } catch (IOException e) {
            throw new SyncException(e);
        }
        return entries;
    }

    /**
     * Starts a fresh index rooted at Drive's "root" alias when none exists or when "/" can't be
     * found, dropping every cached entry.
     */
    private DriveEntryIndex getCache() {
        if (this.cache == null) {
            this.cache = new DriveEntryIndex("root");
        } else if (this.cache.findEntry("/") == null) {
            this.cache = new DriveEntryIndex("root");
        }
        return this.cache;
    }

    private static Object executeRequest(DriveRequest request) {
        return executeWithRetry(request);
    }

    @SneakyThrows
    private static Object executeWithRetry(DriveRequest request) {
        int attempt = 0;
        IOException lastException = null;
        while (attempt < 2) {
            try {
                return request.execute();
            } catch (IOException e) {
                lastException = e;
                Strings.joinWithDash(TAG, "Failed to executeRequest(), attempt: " + attempt);
                attempt++;
            }
        }
        throw lastException;
    }

    /**
     * Builds the client only once an account name is selected. A build failure is logged and
     * swallowed, which leaves drive null and ends in the "No connection" exception.
     */
    private Drive getDriveService() throws SyncException {
        if (this.drive == null && getCredential().getSelectedAccount() != null) {
            try {
                // ServiceInitializer adds the credential's authorization and a connect timeout to
                // each request; the root URL comes from preferences.
                this.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), getCredential()).setHttpRequestInitializer(new ServiceInitializer(this)).setRootUrl(getRootUrl()).setApplicationName("WriterSync").build();
            } catch (Exception e) {
                Strings.joinWithDash(TAG, "");
            }
        }
        if (this.drive != null) {
            return this.drive;
        }
        throw new SyncException("No connection");
    }

    /**
     * The Drive address, Google's unless the "drive_root_url" setting names another.
     */
    private static String getRootUrl() {
        return CloudPrefs.getPreferences().getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Resumes a partial download when the saved state has the same rev; otherwise it starts from
     * byte 0. Every exception, including the SyncExceptions thrown inside, is rewrapped in a new
     * SyncException by the catch at the end.
     */
    @Override
    @SneakyThrows
    public final File downloadFile(String remotePath, File localFile, final long expectedFileSize, final String rev) throws SyncException {
        long offset;
        try {
            // A path with no matching file gives null here, which fails on fileItem.id and ends as
            // a SyncException.
            DriveEntry fileItem = findEntry(remotePath, false);
            com.google.api.services.drive.model.File metadata = (com.google.api.services.drive.model.File) executeRequest(getDriveService().files().get(fileItem.id).setFields("webContentLink,id"));
            // Duplicated names are refused, since the path can't pick one copy.
            if (fileItem.duplicated) {
                throw new SyncException(context.getString(R.string.message_warn_duplicate_download, fileItem.getFullPath()));
            } else if (TextUtils.isEmpty(metadata.getWebContentLink())) {
                localFile.createNewFile();
                return localFile;
            } else {
                final ResumeStateStore resumeStateStore = new ResumeStateStore(context);
                // Matching rev means the bytes already in localFile belong to this revision, so
                // downloading continues from its length.
                if (TextUtils.equals(rev, resumeStateStore.loadDownloadState(localFile, rev).getProperty("rev"))) {
                    offset = localFile.length();
                } else {
                    // A different or missing rev restarts from scratch, discarding any old local
                    // copy.
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                    offset = 0;
                }
                // Each pass downloads one chunk into a ".c" file beside the target and then merges
                // it into localFile.
                while (offset < expectedFileSize) {
                    File cFile = new File(localFile.getPath() + ".c");
                    // Example: expectedFileSize 10485760 and offset 8388608 leave 2097152 bytes,
                    // less than 4194304, so the range is "bytes=8388608-10485759"; the end is
                    // inclusive, hence the minus 1.
                    long fileSize = expectedFileSize - offset;
                    long CHUNKSIZE = 4 * 1024 * 1024L;
                    long chunkLength = CHUNKSIZE;
                    if (fileSize < CHUNKSIZE) {
                        chunkLength = fileSize;
                    }
                    String range = "bytes=" + offset + "-" + (chunkLength + offset - 1);
                    InputStream input = ((Drive.Files.Get) getDriveService().files().get(metadata.getId()).setRequestHeaders(new HttpHeaders().setRange(range))).executeMediaAsInputStream();
                    // The stream is given the current offset and total size so its progress covers
                    // the whole file, not just this chunk.
                    ProgressOutputStream fileOutputStream = new ProgressOutputStream(new FileOutputStream(cFile), offset, expectedFileSize);
                    try {
                        IoUtils.copy(input, fileOutputStream);
                        fileOutputStream.flush();
                    } catch (Throwable th) {
                        Strings.joinWithDash(TAG, "Failed to download file content");
                        // The failure is rethrown after the finally block closes both streams; the
                        // state saved after the previous chunk stays for a later resume.
                        throw th;
                    } finally {
                        IoUtils.closeQuietly(input);
                        IoUtils.closeQuietly(fileOutputStream);
                    }
                    // The first chunk is renamed into place and later chunks are appended. offset
                    // advances by the bytes actually appended.
                    if (offset != 0) {
                        offset += ResumeStateStore.appendFile(localFile, cFile);
                        cFile.delete();
                    } else if (cFile.renameTo(localFile)) {
                        offset = localFile.length();
                    } else {
                        // The state is removed before throwing, so the next attempt can't resume
                        // onto a file that was never put in place.
                        File stateFile = resumeStateStore.getDownloadStateFile(localFile);
                        if (stateFile.exists()) {
                            stateFile.delete();
                        }
                        throw new SyncException("Can't rename " + cFile.getPath() + " to " + localFile.getPath());
                    }
                    // State is saved after every chunk with rev, total_size, down_bytes and
                    // last_mod, which a later call reads to decide whether to resume.
                    File stateFile = resumeStateStore.getDownloadStateFile(localFile);
                    Properties properties = new Properties();
                    properties.put("rev", rev);
                    properties.put("total_size", String.valueOf(expectedFileSize));
                    properties.put("down_bytes", String.valueOf(localFile.length()));
                    properties.put("last_mod", String.valueOf(localFile.lastModified()));
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(stateFile);
                        properties.store(fos, "Download state of " + localFile.getPath());
                    } catch (IOException e) {
                        // A failed save is only logged; the download goes on, and a later
                        // interruption restarts from byte 0.
                        Strings.joinWithDash(ResumeStateStore.TAG, "Failed to save download state of " + localFile.getPath());
                    } finally {
                        IoUtils.closeQuietly(fos);
                    }
                }
                // With a size of 0 the loop never runs, so the empty file is created here.
                if (expectedFileSize == 0) {
                    localFile.createNewFile();
                }
                // A finished download removes its state so it is never resumed again.
                File stateFile = resumeStateStore.getDownloadStateFile(localFile);
                if (stateFile.exists()) {
                    stateFile.delete();
                }
                return localFile;
            }
        } catch (Exception e) {
            Strings.joinWithDash(TAG, "");
            throw new SyncException(e);
        }
    }

    /**
     * remotePath names the target folder and the file keeps localFile's name. A new file gets a
     * new resumable session, while an existing one gets an update session. Every exception is
     * rewrapped as a SyncException.
     */
    @Override
    public final void uploadFile(String remotePath, File localFile) throws SyncException {
        // getOrCreateFolder is reached only when the parent resolves but holds no such folder; an
        // unresolvable parent throws from findEntry first.
        DriveEntry folderEntry = findEntry(remotePath, true);
        if (folderEntry == null) {
            folderEntry = getOrCreateFolder(remotePath);
        }
        ResumeStateStore resumeStateStore = new ResumeStateStore(context);
        // The saved state is read into properties before the state file is deleted just below, so
        // its values stay usable.
        Properties properties = resumeStateStore.loadUploadState(localFile);
        String uploadUrl = properties.getProperty("uploadUrl");
        File stateFile = resumeStateStore.getUploadStateFile(localFile);
        if (stateFile.exists()) {
            stateFile.delete();
        }
        try {
            // The file's remote path is the folder path joined with the local file name.
            DriveEntry fileEntry = getFile(new File(remotePath, localFile.getName()).getPath());
            if (fileEntry == null) {
                long offset = 0;
                // Resume is tried only when the saved session was opened for this same folder.
                if (uploadUrl != null && TextUtils.equals(folderEntry.id, properties.getProperty("folderId"))) {
                    offset = getUploadOffset(uploadUrl);
                    // An offset of 0 or less, including the -1 of a failed query, discards the
                    // saved session.
                    if (offset <= 0) {
                        offset = 0;
                        uploadUrl = null;
                    }
                }
                if (uploadUrl == null) {
                    // Start a resumable upload session for a new file in the folder
                    String fileId = folderEntry.id;
                    String fileSize = String.valueOf(localFile.length());
                    String mimeType = getMimeType(localFile);
                    // The POST sends only JSON metadata; the session URI returned in the Location
                    // header is where resumeUpload sends the bytes.
                    HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(getRootUrl() + "upload/drive/v3/files?uploadType=resumable").openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Authorization", "Bearer " + getCredential().getToken());
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("X-Upload-Content-Type", mimeType);
                    urlConnection.setRequestProperty("X-Upload-Content-Length", fileSize);
                    urlConnection.setDoOutput(true);
                    JSONObject metadata = new JSONObject();
                    metadata.put("name", localFile.getName());
                    // The remote modifiedTime is set from the local file's time, in RFC 3339 form.
                    metadata.put("modifiedTime", new DateTime(localFile.lastModified()).toStringRfc3339());
                    metadata.put("parents", new JSONArray(Collections.singleton(fileId)));
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(metadata.toString().getBytes());
                    wr.flush();
                    wr.close();
                    // Reading the response code makes the request actually go out before Location
                    // is read.
                    urlConnection.getResponseCode();
                    uploadUrl = urlConnection.getHeaderField("Location");
                }
                // Saved before any bytes are sent, so a transfer interrupted in resumeUpload can
                // reuse the session if the folder id still matches.
                resumeStateStore.saveUploadState(localFile, uploadUrl, folderEntry.id, null);
                com.google.api.services.drive.model.File uploadedFile = resumeUpload(uploadUrl, localFile, offset);
                if (stateFile.exists()) {
                    stateFile.delete();
                }
                // The uploaded file is fetched again by id, and its modifiedTime is sent once more
                // in a separate update.
                uploadedFile = (com.google.api.services.drive.model.File) executeRequest(getDriveService().files().get(uploadedFile.getId()));
                uploadedFile.setModifiedTime(new DateTime(localFile.lastModified()));
                com.google.api.services.drive.model.File update = new com.google.api.services.drive.model.File();
                update.setModifiedTime(new DateTime(localFile.lastModified()));
                Drive.Files.Update updateRequest = getDriveService().files().update(uploadedFile.getId(), update);
                // Asks Drive to keep this revision permanently rather than letting it be pruned.
                updateRequest.setKeepRevisionForever(true);
                executeRequest(updateRequest);
                return;
            } else if (fileEntry.duplicated) {
                // An existing name that is duplicated is refused, since the path can't pick which
                // copy to overwrite.
                throw new SyncException(context.getString(R.string.message_warn_duplicate_upload, fileEntry.getFullPath()));
            } else {
                long offset = 0;
                // For an existing file, resume requires the saved session to have been opened for
                // this file id.
                if (uploadUrl != null && TextUtils.equals(fileEntry.id, properties.getProperty("fileId"))) {
                    long savedOffset = getUploadOffset(uploadUrl);
                    if (savedOffset > 0) {
                        offset = savedOffset;
                    } else {
                        uploadUrl = null;
                    }
                }
                if (uploadUrl == null) {
                    String fileId = fileEntry.id;
                    ResumeStateStore fileStateStore = new ResumeStateStore(context);
                    Properties savedProperties = fileStateStore.loadUploadState(localFile);
                    // The second test assigns uploadUrl from the saved state, so a saved URL that
                    // passes all three tests is kept. offset stays 0 on that path.
                    if (!TextUtils.equals(fileId, savedProperties.getProperty("fileId"))
                            || (uploadUrl = savedProperties.getProperty("uploadUrl")) == null
                            || getUploadOffset(uploadUrl) <= 0) {
                        // Start a resumable update session for the existing file
                        File savedStateFile = fileStateStore.getUploadStateFile(localFile);
                        if (savedStateFile.exists()) {
                            savedStateFile.delete();
                        }
                        String fileSize = String.valueOf(localFile.length());
                        String mimeType = getMimeType(localFile);
                        // PUT overridden to PATCH opens an update session for the existing file
                        // id; setModifiedTime=true applies the modifiedTime in the body.
                        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(getRootUrl() + "upload/drive/v3/files/" + fileId + "?uploadType=resumable&setModifiedTime=true").openConnection();
                        urlConnection.setRequestMethod("PUT");
                        urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                        urlConnection.setRequestProperty("Authorization", "Bearer " + getCredential().getToken());
                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        urlConnection.setRequestProperty("X-Upload-Content-Type", mimeType);
                        urlConnection.setRequestProperty("X-Upload-Content-Length", fileSize);
                        urlConnection.setDoOutput(true);
                        JSONObject metadata = new JSONObject();
                        metadata.put("modifiedTime", new DateTime(localFile.lastModified()).toStringRfc3339());
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.write(metadata.toString().getBytes());
                        wr.flush();
                        wr.close();
                        urlConnection.getResponseCode();
                        uploadUrl = urlConnection.getHeaderField("Location");
                        if (uploadUrl != null) {
                            fileStateStore.saveUploadState(localFile, uploadUrl, fileId, null);
                        }
                    }
                }
                // Saved before sending, with fileId rather than folderId, which is what the resume
                // test above compares.
                resumeStateStore.saveUploadState(localFile, uploadUrl, null, fileEntry.id);
                resumeUpload(uploadUrl, localFile, offset);
                // A completed upload removes its state so it is not resumed later.
                if (stateFile.exists()) {
                    stateFile.delete();
                    return;
                }
                return;
            }
        } catch (Exception e) {
            Strings.joinWithDash(TAG, "uploadFile()");
            throw new SyncException(e);
        }
    }

    /**
     * Sends the bytes of file from offset to session URI uploadUrl and parses the Drive File from
     * the response. Content-Length is the remaining bytes, e.g. 600 for length 1000 and offset 400.
     * Content-Range is only sent when resuming.
     */
    private com.google.api.services.drive.model.File resumeUpload(final String uploadUrl, final File file, final long offset) throws SyncException, IOException {
        // The stream skips to offset and the progress stream counts from offset against the full
        // length.
        String mimeType = getMimeType(file);
        long length = file.length();
        FileInputStream fileInputStream = new FileInputStream(file);
        fileInputStream.skip(offset);
        HttpRequest request = getDriveService().getRequestFactory().buildPutRequest(new GenericUrl(uploadUrl), new PartialStreamContent(length, offset, mimeType, new ProgressInputStream(fileInputStream, offset, length)));
        // Lets parseAs turn the JSON response into a Drive File with the client's own parser.
        request.setParser(getDriveService().getObjectParser());
        request.getHeaders().setContentLength(file.length() - offset);
        // Example: length 1000 and offset 400 send "bytes 400-999/1000".
        if (offset > 0) {
            request.getHeaders().setContentRange("bytes " + offset + "-" + (length - 1) + "/" + length);
        }
        return request.execute().parseAs(com.google.api.services.drive.model.File.class);
    }

    /**
     * May return null when the path has no extension or the extension maps to no MIME type.
     */
    private static String getMimeType(File file) {
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        return fileExtensionFromUrl != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl) : null;
    }

    /**
     * Queries a resumable session with an empty PUT. Returns the offset of the next byte to send,
     * one past the end value of the Range header ("bytes=0-499" gives 500), 0 when the header is
     * absent, and -1 on any failure. Callers treat values of 0 or less as nothing to resume.
     */
    private long getUploadOffset(String uploadUrl) {
        String rangeTo = "-1";
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", "Bearer " + getCredential().getToken());
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("Content-Range", "bytes */*");
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.flush();
            outputStream.close();
            String rangeHeader = connection.getHeaderField("Range");
            if (!TextUtils.isEmpty(rangeHeader)){
                // "bytes=0-499" splits into "bytes=0" and "499", so rangeTo is "499" and the
                // result is 500.
                String[] rangeArr = rangeHeader.split("-");
                rangeTo = rangeArr[1];
            }
            // For an error status, getInputStream throws, which lands in the catch and returns -1.
            connection.getInputStream().close();
        } catch (Exception e) {
            Strings.joinWithDash(TAG, "Failed to check upload url status " + uploadUrl);
            return -1L;
        }
        // With no Range header, rangeTo stays "-1", giving 0.
        return Long.parseLong(rangeTo) + 1;
    }

    /**
     * Returns null when the file is missing or when nextRev is given and differs,
     * case-insensitively, from the entry's revision.
     */
    @Override
    public final CloudEntry findRemoteItem(String remotePath, String nextRev) {
        DriveEntry entry = findEntry(remotePath, false);
        if (entry != null) {
            if (nextRev != null) {
                if (!nextRev.equalsIgnoreCase(entry.revision)) {
                    return null;
                }
            }
        }
        return entry;
    }

    @Override
    public final void createFolder(String remotePath) throws SyncException {
        getOrCreateFolder(remotePath);
    }

    /**
     * Creates remotePath under its parent folder and returns the new entry. The new folder is not
     * cached; a later listing of its parent adds it.
     */
    @SneakyThrows
    public final DriveEntry getOrCreateFolder(String remotePath) throws SyncException {
        DriveEntry folder = findEntry(remotePath, true);
        if (folder == null) {
            File path = new File(remotePath);
            String parent = path.getParent();
            // A path with no parent is the root, which can't be created, so an error naming the
            // cloud is raised.
            if (parent == null) {
                throw new SyncException(context.getString(R.string.err_create_new_folder, context.getString(R.string.cloud_name)));
            }
            DriveEntry parentFolder = getFolder(parent);
            // When the parent is not found, it is created first by this same method.
            if (parentFolder == null) {
                parentFolder = getOrCreateFolder(parent);
            }
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setMimeType("application/vnd.google-apps.folder");
            file.setName(path.getName());
            file.setParents(Collections.singletonList(parentFolder.id));
            try {
                folder = DriveEntry.fromFile(parentFolder.getFullPath(), (com.google.api.services.drive.model.File) executeRequest(getDriveService().files().create(file)));
                return folder;
            } catch (IOException e) {
                throw new SyncException(e);
            }
        }
        return folder;
    }

    /**
     * Moves the item to the Drive trash rather than deleting it for good, then drops it and
     * everything cached under its path. A missing path does nothing, and duplicated names are
     * refused.
     */
    @Override
    public final void deleteItem(String remotePath) throws SyncException {
        DriveEntry entry = findEntry(remotePath, false);
        if (entry != null) {
            if (entry.duplicated) {
                throw new SyncException(context.getString(R.string.message_warn_duplicate_delete, entry.getFullPath()));
            }
            try {
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setTrashed(true);
                executeRequest(getDriveService().files().update(entry.id, file));
                DriveEntryIndex cache = getCache();
                String lowerPath = entry.getFullPath().toLowerCase();
                cache.entries.remove(lowerPath);
                String prefix;
                // Example: "/notes" gives prefix "/notes/", which removes "/notes/drafts" but not
                // "/notesold".
                if (lowerPath.endsWith("/")) {
                    prefix = lowerPath;
                } else {
                    prefix = lowerPath + "/";
                }
                for (String key : cache.entries.keySet()) {
                    if (key.startsWith(prefix)) {
                        cache.entries.remove(key);
                    }
                }
            } catch (IOException e) {
                throw new SyncException(e);
            }
        }
    }

    /**
     * Same file lookup as findEntry: null when the parent lists no match, exception when the
     * parent can't be resolved.
     */
    @Override
    public final CloudEntry getRemoteItem(String remotePath) {
        return findEntry(remotePath, false);
    }

    /**
     * Called from AccountCheckTask.onPostExecute, on the main thread.
     */
    public interface Listener {
        void onFailure(Exception exception);

        void onSuccess(Bundle bundle);
    }
}
