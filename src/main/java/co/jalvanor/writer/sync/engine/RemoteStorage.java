/*
 * Declares what a cloud backend must provide: listing, lookup, delete, folder creation, download
 * and upload. It also supplies a shared MD5 helper, computeMd5, which streams a file through an
 * MD5 digest and returns it as 32 lowercase hex characters. It returns null instead when the MD5
 * algorithm is unavailable or the file cannot be opened.
 */
package co.jalvanor.writer.sync.engine;

import co.jalvanor.common.IoUtils;
import co.jalvanor.writer.sync.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class RemoteStorage {
    public static final String TAG = RemoteStorage.class.getSimpleName();

    public abstract List<CloudEntry> listFolder(String remoteParentFolder, boolean foldersOnly) throws SyncException;
    public abstract CloudEntry findRemoteItem(String remoteFilePath, String revision);
    public abstract CloudEntry getRemoteItem(String remoteFilePath);
    public abstract void deleteItem(String remoteFilePath) throws SyncException;
    public abstract void createFolder(String remoteFilePath) throws SyncException;
    public abstract File downloadFile(String remoteFilePath, File localFile, long serverFileSize, String revision) throws SyncException;
    public abstract void uploadFile(String parentFolder, File localFile) throws SyncException;

    /**
     * A read failure partway through is rethrown unchecked, unlike the null returned for open
     * failures; once the stream is open, it is closed on every path.
     */
    public static String computeMd5(File file) {
        InputStream inputStream = null;
        String result = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Strings.joinWithDash(TAG, "Exception while getting digest");
            return result;
        }
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            Strings.joinWithDash(TAG, "Exception while getting FileInputStream");
            return result;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads in 8 KB chunks until read returns -1 at end of file, so memory use does not
            // grow with file size.
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest read as an unsigned number, so a first byte of 0x80 or
            // more does not produce a minus sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            // pad with leading zeros to always get 32 hex digits
            result = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return result;
    }
}
