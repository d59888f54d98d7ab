package co.jalvanor.writer.sync;

import android.app.Activity;
import android.content.DialogInterface;

import co.jalvanor.rater.AppRater;

/**
 * Receives the rater dialog's button code and logs it as a rating event: positive as "rate",
 * negative as "later" and neutral as "no". Any other code is ignored, and the activity serves only
 * as the context for the analytics call.
 */
final class RateListener implements AppRater.RateDialogListener
{
    final Activity activity;

    RateListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDialogAction(int action)
    {
        if (action == DialogInterface.BUTTON_POSITIVE)
        {
            // Rate
            Analytics.trackRating(activity, "rate");
        }
        else if (action == DialogInterface.BUTTON_NEGATIVE)
        {
            // Later
            Analytics.trackRating(activity, "later");
        }
        else if (action == DialogInterface.BUTTON_NEUTRAL)
        {
            // No
            Analytics.trackRating(activity, "no");
        }
    }
}
