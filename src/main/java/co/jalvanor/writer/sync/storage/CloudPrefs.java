/*
 * Reads and writes cloud account settings in the app's default SharedPreferences, which are opened
 * lazily through EasyApp's application context and cached in a static field. An account counts as
 * present only when its stored string is non-empty, since a missing key reads back as an empty
 * string. setCloudAccount uses apply, so the write is queued in the background and a read right
 * after it still sees the new value.
 */
package co.jalvanor.writer.sync.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import co.jalvanor.writer.sync.EasyApp;

/**
 * Cloud account related preferences.
 */
public final class CloudPrefs {

    private static SharedPreferences prefs;

    public static boolean hasCloudAccount() {
        return !TextUtils.isEmpty(getCloudAccount());
    }

    public static String getCloudAccount() {
        return getPreferences().getString("cloud_account", "");
    }

    public static void setCloudAccount(String cloudAccount) {
        getPreferences().edit().putString("cloud_account", cloudAccount).apply();
    }

    public static String getRemoteFolder() {
        return getPreferences().getString("remote_folder", "");
    }

    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(EasyApp.getAppContext());
        }
        return prefs;
    }
}
