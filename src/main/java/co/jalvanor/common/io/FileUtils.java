package co.jalvanor.common.io;

import android.media.MediaScannerConnection;

import co.jalvanor.common.IoUtils;
import co.jalvanor.writer.sync.EasyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the sync engine and the backups.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Renames source to target; a failed rename is reported as an IOException.
     */
    public static void move(File source, File target) throws IOException {
        if (!source.renameTo(target)) {
            throw new IOException("Failed to move " + source.getPath() + " to " + target.getPath());
        }
    }

    /**
     * Returns true only when the file was there and is now gone.
     */
    public static boolean delete(File file) {
        return file.delete();
    }

    /**
     * Two missing files are equal; a missing file never equals an existing one.
     */
    public static boolean contentEquals(File file1, File file2) throws IOException {
        if (file1.exists() != file2.exists()) {
            return false;
        }
        if (!file1.exists()) {
            return true;
        }
        if (file1.length() != file2.length()) {
            return false;
        }
        InputStream input1 = new FileInputStream(file1);
        InputStream input2 = null;
        try {
            input2 = new FileInputStream(file2);
            return IoUtils.contentEquals(input1, input2);
        } finally {
            IoUtils.closeQuietly(input1);
            IoUtils.closeQuietly(input2);
        }
    }

    /**
     * Tells the media scanner about a new or changed file, so it shows up to other apps and over
     * USB.
     */
    public static void fileCreated(File file) {
        MediaScannerConnection.scanFile(EasyApp.getAppContext(), new String[]{file.getPath()}, null, null);
    }

    public static FileOutputStream openOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
