package co.jalvanor.rater;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import co.jalvanor.rater.ResourceIds.RateStringIds;

import java.util.Date;

/**
 * Decides when to show the rate dialog from counters kept in the "app.rater" SharedPreferences
 * file. All settings are static, so they are shared by the whole process.
 */
public final class AppRater
{
    public interface RateDialogListener
    {
        /**
         *
         * @param dialogAction {@link android.content.DialogInterface#BUTTON_POSITIVE},
         *            {@link android.content.DialogInterface#BUTTON_NEUTRAL} or
         *            {@link android.content.DialogInterface#BUTTON_NEGATIVE}
         */
        void onDialogAction(int dialogAction);
    }

    static RateDialogListener listener;

    /**
     * How many days until prompt
     */
    private static double             daysUntilPrompt       = 30.0;

    /**
     * How many launches until prompt, if daysUntilPrompt met
     */
    private static int                usesUntilPrompt       = 20;

    /**
     * With -1, any stored event count (0 or more) passes the event check.
     */
    private static int                eventsUntilPrompt     = -1;

    /**
     * How many days to wait until reminding when user choose remind later
     */
    private static double             remindIntervalDays    = 1.0;

    /**
     * E-mail address to use for complaints
     */
    static String                     feedbackEmail;

    /**
     * App name
     */
    static String                     appName;

    /**
     * Package name in market if different from the app's own package name
     */
    static String                     marketPackage;

    /**
     * Disable rating feature
     */
    private  static boolean            disabled              = false;

    /**
     * Reset thresholds (days and uses) if app version is changed
     */
    private static boolean            resetOnVersionChange  = true;
    /**
     * The click listeners use these keys too, so renaming one drops the state already stored under
     * it.
     */
    static final String               RATE_PREF_NAME        = "app.rater";
    static final String               FIRST_USE_DATE_KEY    = "first_use_date";
    static final String               USE_COUNT_KEY         = "use_count";
    static final String               EVENT_COUNT_KEY       = "event_count";
    static final String               REMIND_REQUEST_KEY    = "remind_request_date";
    static final String               VERSION_KEY           = "current_version";
    static final String               RATED_CURRENT_KEY     = "rated_current";
    static final String               DECLINED_RATE_KEY     = "declined_rate";

    /**
     * Set RateDialog event listener
     */
    public static void setListener(RateDialogListener listener)
    {
        AppRater.listener = listener;
    }

    /**
     * Set E-mail address to be used on complaint, set empty string to disable
     * complaint
     */
    public static void setFeedbackEmail(String email)
    {
        AppRater.feedbackEmail = email;
    }

    /**
     * Set the app name to override the default name that is derived from the
     * package name
     */
    public static void setAppName(String name)
    {
        AppRater.appName = name;
    }

    /**
     * Call this method on your main entry activity's onCreate method
     */
    public static void onLaunch(final Context mContext)
    {
        updateCounters(mContext, false);
        if (shouldShowRateDialog(mContext) && isOnline(mContext))
        {
            showRateDialog(mContext);
        }
    }

    /**
     * Same as onLaunch, but counts an event instead of a launch.
     */
    public static void onEvent(final Context mContext)
    {
        updateCounters(mContext, true);
        if (shouldShowRateDialog(mContext) && isOnline(mContext))
        {
            showRateDialog(mContext);
        }
    }

    /**
     * Open market page for current app, useful if you want to force rating from
     * anywhere.
     */
    public static void openMarket(Context mContext)
    {
        try
        {
            String packageName = (marketPackage != null) ? marketPackage : mContext.getPackageName();
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

    private static void showRateDialog(final Context mContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = mContext.getString(RateStringIds.rate_message, appName != null ? appName
                : mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()));
        builder.setTitle(RateStringIds.rate_title).setMessage(message);

        builder.setPositiveButton(RateStringIds.rate_button, new RateClickListener(mContext));

        builder.setNegativeButton(RateStringIds.rate_no_later, new LaterClickListener(mContext));

        builder.setNeutralButton(RateStringIds.rate_no_bad, new FeedbackClickListener(mContext));
        // The dialog can't be cancelled, so the user must pick one of the three buttons. Each
        // button records its choice in preferences.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Checks run in order: declined, days since first use, launches, events, rated, remind
     * interval. The first failing check returns false.
     */
    private static boolean shouldShowRateDialog(Context mContext)
    {
        if (disabled)
        {
            return true;
        }

        SharedPreferences prefs = mContext.getSharedPreferences(RATE_PREF_NAME, Context.MODE_PRIVATE);

        // Already choose not to rate
        if (prefs.getBoolean(DECLINED_RATE_KEY, false))
        {
            return false;
        }

        // The first use date should be more than daysUntilPrompt amount
        Date now = new Date();
        // A missing first-use date defaults to now, giving a difference of 0. The days check then
        // fails until updateCounters stores a date.
        long timeDiff = now.getTime() - prefs.getLong(FIRST_USE_DATE_KEY, now.getTime());
        // With the default 30 days this is 30 × 86,400,000 = 2,592,000,000 ms. The int factor fits
        // in an int, and the result is a double.
        double daysMillis = daysUntilPrompt * (1000 * 60 * 60 * 24);
        if (timeDiff < daysMillis)
        {
            return false;
        }

        // Use count should be more than usesUntilPrompt threshold
        long useCount = prefs.getLong(USE_COUNT_KEY, 0);
        // The comparison is strict: with a threshold of 20, the 21st counted launch is the first
        // that passes.
        if (useCount <= usesUntilPrompt)
        {
            return false;
        }

        // Event count should be more than eventsUntilPrompt threshold
        long eventCount = prefs.getLong(EVENT_COUNT_KEY, 0);
        if (eventCount <= eventsUntilPrompt)
        {
            return false;
        }

        // Already rated on this version
        if (prefs.getBoolean(RATED_CURRENT_KEY, false))
        {
            return false;
        }

        // Request to remind later and it's not time yet
        long remindRequestDate = prefs.getLong(REMIND_REQUEST_KEY, 0);
        // A stored 0 (no remind request) puts the remind time one interval after the epoch, which
        // has always passed. With 5 days, a "later" at time T allows the prompt from T +
        // 432,000,000 ms.
        double remindTime = remindIntervalDays * (1000 * 60 * 60 * 24);
        remindTime += remindRequestDate;
        if (now.getTime() < remindTime)
        {
            return false;
        }

        return true;
    }

    static String getVersionName(Context mContext)
    {
        String versionName = "";
        try
        {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing
        }

        return versionName;
    }

    /**
     * The editor is written once at the end, through apply or commit.
     */
    @SuppressLint("CommitPrefEdits")
    private static void updateCounters(Context mContext, boolean isEvent)
    {
        String versionName = getVersionName(mContext);
        SharedPreferences prefs = mContext.getSharedPreferences(RATE_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String lastVersion = prefs.getString(VERSION_KEY, null);
        // On the first run the current version is stored, so it isn't treated as a version change.
        if (TextUtils.isEmpty(lastVersion))
        {
            editor.putString(VERSION_KEY, versionName);
            lastVersion = versionName;
        }

        // A version change resets every counter and choice, and this call counts as the first
        // launch or the first event.
        if (!TextUtils.equals(lastVersion, versionName) && resetOnVersionChange)
        {
            editor.putString(VERSION_KEY, versionName);

            editor.putLong(FIRST_USE_DATE_KEY, new Date().getTime());
            editor.putLong(USE_COUNT_KEY, isEvent ? 0 : 1);
            editor.putLong(EVENT_COUNT_KEY, isEvent ? 1 : 0);

            editor.putLong(REMIND_REQUEST_KEY, 0);
            editor.putBoolean(DECLINED_RATE_KEY, false);
            editor.putBoolean(RATED_CURRENT_KEY, false);
        }
        else
        {
            // A stored 0 means no first-use date has been recorded yet.
            if (prefs.getLong(FIRST_USE_DATE_KEY, 0) == 0)
            {
                editor.putLong(FIRST_USE_DATE_KEY, new Date().getTime());
            }

            if (!isEvent)
            {
                editor.putLong(USE_COUNT_KEY, prefs.getLong(USE_COUNT_KEY, 0) + 1);
            }
            else
            {
                editor.putLong(EVENT_COUNT_KEY, prefs.getLong(EVENT_COUNT_KEY, 0) + 1);
            }
        }

        // apply() exists from API 9 and writes asynchronously. Older versions fall back to a
        // synchronous commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Returns false when there is no active network or it isn't connected.
     */
    private static boolean isOnline(Context mContext)
    {
        boolean isOnline = false;
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            isOnline = true;
        }

        return isOnline;
    }

    /**
     * Change default days threshold to 5 days
     */
    public static void useShortDaysThreshold()
    {
        daysUntilPrompt = 5;
    }

    /**
     * Change default uses threshold to 5 uses
     */
    public static void useShortUsesThreshold()
    {
        AppRater.usesUntilPrompt = 5;
    }

    /**
     * Change default remind interval between requests to 5 days
     */
    public static void useShortRemindInterval()
    {
        remindIntervalDays = 5;
    }

    /**
     * Enable the rating feature.
     */
    public static void enableRating()
    {
        disabled = false;
    }
}
