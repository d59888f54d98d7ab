/*
 * Zips the writer directory into a timestamped archive in the external storage root, lists those
 * archives newest first, and unzips a chosen one into that root. Each public method first checks
 * that external storage is mounted and returns null or false when it isn't. A missing folder or a
 * failed zip also gives null. The backup folder path is looked up once and cached in a static
 * field shared by all calls. Listing relies on BackupFileFilter's pattern, so the timestamp format
 * in createBackup and that filter must change together.
 */
package co.jalvanor.writer.sync.storage;

import android.os.Environment;

import co.jalvanor.common.io.FileUtils;
import co.jalvanor.writer.sync.EasyApp;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.util.ZipUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Creates, lists and restores backups.
 * Backup files are saved to the external storage directory as writer_yyyyMMddHHmm.zip.
 */
public class BackupManager {

    private static BackupManager instance;

    private static String backupDir;

    private static final String tag = BackupManager.class.getSimpleName();

    private BackupManager() {
    }

    /**
     * Double-checked lazy singleton; every operation here is static, so the instance carries no
     * state.
     */
    public static BackupManager getInstance() {
        if (instance == null) {
            synchronized (BackupManager.class) {
                if (instance == null) {
                    instance = new BackupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lists backups, from latest to oldest.
     */
    public static ArrayList<String> listBackups() {
        // Returns null rather than an empty list when storage is unmounted or the folder is
        // missing, so callers must handle null as well as empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Strings.joinWithDash(tag, "SD card not mounted.");
            return null;
        }

        File backupDir = new File(getBackupDir());
        if (!backupDir.exists()) {
            return null;
        }

        ArrayList<String> backupList = new ArrayList<String>();
        File[] backups = backupDir.listFiles(new BackupFileFilter());
        // listFiles gives null when the folder can't be read, which lists no backups.
        if (backups != null) {
            for (File backup : backups) {
                backupList.add(backup.getName());
            }
        }
        // Reverse string order is newest first because the fixed-width yyyyMMddHHmm stamp compares
        // digit by digit from year down to minute.
        Collections.sort(backupList, new ReverseOrderComparator());
        return backupList;
    }

    public static String createBackup() {

        //Check available.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Strings.joinWithDash(tag, "SD card not mounted.");
            return null;
        }

        String writerDirectory = EasyApp.getWriterDirectory();
        File writerDir = new File(writerDirectory);
        if (!FileUtils.exists(writerDir)) {
            Strings.joinWithDash(tag, "Folder not exist.");
            return null;
        }

        // Locale.US keeps ASCII digits so the name matches BackupFileFilter's \d pattern; minute
        // precision means two backups in the same minute target the same path.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String backupName = String.format("writer_%s.zip", simpleDateFormat.format(new Date()));

        // ZipUtils.zip reports success as a boolean; on false no name is returned, so callers see
        // null here just as for unmounted storage.
        if (!ZipUtils.zip(writerDirectory, getBackupDir() + "/" + backupName)) {
            return null;
        }
        return backupName;
    }

    public static boolean restoreBackup(String backupName) {

        //check available
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Strings.joinWithDash(tag, "SD card not mounted.");
            return false;
        }

        // backupName is expected to be a bare file name, such as one from listBackups, and is
        // joined to the backup folder with "/".
        String tempDestDir = getBackupDir();
        String sourceFile = getBackupDir() + "/" + backupName;

        return ZipUtils.unzip(sourceFile, tempDestDir);
    }

    private static String getBackupDir() {
        // Cached on first use; later calls keep this path even if the storage location changes
        // while the class stays loaded.
        if (backupDir == null) {
            backupDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return backupDir;
    }
}
