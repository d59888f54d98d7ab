/*
 * Application subclass that holds process-wide state. At creation it saves itself as the app
 * context and forces ViewConfiguration's private menu-key flag off. It also builds the writer
 * folder path on external storage lazily and bundles the rater setup that MainActivity runs on
 * each creation.
 */
package co.jalvanor.writer.sync;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.ViewConfiguration;

import co.jalvanor.rater.AppRater;

import java.lang.reflect.Field;

public class EasyApp extends Application
{
    private static final String TAG = EasyApp.class.getSimpleName();

    private static Context      appContext;

    private static String       writerDirectory;

    @Override
    public void onCreate()
    {
        super.onCreate();

        appContext = this;

        // disable menu key in action bar
        ViewConfiguration config = ViewConfiguration.get(this);

        // Only devices that report a menu key need the change; if the field is missing, the
        // exception is ignored and the default stays.
        if (config.hasPermanentMenuKey())
        {
            try
            {
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

                if (menuKeyField != null)
                {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            }
            catch (Exception ex)
            {
                // Ignore
            }
        }
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static String getWriterDirectory()
    {
        // Computed on the first call and cached, so later changes to the external storage root are
        // not seen.
        if (writerDirectory == null)
        {
            writerDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Writer";
        }

        return writerDirectory;
    }

    /**
     * The setters run before onLaunch because onLaunch reads the thresholds. With 5 days, 5 uses
     * and a 5-day remind interval, the dialog first shows on a launch at least 5 days after first
     * use once the stored use count exceeds 5, i.e. the sixth counted launch, and only when
     * online.
     */
    public static void configureRater(Activity activity)
    {
        AppRater.setFeedbackEmail(activity.getString(R.string.email_address));
        AppRater.setAppName(activity.getString(R.string.app_name));
        AppRater.enableRating();

        AppRater.setListener(new RateListener(activity));
        AppRater.useShortDaysThreshold();
        AppRater.useShortUsesThreshold();
        AppRater.useShortRemindInterval();

        AppRater.onLaunch(activity);
    }
}
