/*
 * Handles the positive button. It dismisses the dialog, opens the market page, marks the current
 * version as rated so the prompt stops until updateCounters sees a new version name, and reports
 * BUTTON_POSITIVE.
 */
package co.jalvanor.rater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateClickListener implements DialogInterface.OnClickListener
{
    final Context mContext;

    RateClickListener(Context mContext)
    {
        this.mContext = mContext;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // openMarket swallows any launch failure, so the rated flag below is saved even when no
        // store app opens the link.
        AppRater.openMarket(mContext);

        SharedPreferences prefs = mContext.getSharedPreferences(AppRater.RATE_PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(AppRater.RATED_CURRENT_KEY, true).commit();
        if (AppRater.listener != null)
        {
            AppRater.listener.onDialogAction(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
