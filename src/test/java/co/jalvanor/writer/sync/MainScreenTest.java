/*
 * Robolectric tests of the main screen. Each test builds MainActivity through setup(), then reads
 * the settings fragment, the open button and the action bar menu, or clicks a menu item and checks
 * the intent the shadow application recorded. Preferences written before launch, such as the saved
 * account, decide what the menu allows. The rater's preferences and the log list are read
 * afterwards to see what one launch left behind.
 */
package co.jalvanor.writer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.Button;

import co.jalvanor.writer.sync.storage.CloudPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsSettingsRowsButtonAndMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The rows must appear in exactly this order: the loop compares keys by position, so a
        // reordered, missing or extra row fails here or at the count check above it.
        String[] keys = {"cloud_account", "local_folder", "remote_folder", "connection_type", "auto_sync"};
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        assertEquals(EasyApp.getWriterDirectory(), screen.findPreference("local_folder").getSummary().toString());
        assertEquals(activity.getString(R.string.open_writer), ((Button) activity.findViewById(R.id.button_open_writer)).getText().toString());

        Menu menu = actionBarMenu(activity);
        // Four items are expected. Sync starts disabled because no account or remote folder has
        // been saved yet.
        assertEquals(4, menu.size());
        assertFalse(menu.findItem(R.id.menu_sync).isEnabled());
        assertTrue(menu.findItem(R.id.menu_backup).isVisible());
        assertTrue(menu.findItem(R.id.menu_restore).isVisible());
        assertTrue(menu.findItem(R.id.menu_rate).isVisible());

        // Each launch is counted by the rater.
        assertEquals(1, app.getSharedPreferences("app.rater", Context.MODE_PRIVATE).getLong("use_count", 0));
        // An analytics session runs while the screen is shown.
        assertTrue(com.b.a.b_2.log.contains("start"));
    }

    @Test
    public void syncIsEnabledOnlyWithAccountAndRemoteFolder() {
        CloudPrefs.setCloudAccount(ACCOUNT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = actionBarMenu(activity);
        // onPrepareOptionsMenu is called by hand after each preference change so the menu
        // re-evaluates the sync item. With only the account saved, sync stays disabled.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_sync).isEnabled());

        // commit() writes the preference synchronously, so the next menu preparation already sees
        // the remote folder.
        CloudPrefs.getPreferences().edit().putString("remote_folder", "/Writer").commit();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_sync).isEnabled());
    }

    @Test
    public void rateMenuOpensStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the rate item should start a view intent for the store page of this app's own
        // package.
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=co.jalvanor.writer.sync", intent.getDataString());
        assertTrue(com.b.a.b_2.log.contains("rateApp"));
    }
}
