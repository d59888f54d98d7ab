/*
 * Handles the rate dialog's neutral button. When a feedback address is set, it opens an email
 * chooser whose subject names the app and whose body starts with device and version details. In
 * every case it then records the decline in the "app.rater" preferences, so shouldShowRateDialog
 * stops prompting, and reports BUTTON_NEUTRAL to the registered listener.
 */
package co.jalvanor.rater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import co.jalvanor.rater.ResourceIds.RateStringIds;

final class FeedbackClickListener implements DialogInterface.OnClickListener
{
    final Context mContext;

    FeedbackClickListener(Context mContext)
    {
        this.mContext = mContext;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // TextUtils.isEmpty treats null and "" alike, so either one skips the email and goes
        // straight to recording the decline.
        if (!TextUtils.isEmpty(AppRater.feedbackEmail))
        {
            String versionName = AppRater.getVersionName(mContext);
            String packageName;
            String appName;
            if (AppRater.appName != null)
            {
                appName = AppRater.appName;
            }
            else
            {
                // Without an explicit name, the last dot-separated part of the package name is
                // used, e.g. "a.b.c" gives "c".
                packageName = mContext.getApplicationContext().getPackageName();
                String[] segments = packageName.split("\\.");
                if (segments.length > 0)
                {
                    appName = segments[segments.length - 1];
                }
                else
                {
                    appName = "";
                }
            }

            if (AppRater.marketPackage != null)
            {
                // Marks the subject when the market listing uses a different package than the
                // running app.
                appName += '*';
            }

            String deviceInfo = String.format("%s(%s) - %s - %s(%s) - %s(%s) - %s", Build.PRODUCT, Build.VERSION.RELEASE, Build.BOARD,
                    Build.MANUFACTURER, Build.DEVICE, Build.ID, Build.TYPE, Build.MODEL);

            Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
            feedbackIntent.setData(Uri.parse(String.format("mailto:%s", AppRater.feedbackEmail) )); // only email apps should handle this
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - %s(Android)",  mContext.getString(RateStringIds.rate_complaint_title), appName));
            // The two trailing CRLFs leave room below the device line for the user's own text.
            feedbackIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo + " - app(" + versionName + ")" + "\r\n\r\n");
            try {
                mContext.startActivity(Intent.createChooser(feedbackIntent, mContext.getString(RateStringIds.rate_email_chooser)));
            } catch (ActivityNotFoundException ex) {
                // No email apps found
            }

        }

        // Choose not to rate in future, also when there are no apps to handle complaints
        SharedPreferences prefs = mContext.getSharedPreferences(AppRater.RATE_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the listener runs.
        prefs.edit().putBoolean(AppRater.DECLINED_RATE_KEY, true).commit();

        if (AppRater.listener != null)
        {
            AppRater.listener.onDialogAction(DialogInterface.BUTTON_NEUTRAL);
        }
    }
}
