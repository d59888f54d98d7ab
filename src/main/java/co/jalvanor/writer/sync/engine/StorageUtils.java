/*
 * Static storage helpers. getAvailableBytes returns the free space at a path via StatFs, and
 * getCacheDir returns an app-specific temporary directory on external storage.
 */
package co.jalvanor.writer.sync.engine;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();

    public static void prepare() {
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes(String path) {
        StatFs fsStats = new StatFs(path);
        // Before Jelly Bean MR2 only the int-returning getters exist; both branches multiply in
        // long so large volumes do not overflow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long availableBlocks = fsStats.getAvailableBlocks();
            long blockSize = fsStats.getBlockSize();
            return availableBlocks * blockSize;
        } else {
            long availableBlocks = fsStats.getAvailableBlocksLong();
            long blockSize = fsStats.getBlockSizeLong();
            return availableBlocks * blockSize;
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/tmp and calls mkdirs on every call. The
     * directory is returned even when mkdirs fails, so callers may receive a path that does not
     * exist.
     */
    public static File getCacheDir(Context context) {
        File baseDir = Environment.getExternalStorageDirectory();
        String cacheRelPath = "/Android/data/" + context.getPackageName();
        String cacheDirPath = cacheRelPath + "/tmp";
        File dir = new File(baseDir, cacheDirPath);
        dir.mkdirs();
        return dir;
    }

    /**
     * A private constructor stops instances of this static-only holder.
     */
    private StorageUtils() {
    }
}
