/*
 * Starts MainActivity under Robolectric, then prints the screen as text: the window title, one
 * line per top-level settings row, the open-writer button label and each action bar menu item.
 * main runs the one test method through JUnitCore, so the Robolectric runner builds the Android
 * environment, and turns the test's outcome into the process exit code. launch prepares storage,
 * account and Drive settings before building the activity, and it stops the Drive server in every
 * case. The view-tree search in menu is shared with AppTestBase.actionBarMenu.
 */
package co.jalvanor.writer.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.jalvanor.writer.sync.storage.CloudPrefs;

import java.nio.file.Files;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.drive.DriveStubServer;

/**
 * The start: launches the app in its host, Robolectric, the way Android would (EasyApp, then
 * MainActivity), with the Drive stand-in running and the app's Drive setting pointed at it, a
 * Google account on the device and external storage mounted, then prints what the main screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Each failure's stack trace goes to standard error. The process exits with 0 only when
        // the run succeeded, otherwise with 1.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The server starts first because its root URL has to be stored in the settings. The
        // finally block stops it even when setup or printing throws.
        DriveStubServer drive = DriveStubServer.start();
        try {
            ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("writer@example.com", "com.google"));
            // commit stores the value before returning, so drive_root_url is already set when
            // MainActivity is created below.
            CloudPrefs.getPreferences().edit().putString("drive_root_url", drive.rootUrl()).commit();

            // setup takes the activity through create, start and resume and makes it visible.
            // Idling the main looper then runs work posted during startup, so the printout shows
            // the state the screen settles on.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println(activity.getTitle());
            PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.settings)).getPreferenceScreen();
            // Only direct children of the preference screen are listed. A null summary prints as
            // nothing, and a row that can't be tapped gets the suffix (disabled).
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference row = screen.getPreference(i);
                System.out.println("  " + row.getTitle() + ": " + (row.getSummary() == null ? "" : row.getSummary())
                        + (row.isEnabled() ? "" : " (disabled)"));
            }
            System.out.println("  [" + ((Button) activity.findViewById(R.id.button_open_writer)).getText() + "]");
            System.out.println("Menu:");
            Menu menu = menu(activity.getWindow().getDecorView());
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                System.out.println("  " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
            }
        } finally {
            drive.stop();
        }
    }

    /** The action bar's menu, found in the window's views. */
    static Menu menu(View decor) {
        // This is a breadth-first walk from the decor view. The queue holds views still to check,
        // and children are appended in order, so the shallowest ActionMenuView wins.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(decor);
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof ActionMenuView) {
                return ((ActionMenuView) view).getMenu();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // Reached only when no view in the whole tree is an ActionMenuView. Callers get an
        // exception rather than a null menu.
        throw new IllegalStateException("No action bar menu");
    }
}
