/*
 * Builds the sync settings screen and links it to a Google Drive connection. onCreate binds the
 * preference rows, fills their summaries from CloudPrefs and tries to connect the saved account,
 * falling back to the account picker. Connection results come back through onSuccess and onFailure
 * as a DriveSyncProvider listener. The picker and the remote-folder screen report through
 * onActivityResult under request codes 102 and 104, which save the choice and update the row
 * summaries. The Drive helper is a shared instance, and onDestroy sets its listener to null.
 */
package co.jalvanor.writer.sync.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;

import co.jalvanor.common.util.NetworkChecker;
import co.jalvanor.writer.sync.ErrorNotifier;
import co.jalvanor.writer.sync.EasyApp;
import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.Strings;
import co.jalvanor.writer.sync.cloud.drive.AccountCheckTask;
import co.jalvanor.writer.sync.cloud.drive.DriveSyncProvider;
import co.jalvanor.writer.sync.storage.CloudPrefs;
import co.jalvanor.writer.sync.ui.RemoteFolderActivity;
import co.jalvanor.writer.sync.ui.WifiSettingsClickListener;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat implements a.a.a.b_2.a_2, Preference.OnPreferenceClickListener, DriveSyncProvider.Listener {
    private static final String TAG;
    private Preference cloudAccountPref;
    private Preference localFolderPref;
    /**
     * Shared instance whose connected flag gates the remote-folder row and the resume-time check.
     */
    private DriveSyncProvider driveHelper;
    private Preference remoteFolderPref;
    private Preference connectionTypePref;
    private Preference autoSyncPref;

    static {
        TAG = SettingsFragment.class.getSimpleName();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cloudAccountPref = findPreference("cloud_account");
        this.localFolderPref = findPreference("local_folder");
        this.remoteFolderPref = findPreference("remote_folder");
        this.connectionTypePref = findPreference("connection_type");
        this.autoSyncPref = findPreference("auto_sync");
        // The local folder row gets no click listener, so it only displays the writer directory.
        this.localFolderPref.setDefaultValue(EasyApp.getWriterDirectory());
        this.localFolderPref.setSummary(EasyApp.getWriterDirectory());
        this.cloudAccountPref.setOnPreferenceClickListener(this);
        this.cloudAccountPref.setSummary(CloudPrefs.getCloudAccount());
        this.remoteFolderPref.setOnPreferenceClickListener(this);
        this.remoteFolderPref.setSummary(CloudPrefs.getRemoteFolder());
        // The connection-type and auto-sync rows are shown but disabled.
        this.connectionTypePref.setEnabled(false);
        this.autoSyncPref.setEnabled(false);
        FragmentActivity activity = getActivity();
        String account = CloudPrefs.getCloudAccount();
        this.driveHelper = DriveSyncProvider.getInstance(activity);
        // A null or empty account goes straight to the picker. Otherwise the picker opens only
        // when connectAccount returns false.
        if (TextUtils.isEmpty(account) || !this.driveHelper.connectAccount(this, account)) {
            pickAccount();
        }
    }

    /**
     * Opens the account picker when GET_ACCOUNTS is held and Play services reports success. A
     * resolvable Play services problem shows its error dialog under request 106, and otherwise
     * nothing is shown. When the permission is missing, control passes to a.a.a.b_2.a.
     */
    @a.a.a.a_2(a = 105)
    private void pickAccount() {
        Context activity = getActivity();
        String[] permissions = new String[]{"android.permission.GET_ACCOUNTS"};
        boolean hasAllPermissions = true;
        int length = permissions.length;
        int i = 0;
        // The loop stops at the first permission not granted. checkPermission returns
        // PERMISSION_GRANTED when the permission is held.
        while (i < length) {
            String permission = permissions[i];
            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }
            // The check is made for this app's own process and user id.
            boolean granted = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                i++;
            } else {
                hasAllPermissions = false;
                break;
            }
        }
        if (hasAllPermissions) {
            // The picker is limited to the "com.google" account type. The true argument makes it
            // prompt even when only one such account exists.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            // Any nonzero status is not ConnectionResult.SUCCESS, so the picker is skipped.
            boolean availableButRequestUpdate = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != 0;
            if (!availableButRequestUpdate) {
                try {
                    startActivityForResult(intent, 102);
                    return;
                } catch (ActivityNotFoundException e) {
                    // When no activity can handle the picker intent, control falls through to the
                    // Play services check below.
                    Strings.joinWithDash(TAG, "");
                }
            }
            final FragmentActivity fragmentActivity = getActivity();
            final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(fragmentActivity);
            // Statuses the user cannot resolve end here with no message.
            if (availability.isUserResolvableError(status)) {
                availability.getErrorDialog(fragmentActivity, status, 106).show();
                return;
            }
            return;
        }
        a.a.a.b_2.a(this, getString(R.string.permission_account), "android.permission.GET_ACCOUNTS");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume while an account is saved but not yet connected.
        if (CloudPrefs.hasCloudAccount() && !this.driveHelper.connected) {
            ErrorNotifier.showMessage(getActivity(), R.string.connect_to_server);
            if (driveHelper.credential != null) {
                driveHelper.connected = false;
                // The check is started only when the helper already holds a credential.
                new AccountCheckTask(driveHelper).execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.driveHelper.listener = null;
        super.onDestroy();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Only the cloud-account row reports the click as handled. The remote-folder branch leaves
        // this false even when it starts an activity.
        boolean handled = false;
        FragmentActivity activity = getActivity();
        if (preference == this.cloudAccountPref) {
            // When an account is already saved, the click is consumed and nothing happens.
            if (!CloudPrefs.hasCloudAccount()) {
                if (NetworkChecker.isConnected(activity)) {
                    pickAccount();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.eut__error_no_internet);
                    builder.setNegativeButton(R.string.btn_cancel, null);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.eut__network_settings, new WifiSettingsClickListener(activity)).create().show();
                }
            }
            handled = true;
        } else if (preference == this.remoteFolderPref && this.driveHelper.connected) {
            startActivityForResult(new Intent(getActivity(), RemoteFolderActivity.class), 104);
        }
        return handled;
    }

    @Override
    public final void onSuccess(Bundle bundle) {
        Strings.joinWithDash(TAG, "Google Drive Connected, bundle=" + bundle);
        ErrorNotifier.showMessage(getActivity(), R.string.info_server_connected);
        // The first connection saves the bundle's authAccount, and an already saved account is
        // kept.
        if (!CloudPrefs.hasCloudAccount()) {
            String accountName = bundle.getString("authAccount");
            CloudPrefs.setCloudAccount(accountName);
            this.cloudAccountPref.setSummary(accountName);
        }
    }

    @Override
    public final void onFailure(Exception e) {
        if (e instanceof UserRecoverableAuthIOException) {
            // The resolution result comes back under 103, which onActivityResult passes over.
            startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 103);
        } else if (e instanceof GoogleAuthIOException) {
            ErrorNotifier.showError(getActivity(), R.string.err_auth_sha);
        } else {
            ErrorNotifier.showError(getActivity(), R.string.err_auth_dono);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        boolean resultOk = resultCode == Activity.RESULT_OK;
        if (resultOk) {
            String accountName;
            // Handles the picker result.
            if (requestCode == 102) {
                if (data == null) {
                    accountName = null;
                } else {
                    accountName = data.getStringExtra("authAccount");
                }
                // An empty or missing name leaves the saved account unchanged.
                if (!TextUtils.isEmpty(accountName)) {
                    // The account is saved before connecting, so connectAccount sees the new
                    // value.
                    CloudPrefs.setCloudAccount(accountName);
                    this.cloudAccountPref.setSummary(accountName);
                    boolean connected = this.driveHelper.connectAccount(this, accountName);
                    // A failed connect clears the saved account and the row.
                    if (!connected) {
                        Strings.joinWithDash(TAG, "Failed to auth account.");
                        CloudPrefs.setCloudAccount(null);
                        this.cloudAccountPref.setSummary(null);
                        return;
                    }
                    return;
                }
                return;
            } else if (requestCode != 104) {
                return;
            } else {
                String remoteFolder;
                if (data == null) {
                    remoteFolder = null;
                } else {
                    remoteFolder = data.getStringExtra("remote_folder");
                }
                if (!TextUtils.isEmpty(remoteFolder)) {
                    // The folder is written directly under "remote_folder"; apply stores it in the
                    // background.
                    CloudPrefs.getPreferences().edit().putString("remote_folder", remoteFolder).apply();
                    this.remoteFolderPref.setSummary(remoteFolder);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        a.a.a.b_2.a(this);
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        // Results are split by grant status.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }
        boolean hasAnyGranted = !granted.isEmpty();
        boolean noneDenied = denied.isEmpty();
        // For example, permissions [GET_ACCOUNTS] with results [GRANTED] give one grant and no
        // denials, so the call runs. An empty permissions array makes no call.
        boolean calling = hasAnyGranted && noneDenied;
        if (calling) {
            a.a.a.b_2.a(this, requestCode);
        }
    }
}
