/*
 * Keeps resume records as Java properties files under the external cache directory, mirroring each
 * local file's parent path below a resumestates folder with a .dnst suffix for downloads or .upst
 * for uploads. Upload records hold the id under uploadUrl, optional folder and file ids, and the
 * file's size and modification time at save time. Loading drops the record when the file has
 * changed since then. Download records are kept only while the stored byte count equals the local
 * file length and the revision matches. appendFile copies one file onto the end of another.
 */
package co.jalvanor.writer.sync.engine;

import android.content.Context;
import android.text.TextUtils;

import co.jalvanor.common.IoUtils;
import co.jalvanor.writer.sync.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ResumeStateStore {

    public static final String TAG = ResumeStateStore.class.getSimpleName();
    private Context context;

    /**
     * Creates the mirrored parent directory as a side effect, so merely asking for the path leaves
     * a folder behind. Example: /sdcard/Notes/a.txt maps to
     * <cache>/resumestates/sdcard/Notes/a.txt.dnst.
     */
    public final File getDownloadStateFile(File localPath) {
        File parentDir = new File(getResumeStatesDir(context).getPath(), localPath.getParent());
        parentDir.mkdirs();
        return new File(parentDir, localPath.getName() + ".dnst");
    }

    public final File getUploadStateFile(File localPath) {
        // Joins by plain string concatenation, which gives the same layout as the download variant
        // because getParent() of an absolute path starts with a slash.
        File parentDir = new File(getResumeStatesDir(context).getPath() + localPath.getParent());
        parentDir.mkdirs();
        return new File(parentDir, localPath.getName() + ".upst");
    }

    public final void saveUploadState(File localPath, String fileUploadId, String remoteFolderId, String remoteFileId) {
        File resumeStateFile = getUploadStateFile(localPath);
        Properties prop = new Properties();
        prop.put("uploadUrl", fileUploadId);
        if (remoteFolderId != null) {
            prop.put("folderId", remoteFolderId);
        }
        if (remoteFileId != null) {
            prop.put("fileId", remoteFileId);
        }
        // Size and modification time are captured at save time; loadUploadState compares against
        // them to detect edits made since.
        prop.put("file_size", String.valueOf(localPath.length()));
        prop.put("last_mod", String.valueOf(localPath.lastModified()));

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(resumeStateFile);
            // Write failures are not passed to the caller, so a save can fail without the caller
            // knowing.
            prop.store(outputStream, "Upload state of " + localPath.getPath());
        } catch (IOException e) {
            Strings.joinWithDash(TAG, "Failed to save upload state of " + localPath.getPath());
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    public final Properties loadUploadState(File localFile) {
        Properties result = new Properties();
        File resumeStateFile = getUploadStateFile(localFile);
        if (resumeStateFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(resumeStateFile);
                result.load(inputStream);
                // A missing local file compares as -1, which never equals a stored length, so its
                // record is cleared.
                String fileSize = String.valueOf(localFile.exists() ? localFile.length() : -1L);
                if (!TextUtils.equals(fileSize, result.getProperty("file_size"))) {
                    result.clear();
                    resumeStateFile.delete();
                }
                String lastModStr = result.getProperty("last_mod");
                long lastMod = lastModStr == null ? -1L : Long.valueOf(lastModStr);
                // Only the remainder modulo 15 minutes counts, so whole multiples of 15 minutes
                // pass as unchanged. Example: a difference of 3,600,500 ms leaves 500 ms and keeps
                // the record, while 60,000 ms falls inside the window and clears it.
                long lastModSkew = Math.abs(localFile.lastModified() - lastMod) % (15 * 60 * 1000); // 15 mins
                // Remainders under 20 s or above 14 min 58 s count as the same timestamp; anything
                // between counts as an edit.
                if (localFile.exists() && lastModSkew >= 20 * 1000 && lastModSkew <= 15 * 60 * 1000 -  2 * 1000) {
                    result.clear();
                    resumeStateFile.delete();
                }
            } catch (IOException ex) {
                Strings.joinWithDash(TAG, "Failed to load upload status file for : " + localFile.getAbsolutePath());
                result.clear();
                // A record that cannot be read is deleted so later loads start from nothing.
                resumeStateFile.delete();
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    public final Properties loadDownloadState(File localFile, String revision) {
        Properties result = new Properties();
        File file = getDownloadStateFile(localFile);
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                result.load(inputStream);
                String fileSize = String.valueOf(localFile.exists() ? localFile.length() : -1L);
                // Both the stored down_bytes and rev must match; TextUtils.equals treats two nulls
                // as equal, so a null revision matches only a record without rev.
                if (!TextUtils.equals(fileSize, result.getProperty("down_bytes")) || !TextUtils.equals(revision, result.getProperty("rev"))) {
                    result.clear();
                    file.delete();
                }
            } catch (IOException ex) {
                Strings.joinWithDash(TAG, "Failed to load download status file for : " + localFile.getAbsolutePath());
                // On a read error the result is emptied, but the record file stays on disk.
                result.clear();
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    private static File getResumeStatesDir(Context context) {
        return new File(StorageUtils.getCacheDir(context) + "/resumestates");
    }

    /**
     * Append the content of the file '{@code inputFile}' to '{@code outputFile}'
     *
     * @param outputFile the file will be appended
     * @param inputFile  the input file
     * @return the bytes read
     * @throws java.io.IOException
     */
    public static long appendFile(File outputFile, File inputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        long totalBytes = 0;
        try {
            inputStream = new FileInputStream(inputFile);
            outputStream = new FileOutputStream(outputFile, true); // true for append
            byte[] buffer = new byte[4096];
            int byteCount = 0;
            // Copies until read returns -1; any I/O error reaches the caller after both streams
            // are closed, and the output may already hold part of the input.
            while ((byteCount = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, byteCount);
                totalBytes += byteCount;
            }
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
        return totalBytes;
    }

    public ResumeStateStore(Context context) {
        // The application context is kept instead of the caller's, which ties the store's lifetime
        // to the application.
        this.context = context.getApplicationContext();
    }
}
