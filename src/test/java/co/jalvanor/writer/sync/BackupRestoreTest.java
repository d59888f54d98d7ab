/*
 * Tests the backup and restore menu items of MainActivity against a temporary external storage
 * folder. A backup zips the Writer folder into a file named writer_ plus a yyyyMMddHHmm stamp at
 * the storage root. Restore lists only files named that way, newest first, and extracts the chosen
 * one, or the newest if none is chosen, back into the Writer folder. Both actions finish in the
 * background and report by toast, so press waits for a toast before the tests assert. twoBackups
 * builds its archives directly with ZipUtils, so the restore tests don't depend on the backup
 * path.
 */
package co.jalvanor.writer.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import co.jalvanor.writer.sync.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackupRestoreTest extends AppTestBase {

    /**
     * Both names follow the backup pattern, and OLDER has the smaller stamp, so the restore list
     * shows NEWER first.
     */
    private static final String OLDER = "writer_202401011200.zip";
    private static final String NEWER = "writer_202402011200.zip";

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until any toast has appeared, since backup and restore report their outcome only by
     * toast.
     */
    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Uses the same minute-resolution format as the backup file names.
     */
    private static String stamp(long time) {
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(time));
    }

    // ---- Backup ----

    @Test
    public void backupZipsWriterFolder() throws Exception {
        writerFile("notes.txt", "my notes");
        writerFile("drafts/chapter1.txt", "It was a dark night.");
        MainActivity activity = launch();

        // before and after bracket the backup. If the clock moves to the next minute while it
        // runs, the name carries either stamp, so the test accepts both.
        long before = System.currentTimeMillis();
        shadowOf(activity).clickMenuItem(R.id.menu_backup);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back up all your Writer documents to a file on this device?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        long after = System.currentTimeMillis();

        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.matches("Backup saved to writer_\\d{12}\\.zip"));
        String name = toast.substring("Backup saved to ".length());
        assertTrue(name, name.equals("writer_" + stamp(before) + ".zip") || name.equals("writer_" + stamp(after) + ".zip"));
        // The log must hold the entry "backup {type=backup}" after a successful backup.
        assertTrue(com.b.a.b_2.log.contains("backup {type=backup}"));

        // Directory entries map to an empty string, and file entries map to their UTF-8 text.
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(new File(storage, name))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), entry.isDirectory() ? "" : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Entry names start with Writer/, so the archive holds the folder itself and not just its
        // contents.
        assertEquals("my notes", entries.get("Writer/notes.txt"));
        assertEquals("It was a dark night.", entries.get("Writer/drafts/chapter1.txt"));
    }

    @Test
    public void backupWithoutWriterFolderFails() throws Exception {
        // No file was written, so the Writer folder does not exist.
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_backup);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Backup failed.", ShadowToast.getTextOfLatestToast().toString());
        // A failed backup leaves nothing in storage, not even a partial zip.
        assertEquals(0, storage.list().length);
    }

    // ---- Restore ----

    /** Two backups: the older one holds "first draft", the newer one "second draft". */
    private File twoBackups() throws Exception {
        File notes = writerFile("notes.txt", "first draft");
        // The first archive holds "first draft". Then the file is rewritten so the second archive
        // holds "second draft".
        assertTrue(ZipUtils.zip(EasyApp.getWriterDirectory(), new File(storage, OLDER).getPath()));
        writerFile("notes.txt", "second draft");
        assertTrue(ZipUtils.zip(EasyApp.getWriterDirectory(), new File(storage, NEWER).getPath()));
        // The file is deleted so that a restore has to bring it back, and reading it shows which
        // archive was used.
        assertTrue(notes.delete());
        return notes;
    }

    private AlertDialog openRestore() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_restore);
        // Idling lets the restore dialog, built after the menu click, appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void restoreChosenBackupBringsBackItsFiles() throws Exception {
        File notes = twoBackups();
        // Files not named like a backup aren't offered.
        new File(storage, "writer_backup.zip").createNewFile();
        new File(storage, "notes.zip").createNewFile();

        AlertDialog dialog = openRestore();
        assertEquals("Restore from", shadowOf(dialog).getTitle().toString());
        // The items are sorted newest first, so index 1 is OLDER.
        assertArrayEquals(new String[]{NEWER, OLDER}, Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray());

        shadowOf(dialog).clickOnItem(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Restored from " + OLDER, ShadowToast.getTextOfLatestToast().toString());
        assertEquals("first draft", read(notes));
        assertTrue(com.b.a.b_2.log.contains("backup {type=restore}"));
    }

    @Test
    public void restoreWithoutChoosingUsesNewest() throws Exception {
        File notes = twoBackups();
        // Pressing OK with no item chosen restores the first entry, which is the newest.
        press(openRestore(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Restored from " + NEWER, ShadowToast.getTextOfLatestToast().toString());
        assertEquals("second draft", read(notes));
    }

    @Test
    public void restoreWithNoBackupsSaysSo() throws Exception {
        // With no backup files at all, the user gets a toast and no dialog opens.
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_restore);

        assertEquals("No backup files found.", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void restoreFromStorageThatCantBeListedSaysNoBackups() throws Exception {
        // Storage points at a regular file, so listing it returns null. That case is reported the
        // same way as an empty folder.
        File unlistable = File.createTempFile("storage", ".file");
        ShadowEnvironment.setExternalStorageDirectory(unlistable.toPath());
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_restore);

        assertEquals("No backup files found.", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void restoreRefusesEntriesOutsideStorage() throws Exception {
        // The target is a sibling of the storage folder, and its name is derived from the folder's
        // name.
        File outside = new File(storage.getParentFile(), storage.getName() + "-escaped.txt");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, OLDER)))) {
            // An entry named ../ plus that name resolves from the storage folder to its parent.
            zip.putNextEntry(new ZipEntry("../" + outside.getName()));
            zip.write("bad".getBytes(StandardCharsets.UTF_8));
        }
        try {
            // The whole restore fails with a toast, and no file is written outside storage.
            press(openRestore(), DialogInterface.BUTTON_POSITIVE);

            assertEquals("Restore failed.", ShadowToast.getTextOfLatestToast().toString());
            assertFalse(outside.exists());
        } finally {
            // Removes the sibling file in case the restore wrote it anyway, so it doesn't outlive
            // the test.
            outside.delete();
        }
    }
}
