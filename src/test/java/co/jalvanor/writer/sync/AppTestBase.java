package co.jalvanor.writer.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import butterknife.internal.DebouncingOnClickListener;

import co.jalvanor.writer.sync.storage.CloudPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.drive.DriveStubServer;

/**
 * Each test starts as a fresh process would: the app's singletons and caches are cleared, external
 * storage is mounted on an empty folder, and the Drive stand-in runs when a test asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ACCOUNT = "writer@example.com";

    protected Application app;
    protected File storage;
    protected DriveStubServer drive;

    @Before
    public void setUpHost() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        storage = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopDrive() {
        if (drive != null) {
            drive.stop();
        }
    }

    /** Starts the Drive stand-in and points the app's setting at it. */
    protected DriveStubServer startDrive() throws Exception {
        drive = DriveStubServer.start();
        CloudPrefs.getPreferences().edit().putString("drive_root_url", drive.rootUrl()).commit();
        return drive;
    }

    /** The host's part: a Google account on the device. */
    protected void addGoogleAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    protected File writerFile(String relativePath, String content) throws IOException {
        File file = new File(EasyApp.getWriterDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** The action bar's menu, as the screen shows it. */
    protected static Menu actionBarMenu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return Start.menu(activity.getWindow().getDecorView());
    }

    private static void resetStatics() throws Exception {
        String[][] fields = {
                {"co.jalvanor.writer.sync.EasyApp", "writerDirectory"},
                {"co.jalvanor.writer.sync.storage.BackupManager", "backupDir"},
                {"co.jalvanor.writer.sync.storage.CloudPrefs", "prefs"},
                {"co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider", "instance"},
                {"co.jalvanor.writer.sync.cloud.drive.DriveAccount", "instance"},
                {"co.jalvanor.writer.sync.engine.SyncStatus", "instance"},
                {"co.jalvanor.writer.sync.ErrorNotifier", "instance"},
                {"co.jalvanor.writer.sync.storage.EventRecorder", "instance"},
                {"co.jalvanor.writer.sync.storage.SyncItemDao$SyncDbHelper", "instance"},
                {"co.jalvanor.writer.sync.MainActivity", "selectedBackupFile"},
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.b.a.b_2.log.clear();
        // Butter Knife drops clicks until a posted re-enable runs, which a reset looper never runs.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }
}
