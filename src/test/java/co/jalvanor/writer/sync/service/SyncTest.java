/*
 * End-to-end tests of sync runs against the test Drive. The @Before step connects the saved
 * account, sets /Writer as the remote folder, creates the local folder, reports free space for it
 * and opens the main screen. syncFromMenu clicks the sync item, takes the service intent that
 * click started and calls onHandleIntent on a freshly created SyncService on the test thread, so
 * the run has finished when it returns. Tests arrange files on both sides, sync, change them and
 * sync again. Once registered on EventBus, onSyncStatus records the menu's look and the percent of
 * each status event.
 */
package co.jalvanor.writer.sync.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import co.jalvanor.writer.sync.AppTestBase;
import co.jalvanor.writer.sync.EasyApp;
import co.jalvanor.writer.sync.MainActivity;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.engine.ResumeStateStore;
import co.jalvanor.writer.sync.engine.SyncStatus;
import co.jalvanor.writer.sync.storage.CloudPrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

public class SyncTest extends AppTestBase {

    private MainActivity activity;
    /**
     * One entry per status event: whether the sync item showed an action view, the progress view,
     * at that moment.
     */
    private final List<Boolean> menuShowedProgress = new ArrayList<>();
    private final List<Long> percents = new ArrayList<>();

    @Before
    public void connectedWithRemoteFolder() throws Exception {
        startDrive();
        addGoogleAccount();
        CloudPrefs.setCloudAccount(ACCOUNT);
        CloudPrefs.getPreferences().edit().putString("remote_folder", "/Writer").commit();
        new File(EasyApp.getWriterDirectory()).mkdirs();
        // The host's part: free space on the device.
        ShadowStatFs.registerStats(EasyApp.getWriterDirectory(), 1 << 20, 1 << 20, 1 << 20);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds the action bar menu once, so status events later find a sync item to update.
        actionBarMenu(activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStatus(SyncStatus status) {
        MenuItem sync = actionBarMenu(activity).findItem(R.id.menu_sync);
        menuShowedProgress.add(sync.getActionView() != null);
        percents.add(status.progressPercent);
    }

    /** Starts the sync from the main screen's menu and runs the service as Android would. */
    private void syncFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        // Calling onHandleIntent directly runs the sync synchronously instead of on a worker
        // thread.
        service.onHandleIntent(intent);
        // The next run is not held back by the too-soon check.
        SyncStatus.getInstance(app).endTime = 0;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String remote(String path) {
        byte[] content = drive.readFile(path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    @Test
    public void twoWaySyncCarriesChangesDeletionsAndConflicts() throws Exception {
        File a = writerFile("a.txt", "local a");
        File b = writerFile("sub/b.txt", "local b");
        File x = writerFile("x.txt", "same x");
        File kept = writerFile("kept.txt", "kept");
        drive.putFile("/Writer/r.txt", "remote r".getBytes(StandardCharsets.UTF_8));
        drive.putFile("/Writer/rsub/c.txt", "remote c".getBytes(StandardCharsets.UTF_8));
        // The subscriber runs on the main thread, so each entry sees the menu as that event left
        // it.
        EventBus.getDefault().register(this);

        syncFromMenu();

        assertEquals("local a", remote("/Writer/a.txt"));
        assertEquals("local b", remote("/Writer/sub/b.txt"));
        assertEquals("same x", remote("/Writer/x.txt"));
        File r = new File(EasyApp.getWriterDirectory(), "r.txt");
        File c = new File(EasyApp.getWriterDirectory(), "rsub/c.txt");
        assertEquals("remote r", read(r));
        assertEquals("remote c", read(c));
        // Progress events switched the sync menu to its progress view, and back at the end.
        assertTrue(menuShowedProgress.contains(true));
        // The last event must leave the plain item, without the progress view.
        assertFalse(menuShowedProgress.get(menuShowedProgress.size() - 1));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 200 carries the result of the run.
        Notification result = shadowOf(manager).getNotification(200);
        assertEquals(app.getString(R.string.notification_some_changes_were_synced), shadowOf(result).getContentText());
        assertTrue(com.b.a.b_2.log.stream().anyMatch(e -> e.startsWith("syncResult {result=success}")));

        // Second run: a change on each side, a deletion on each side, and a file changed on both.
        Files.write(a.toPath(), "local a, edited".getBytes(StandardCharsets.UTF_8));
        // The modified time moves a minute ahead, so the local edit differs from the synced state
        // by time as well as content.
        a.setLastModified(a.lastModified() + 60000);
        drive.putFile("/Writer/r.txt", "remote r, edited".getBytes(StandardCharsets.UTF_8));
        assertTrue(b.delete());
        drive.trash("/Writer/rsub/c.txt");
        Files.write(x.toPath(), "local x".getBytes(StandardCharsets.UTF_8));
        x.setLastModified(x.lastModified() + 60000);
        // x has now changed on both sides since the last run, which makes it a conflict.
        drive.putFile("/Writer/x.txt", "remote x!".getBytes(StandardCharsets.UTF_8));

        syncFromMenu();

        assertEquals("kept", read(kept));
        assertEquals("kept", remote("/Writer/kept.txt"));
        assertEquals("local a, edited", remote("/Writer/a.txt"));
        assertEquals("remote r, edited", read(r));
        assertNull(remote("/Writer/sub/b.txt"));
        assertFalse(c.exists());
        // In a conflict the remote version keeps the original name. The local one is saved under a
        // name starting "x (conflict " and uploaded as well.
        assertEquals("remote x!", read(x));
        File[] conflicts = new File(EasyApp.getWriterDirectory()).listFiles((dir, name) -> name.startsWith("x (conflict "));
        assertEquals(1, conflicts.length);
        assertEquals("local x", read(conflicts[0]));
        assertEquals("local x", remote("/Writer/" + conflicts[0].getName()));
        assertEquals(0, SyncStatus.getInstance(app).status);
    }

    @Test
    public void editsSurviveADeletionOnTheOtherSide() throws Exception {
        File localEdit = writerFile("local-edit.txt", "one");
        File remoteEdit = writerFile("remote-edit.txt", "one");
        syncFromMenu();
        // One file is trashed remotely but edited locally, and the other is deleted locally but
        // edited remotely. In both cases the edit should win.
        drive.trash("/Writer/local-edit.txt");
        Files.write(localEdit.toPath(), "two, local".getBytes(StandardCharsets.UTF_8));
        localEdit.setLastModified(localEdit.lastModified() + 60000);
        assertTrue(remoteEdit.delete());
        drive.putFile("/Writer/remote-edit.txt", "two, remote".getBytes(StandardCharsets.UTF_8));

        syncFromMenu();

        assertEquals("two, local", read(localEdit));
        assertEquals("two, local", remote("/Writer/local-edit.txt"));
        assertEquals("two, remote", read(remoteEdit));
        assertEquals("two, remote", remote("/Writer/remote-edit.txt"));
    }

    @Test
    public void firstSyncOfAFileOnBothSidesCopiesOnlyRealConflicts() throws Exception {
        writerFile("same.txt", "same text");
        File differs = writerFile("differs.txt", "local text");
        drive.putFile("/Writer/same.txt", "same text".getBytes(StandardCharsets.UTF_8));
        drive.putFile("/Writer/differs.txt", "remote, longer text".getBytes(StandardCharsets.UTF_8));

        syncFromMenu();

        // Identical content is no conflict, so only differs.txt gets a copy, and its remote text
        // keeps the original name.
        String[] names = new File(EasyApp.getWriterDirectory()).list((dir, name) -> name.contains("(conflict "));
        assertEquals(1, names.length);
        assertTrue(names[0].startsWith("differs (conflict "));
        assertEquals("remote, longer text", read(differs));
        assertEquals("local text", remote("/Writer/" + names[0]));
    }

    @Test
    public void largeFileDownloadsInRanges() throws Exception {
        // 5 × 1024 × 1024 + 123 = 5,243,003 bytes, a size that does not end on a mebibyte
        // boundary. The seeded Random gives the same content on every run.
        byte[] content = new byte[5 * 1024 * 1024 + 123];
        new java.util.Random(7).nextBytes(content);
        drive.putFile("/Writer/big.bin", content);

        syncFromMenu();

        assertArrayEquals(content, Files.readAllBytes(new File(EasyApp.getWriterDirectory(), "big.bin").toPath()));
    }

    @Test
    public void largeUploadsReportProgressAndResumeTheirCutOffSession() throws Exception {
        byte[] content = new byte[300 * 1024];
        new java.util.Random(3).nextBytes(content);
        File big = writerFile("big.bin", "");
        Files.write(big.toPath(), content);
        File part = writerFile("part.bin", "");
        Files.write(part.toPath(), content);
        // An earlier upload of part.bin was cut off after its first 100000 bytes.
        String session = drive.cutOffUpload("/Writer", "part.bin", java.util.Arrays.copyOf(content, 100000), content.length);
        // The state is stored under part.bin with the folder id mkdirs returns and no file id.
        new ResumeStateStore(app).saveUploadState(part, session, drive.mkdirs("/Writer"), null);
        EventBus.getDefault().register(this);

        syncFromMenu();

        assertArrayEquals(content, drive.readFile("/Writer/big.bin"));
        assertArrayEquals(content, drive.readFile("/Writer/part.bin"));
        // The cut-off session is finished and big.bin opens a new one, making two. A fresh session
        // for part.bin would make three.
        assertEquals("part.bin went on in its own session", 2, drive.sessionCount());
        // A percent strictly between 0 and 100 shows that progress was reported mid-upload.
        assertTrue(percents.stream().anyMatch(p -> p > 0 && p < 100));
    }

    @Test
    public void folderTrashedOnDriveGoesLocallyButKeepsFilesNeverSynced() throws Exception {
        drive.mkdirs("/Writer");
        File synced = writerFile("sub/b.txt", "b");
        File gone = writerFile("gone/c.txt", "c").getParentFile();
        syncFromMenu();
        // Created after the first sync, so this hidden file was never synced and must survive the
        // trashed folder.
        File neverSynced = writerFile("sub/.draft", "hidden, never synced");
        drive.trash("/Writer/sub");
        drive.trash("/Writer/gone");

        syncFromMenu();

        assertFalse(synced.exists());
        assertEquals("hidden, never synced", read(neverSynced));
        // The whole gone folder is removed, not just its file.
        assertFalse(gone.exists());
    }

    @Test
    public void driveRootAsRemoteFolderKeepsUnchangedFilesAndSendsEdits() throws Exception {
        // "/" makes the Drive root the remote folder, so remote paths carry no prefix.
        CloudPrefs.getPreferences().edit().putString("remote_folder", "/").commit();
        File kept = writerFile("kept.txt", "kept");
        File edited = writerFile("edited.txt", "first");
        syncFromMenu();
        Files.write(edited.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        edited.setLastModified(edited.lastModified() + 60000);

        syncFromMenu();

        assertEquals("kept", read(kept));
        assertEquals("second", remote("/edited.txt"));
    }

    @Test
    public void unreachableDriveEndsInTheFailedNotification() throws Exception {
        writerFile("a.txt", "local a");
        // Stopping the test Drive makes every request of the run fail.
        drive.stop();

        syncFromMenu();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification result = shadowOf(manager).getNotification(200);
        assertNotNull(result);
        assertEquals(app.getString(R.string.notification_sync_failed), shadowOf(result).getContentText());
        assertTrue(com.b.a.b_2.log.stream().anyMatch(e -> e.startsWith("syncResult {result=failure}")));
    }
}
