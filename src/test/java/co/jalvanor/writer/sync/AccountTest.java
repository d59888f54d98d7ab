/*
 * Tests the settings row with key cloud_account, which picks a Google account and then checks the
 * Drive connection. The tests drive MainActivity through Robolectric's activity controller and
 * deliver picker and permission answers with receiveResult. Toasts show the outcome, and
 * background work is waited on with await. nextPicker consumes started intents until it reaches
 * the system account chooser, so each call sees only pickers started since the last call.
 * answerPermissionFromAccountRow plays the runtime-permission round trip for GET_ACCOUNTS.
 */
package co.jalvanor.writer.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.widget.TextView;

import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.storage.CloudPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing the Google account in the settings and connecting it to Drive. */
public class AccountTest extends AppTestBase {

    /**
     * The class name of the system account chooser activity, which nextPicker matches against the
     * component of each intent started for a result.
     */
    private static final String PICKER = "android.accounts.ChooseTypeAndAccountActivity";

    @Test
    public void choosingAccountSavesItAndConnectsDrive() throws Exception {
        // Both the account on the device and a running Drive server are needed for the check after
        // resume to succeed.
        addGoogleAccount();
        startDrive();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no account saved, the picker opens at launch.
        assertNotNull(nextPicker(activity));

        // The picker opened at launch was already consumed above, so a non-null result here means
        // the tap itself started a second picker.
        accountRow(activity).performClick();
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        assertNotNull(picker);

        // Pausing first mimics the activity being covered by the picker. The Drive check tied to
        // this choice only shows up once the activity resumes further down.
        controller.pause();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, CloudPrefs.getCloudAccount());
        // The row summary shows the account as soon as the result arrives, before any Drive check.
        assertEquals(ACCOUNT, accountRow(activity).getSummary().toString());

        // Resuming shows the connect_to_server toast straight away. The check itself runs in the
        // background, so await keeps running the main looper until the latest toast is
        // info_server_connected.
        controller.resume();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connect_to_server)));
        String connected = activity.getString(R.string.info_server_connected);
        await(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DriveSyncProvider.getInstance(app).connected);
    }

    @Test
    public void withoutNetworkAccountRowOffersNetworkSettings() {
        // With no active network info, NetworkChecker.isConnected returns false. The row then
        // shows a dialog instead of the picker.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        accountRow(activity).performClick();
        // The no-network dialog is a support-library AlertDialog, so it is read through
        // ShadowDialog and its own views, not through ShadowAlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.eut__error_no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.eut__network_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handling posted by the dialog before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(nextPicker(activity));
    }

    @Test
    public void withoutAccountsPermissionAsksForItThenOpensPicker() {
        // GET_ACCOUNTS is not granted here, unlike the other tests, so tapping the row shows the
        // permission_account rationale first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog rationale = answerPermissionFromAccountRow(activity, PackageManager.PERMISSION_DENIED);
        assertNull(nextPicker(activity));
        // The latest alert dialog is still this rationale, which shows that denying opened no new
        // dialog.
        assertSame("denying does not ask again", rationale, ShadowAlertDialog.getLatestAlertDialog());

        answerPermissionFromAccountRow(activity, PackageManager.PERMISSION_GRANTED);
        assertNotNull(nextPicker(activity));
    }

    @Test
    public void accountRowDoesNothingOnceAccountSaved() throws Exception {
        // The account is saved before launch. The account on the device and the Drive server let
        // the launch-time check run as it would after a real choice.
        CloudPrefs.setCloudAccount(ACCOUNT);
        addGoogleAccount();
        startDrive();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ACCOUNT, accountRow(activity).getSummary().toString());

        // With an account saved, a tap neither starts the picker nor opens any dialog.
        accountRow(activity).performClick();
        assertNull(nextPicker(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickedAccountThatCannotConnectIsNotKept() {
        // No such account on the device, so no Drive service can be built for it.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The device has no accounts, so the picker opens at launch and the chosen name matches
        // nothing on the device.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = nextPicker(activity);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
        // The setting stays as the empty string, and the row summary stays empty.
        assertEquals("", CloudPrefs.getCloudAccount());
        assertTrue("the row shows an account that was not kept", TextUtils.isEmpty(accountRow(activity).getSummary()));
    }

    @Test
    public void failedDriveCheckShowsErrorByKind() throws Exception {
        addGoogleAccount();
        startDrive();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        controller.pause();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // The account is gone from the device by the time Drive is checked: no token.
        AccountManager.get(app).removeAccountExplicitly(new Account(ACCOUNT, "com.google"));
        // The account was removed after the result arrived, so the check on resume finds no token
        // and reports err_auth_sha.
        controller.resume();
        String authError = activity.getString(R.string.err_auth_sha);
        await(() -> authError.equals(ShadowToast.getTextOfLatestToast()));

        // Back with the account, but Drive can't be reached.
        addGoogleAccount();
        // With the account back but the server stopped, the next pause and resume runs a new
        // check. This time it fails with err_auth_dono and leaves connected false.
        drive.stop();
        controller.pause().resume();
        String connectionError = activity.getString(R.string.err_auth_dono);
        await(() -> connectionError.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DriveSyncProvider.getInstance(app).connected);
    }

    private static Preference accountRow(MainActivity activity) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        return settings.findPreference("cloud_account");
    }

    /**
     * Taps the account row and agrees to the rationale; the system then asks for GET_ACCOUNTS and
     * the user answers. Returns the rationale dialog.
     */
    private AlertDialog answerPermissionFromAccountRow(MainActivity activity, int answer) {
        // Every call taps the row again, so the first lines of this method run each time before
        // the answer is given.
        accountRow(activity).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_account), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the request for GET_ACCOUNTS that the positive button posts. Robolectric
        // records that request as an activity started for a result.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        String[] permissions = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, permissions);
        // For a grant, the shadow application is updated as well, so later permission checks agree
        // with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        // The answer comes back as the result of that request intent, with the same permission
        // names and one result for each name.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer}));
        return rationale;
    }

    /** The account picker started for this screen's request 102, or null when none was. */
    private static ShadowActivity.IntentForResult nextPicker(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Intents that are not the picker, such as a permission request, are consumed and skipped.
        // Null means the queue of started intents is empty.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && PICKER.equals(started.intent.getComponent().getClassName())) {
                // The mask keeps the low 16 bits of the request code. When a support-library
                // fragment starts an activity, those bits hold its own code and the upper bits
                // hold the fragment index, so 0x10066 masks to 0x66, which is 102.
                assertEquals(102, started.requestCode & 0xffff);
                return started;
            }
        }
        return null;
    }
}
