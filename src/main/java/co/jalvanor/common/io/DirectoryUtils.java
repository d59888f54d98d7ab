package co.jalvanor.common.io;

import java.io.File;

/**
 * Folder helpers.
 */
public final class DirectoryUtils {

    private DirectoryUtils() {
    }

    /**
     * Deletes the folder's content, then the folder; returns whether the folder is gone.
     */
    public static boolean deleteRecursively(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
        return directory.delete();
    }
}
