/*
 * A java.io.FileFilter that rejects any file whose name begins with a dot and accepts every other
 * file, folders included.
 */
package co.jalvanor.writer.sync.engine;

import java.io.File;
import java.io.FileFilter;

public class NonHiddenFileFilter implements FileFilter {
    private static final String TAG = NonHiddenFileFilter.class.getSimpleName();
    @Override
    public boolean accept(File file) {
        return !file.getName().startsWith(".");
    }
}
