// Stand-in for Google Play services' GoogleAuthUtil (Google sign-in can't be reached here): gives
// an access token for a Google account on the device, which the Drive stand-in accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "token-" + Integer.toHexString((accountName + " " + scope).hashCode());
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    public static void invalidateToken(Context context, String token) {
    }
}
