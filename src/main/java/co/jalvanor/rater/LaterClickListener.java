/*
 * Handles the negative "later" button by storing the current time as the remind request date.
 * shouldShowRateDialog then waits remindIntervalDays from that moment (5 days with EasyApp's short
 * interval) before prompting again, and the listener receives BUTTON_NEGATIVE.
 */
package co.jalvanor.rater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;

final class LaterClickListener implements DialogInterface.OnClickListener
{
    final Context mContext;

    LaterClickListener(Context mContext)
    {
        this.mContext = mContext;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(AppRater.RATE_PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(AppRater.REMIND_REQUEST_KEY, (new Date()).getTime()).commit();
        if (AppRater.listener != null)
        {
            AppRater.listener.onDialogAction(DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
