/*
 * Tests of the remote folder picker reached from the main screen's remote-folder row.
 * launchConnected saves an account, starts the test Drive holding /Writer/notes, /archive and
 * /Beta, and waits for the connected toast. The tests then build RemoteFolderActivity, wait for
 * each listing to finish with loadedFolders, move between folders with tap and add folders through
 * the menu dialog. Some hand the picker's result back to the main screen to check what CloudPrefs
 * stores. Rows are read from a RecyclerView that layOut measures and lays out by hand, since rows
 * only exist as child views after layout.
 */
package co.jalvanor.writer.sync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.storage.CloudPrefs;
import co.jalvanor.writer.sync.ui.RemoteFolderActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Picking the remote folder in the Drive folder browser. */
public class RemoteFolderTest extends AppTestBase {

    @Test
    public void pickingFolderSavesItAsRemoteFolder() throws Exception {
        MainActivity main = launchConnected();
        remoteRow(main).performClick();
        // The row must start the picker for a result, not as a plain activity, so the chosen
        // folder can come back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RemoteFolderActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the bits above.
        assertEquals(104, started.requestCode & 0xffff);

        RemoteFolderActivity picker = Robolectric.buildActivity(RemoteFolderActivity.class, started.intent).setup().get();
        // The root listing is sorted ignoring case: plain code-point order would put "Beta" before
        // "archive". The root has no ".." row.
        assertEquals(asList("archive", "Beta", "Writer"), loadedFolders(picker));
        assertEquals("/", pathText(picker));
        tap(picker, "Writer");
        // Below the root a ".." row leads back up, and /Writer holds only notes.
        assertEquals(asList("..", "notes"), loadedFolders(picker));
        assertEquals("/Writer", pathText(picker));

        // The floating button accepts the folder now shown, /Writer, and finishes with RESULT_OK.
        picker.findViewById(R.id.fab).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is handed back by hand; only then does the main screen save the folder and
        // refresh the row summary.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("/Writer", CloudPrefs.getRemoteFolder());
        assertEquals("/Writer", remoteRow(main).getSummary().toString());
    }

    @Test
    public void parentEntryGoesUpOneLevel() throws Exception {
        launchConnected();
        // Built without an intent, since only navigation inside the picker is tested here.
        RemoteFolderActivity picker = Robolectric.buildActivity(RemoteFolderActivity.class).setup().get();
        loadedFolders(picker);
        tap(picker, "Writer");
        loadedFolders(picker);
        tap(picker, "notes");
        // /Writer/notes is empty, so only the parent row remains.
        assertEquals(asList(".."), loadedFolders(picker));

        tap(picker, "..");
        assertEquals(asList("..", "notes"), loadedFolders(picker));
        assertEquals("/Writer", pathText(picker));
        tap(picker, "..");
        assertEquals(asList("archive", "Beta", "Writer"), loadedFolders(picker));
        assertEquals("/", pathText(picker));
    }

    @Test
    public void addMenuCreatesFolderOnDriveAndListsIt() throws Exception {
        launchConnected();
        RemoteFolderActivity picker = Robolectric.buildActivity(RemoteFolderActivity.class).setup().get();
        loadedFolders(picker);
        tap(picker, "Writer");
        loadedFolders(picker);

        addFolder(picker, "new");
        // The folder is created in the background, so the test waits for the new row before
        // checking Drive.
        await(() -> shownFolders(picker).contains("new"));
        assertTrue(drive.isFolder("/Writer/new"));
        // ".." stays first and the new folder is sorted among the others.
        assertEquals(asList("..", "new", "notes"), loadedFolders(picker));

        // A folder made on another device since the listing is found, not made again.
        drive.mkdirs("/Writer/other");
        addFolder(picker, "other");
        await(() -> shownFolders(picker).contains("other"));
        // The list ends up with one "other" row, so the existing folder was reused rather than
        // duplicated.
        assertEquals(asList("..", "new", "notes", "other"), loadedFolders(picker));
    }

    @Test
    public void upCancelsAndKeepsSavedRemoteFolder() throws Exception {
        CloudPrefs.getPreferences().edit().putString("remote_folder", "/archive").commit();
        MainActivity main = launchConnected();
        remoteRow(main).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        RemoteFolderActivity picker = Robolectric.buildActivity(RemoteFolderActivity.class, started.intent).setup().get();
        loadedFolders(picker);
        tap(picker, "Writer");
        loadedFolders(picker);

        // Navigating up finishes with RESULT_CANCELED even after browsing into /Writer, so the
        // saved /archive stays.
        picker.onSupportNavigateUp();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("/archive", CloudPrefs.getRemoteFolder());
        assertEquals("/archive", remoteRow(main).getSummary().toString());
    }

    @Test
    public void remoteFolderRowNeedsConnectedDrive() {
        // No account is saved here, so clicking the row starts nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        remoteRow(main).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void unreachableDriveReportsCreateAndLoadFailures() throws Exception {
        launchConnected();
        RemoteFolderActivity picker = Robolectric.buildActivity(RemoteFolderActivity.class).setup().get();
        loadedFolders(picker);
        // Stopping the server after the first listing makes both the create request and the reload
        // after it fail.
        drive.stop();

        // Creating fails, then the reload of the list that follows fails too.
        addFolder(picker, "new");
        // Both messages embed the cloud's display name through a format argument, so they are
        // built from the same resources the picker uses.
        String createError = picker.getString(R.string.err_create_new_folder, picker.getString(R.string.cloud_name));
        String loadError = picker.getString(R.string.err_load_remote_folders, picker.getString(R.string.cloud_name));
        await(() -> ShadowToast.showedToast(createError) && ShadowToast.showedToast(loadError));
    }

    /** The main screen with the saved account connected to a Drive holding a few folders. */
    private MainActivity launchConnected() throws Exception {
        CloudPrefs.setCloudAccount(ACCOUNT);
        addGoogleAccount();
        startDrive();
        drive.mkdirs("/Writer/notes");
        drive.mkdirs("/archive");
        drive.mkdirs("/Beta");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connection runs in the background. The toast marks its end and is awaited before the
        // provider's flag is read.
        await(() -> ShadowToast.showedToast(app.getString(R.string.info_server_connected)));
        assertTrue(DriveSyncProvider.getInstance(app).connected);
        return main;
    }

    private static Preference remoteRow(MainActivity activity) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        return settings.findPreference("remote_folder");
    }

    private static void addFolder(RemoteFolderActivity picker, String name) {
        // performIdentifierAction returns true only if an item with menu_add exists and was
        // handled.
        assertTrue(actionBarMenu(picker).performIdentifierAction(R.id.menu_add, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The folder rows once loading has finished. */
    private static List<String> loadedFolders(RemoteFolderActivity picker) throws InterruptedException {
        // The progress view turning GONE marks the end of a load, and the list must then be
        // visible.
        await(() -> picker.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.list).getVisibility());
        return shownFolders(picker);
    }

    private static List<String> shownFolders(RemoteFolderActivity picker) {
        RecyclerView list = layOut(picker);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static void tap(RemoteFolderActivity picker, String name) {
        RecyclerView list = layOut(picker);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The message lists the rows that were there, which shows a mistyped or not yet loaded
        // name.
        throw new AssertionError("No row " + name + " in " + shownFolders(picker));
    }

    private static RecyclerView layOut(RemoteFolderActivity picker) {
        RecyclerView list = picker.findViewById(R.id.list);
        // Exact 480×2000 pixel specs give the RecyclerView room to bind every row. Without measure
        // and layout it has no child views to read or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String pathText(RemoteFolderActivity picker) {
        return ((TextView) picker.findViewById(R.id.text)).getText().toString();
    }
}
