/*
 * Checks on a background thread whether the provider's Drive client can reach the account by
 * asking for the name of the root folder, then reports on the main thread to the provider's
 * listener. The outcome is stored in the provider's shared connected flag, which onPostExecute
 * reads to call either onSuccess, with the account label under "authAccount", or onFailure, with
 * the exception the check caught.
 */
package co.jalvanor.writer.sync.cloud.drive;

import android.os.AsyncTask;
import android.os.Bundle;

import co.jalvanor.writer.sync.Strings;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;

public final class AccountCheckTask extends AsyncTask<Void, Void, Exception> {
    final DriveSyncProvider service;

    public AccountCheckTask(DriveSyncProvider driveSync) {
        service = driveSync;
    }

    @Override
    protected final Exception doInBackground(Void... params) {
        return checkAccount();
    }

    @Override
    protected final void onPostExecute(Exception exc) {
        // With no listener set, the result is dropped; connected has still been updated by the
        // background check.
        if (service.listener != null) {
            if (service.connected) {
                Bundle bundle = new Bundle();
                bundle.putString("authAccount", service.getAccountName());
                service.listener.onSuccess(bundle);
                return;
            }
            Strings.joinWithDash(DriveSyncProvider.TAG, "Google Account connection failure. ");
            service.listener.onFailure(exc);
        }
    }

    private Exception checkAccount() {
        Exception exc = null;
        try {
            service.drive.files().get("root").setFields("name").execute();
            service.connected = true;
        } catch (IOException e) {
            exc = e;
            // A 404 means Drive answered the request, so it counts as connected and the exception
            // is discarded. Any other status, or any other exception, leaves connected unchanged
            // and is passed to onFailure.
            if (exc instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) exc).getStatusCode() == 404) {
                service.connected = true;
                exc = null;
            }
        } catch (Exception e2) {
            exc = e2;
        }
        return exc;
    }
}
