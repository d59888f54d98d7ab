/*
 * Packs a single file or a whole directory tree into a zip archive, and unpacks archives into a
 * target directory. Both directions copy data through 8 KiB buffers. zip and unzip return false
 * when an exception stops them, and close their streams quietly in finally blocks. unzip rejects
 * entries whose resolved path would fall outside the target directory.
 */
package co.jalvanor.writer.sync.util;

import co.jalvanor.common.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private final static String logTag = ZipUtils.class.getSimpleName();

    public static boolean zip(String source, String destination) {
        BufferedInputStream origin = null;
        File file = new File(source);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
            if (file.isDirectory()) {
                // The top directory gets its own entry ending in "/". Names below it are made
                // relative to its parent directory.
                ZipEntry ze = new ZipEntry(getFileName(file.getAbsolutePath()) + "/");
                out.putNextEntry(ze);
                // len is the prefix length to cut from child paths. For "/sdcard/docs" the parent
                // "/sdcard" gives len 8, so "/sdcard/docs/a.txt" becomes "docs/a.txt". A source
                // with no parent gives len 0.
                addToZip(out, file, file.getParent() == null ? 0 : file.getParent().length() + 1);
            } else {
                byte data[] = new byte[BUFFER_SIZE];
                origin = new BufferedInputStream(new FileInputStream(source), BUFFER_SIZE);
                // A single file is stored under its last path segment only, with no directories.
                ZipEntry entry = new ZipEntry(getFileName(source));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            }
            // Closing writes the central directory; a failure there leaves an unreadable archive.
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(origin);
            IoUtils.closeQuietly(out);
        }
        return false;
    }

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Walks the directory depth first, adding an entry for each file and each subdirectory name
     * ending in "/". Each recursive call passes the same len, so every name stays relative to the
     * top parent.
     */
    private static void addToZip(ZipOutputStream out, File directory, int len) throws IOException {
        FileInputStream fi = null;
        BufferedInputStream origin = null;
        for (File child : directory.listFiles()) {
            if (!child.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                String path = child.getPath();
                String fileName = path.substring(len);
                try {
                    fi = new FileInputStream(path);
                    origin = new BufferedInputStream(fi, BUFFER_SIZE);
                    ZipEntry ze = new ZipEntry(fileName);
                    out.putNextEntry(ze);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    IoUtils.closeQuietly(fi);
                    IoUtils.closeQuietly(origin);
                }
            } else {
                String path = child.getPath();
                String fileName = path.substring(len);
                ZipEntry ze = new ZipEntry(fileName + "/");
                out.putNextEntry(ze);
                addToZip(out, child, len);
            }
        }
    }

    private static boolean isInsideDirectory(String directoryPath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        // Adding a separator before the prefix test stops "/data/outside" from passing as inside
        // "/data/out". The equals case allows the directory itself.
        return filePath.equals(directoryPath)
                || filePath.startsWith(directoryPath.endsWith(File.separator)
                        ? directoryPath : directoryPath + File.separator);
    }

    private static String getFileName(String source) {
        // Splitting "/" gives an empty array, so a path made only of slashes returns an empty
        // name.
        String[] params = source.split("/");
        if (params.length == 0) {
            return "";
        }
        return params[params.length - 1];
    }

    public static boolean unzip(String zipname, String location) {
        boolean success = true;
        ZipInputStream zin = null;
        try {
            // Entry names are joined straight onto location, so it needs a trailing slash. With
            // "/out", the entry "a.txt" gives "/out/a.txt".
            if (!location.endsWith("/")) {
                location = location + "/";
            }
            // create the dest dir if not exist
            File targetDir = new File(location);
            if (!targetDir.isDirectory()) {
                targetDir.mkdirs();
            }
            // Canonical form resolves ".." and symbolic links, so it matches the canonical paths
            // of the entries.
            String targetDirPath = targetDir.getCanonicalPath();
            int size;
            ZipEntry zipEntry;
            byte[] buffer = new byte[BUFFER_SIZE];
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipname), BUFFER_SIZE));
            while ((zipEntry = zin.getNextEntry()) != null) {
                String unZipFileName = location + zipEntry.getName();

                File unzipFile = new File(unZipFileName);
                // With target "/data/out", the entry "../x" resolves to "/data/x" and throws. This
                // ends extraction and makes unzip return false, but files written before it stay
                // on disk.
                if (!isInsideDirectory(targetDirPath, unzipFile)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                }
                // getNextEntry moves past a directory entry's unread data, so only file entries
                // call closeEntry.
                if (zipEntry.isDirectory()) {
                    if (!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                } else {
                    // prepare the file path
                    File parentDir = unzipFile.getParentFile();
                    // Parent directories are created here too, because an archive may list a file
                    // before its directory or leave the directory out.
                    if (parentDir != null && !parentDir.isDirectory()) {
                        parentDir.mkdirs();
                    }

                    // unzip the file
                    BufferedOutputStream fout = null;
                    try {
                        // append is false, so an existing file at the same path is overwritten.
                        fout = new BufferedOutputStream(new FileOutputStream(
                                unzipFile, false), BUFFER_SIZE);

                        while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                        fout.flush();
                        zin.closeEntry();
                    } finally {
                        IoUtils.closeQuietly(fout);
                    }
                }
            } // end of while

        } catch (IOException e) {
            // An IOException on any entry stops the whole extraction.
            success = false;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zin);
        }
        return success;
    }
}
