/*
 * Tests of the open button on the main screen: which installed app it launches, or which prompt it
 * shows when neither target is installed. installWithLauncher registers a package whose activity
 * answers MAIN/LAUNCHER in the shadow package manager. pressOpenWriter builds the screen, drops
 * earlier started activities, clicks and drains the main looper. installPrompt checks the dialog
 * shown when nothing is installed. Each test then reads the next started activity to see which
 * package or store page was opened.
 */
package co.jalvanor.writer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class OpenWriterTest extends AppTestBase {

    /** Installs an app with a launcher activity, as the device would have it. */
    private void installWithLauncher(String packageName) throws Exception {
        // A bare PackageInfo with matching package names in both places is enough for the shadow
        // package manager to list the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        // The MAIN action with the LAUNCHER category is what a launch-intent query for the package
        // matches, so the activity must carry this filter as well as being added.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private void pressOpenWriter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up may have opened the account picker; only what the button starts matters.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.button_open_writer).performClick();
        // Idling the main looper runs whatever the click posted, such as showing the dialog,
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog installPrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The Writer app isn't installed. Do you want to install it?", shadowOf(dialog).getMessage().toString());
        assertTrue(com.b.a.b_2.log.contains("openWriter {which=install}"));
        return dialog;
    }

    @Test
    public void notInstalledOkOpensStoreForWriter() throws Exception {
        pressOpenWriter();
        AlertDialog dialog = installPrompt();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link carries a URL-encoded referrer; %3D is an encoded equals sign inside its
        // value.
        assertEquals("market://details?id=co.jalvanor.writer&referrer=utm_source%3DWriterSync", intent.getDataString());
        assertTrue(com.b.a.b_2.log.contains("installConfirm {which=ok}"));
        // The positive button both starts the store page and dismisses the prompt.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notInstalledCancelOpensNothing() throws Exception {
        pressOpenWriter();
        AlertDialog dialog = installPrompt();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel must start nothing at all; null means the queue of started activities is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(com.b.a.b_2.log.contains("installConfirm {which=cancel}"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bothInstalledOpensWriterPlus() throws Exception {
        installWithLauncher("com.jamesmc.writer");
        // Both packages are installed here, and the second one is expected to win over the classic
        // one.
        installWithLauncher("co.jalvanor.writer");
        pressOpenWriter();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("co.jalvanor.writer", intent.getComponent().getPackageName());
        assertTrue(com.b.a.b_2.log.contains("openWriter {which=plus}"));
    }

    @Test
    public void onlyClassicWriterInstalledOpensIt() throws Exception {
        // Only the classic package is installed, so it is the one launched.
        installWithLauncher("com.jamesmc.writer");
        pressOpenWriter();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jamesmc.writer", intent.getComponent().getPackageName());
        assertTrue(com.b.a.b_2.log.contains("openWriter {which=writer}"));
    }
}
