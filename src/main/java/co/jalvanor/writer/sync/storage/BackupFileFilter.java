/*
 * Accepts only names made of writer_, exactly twelve digits and .zip, which is the shape
 * BackupManager.createBackup produces.
 */
package co.jalvanor.writer.sync.storage;

import java.io.File;
import java.io.FileFilter;

final class BackupFileFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        return file.getName().matches("^writer_\\d{12}\\.zip");
    }
}
