/*
 * Thin wrappers that each put one key into a single-entry map and pass it, with a fixed event
 * name, to AnalyticsHelper.trackEventWithParams. This keeps event names and parameter keys
 * consistent for rating choices, writer launches, install confirmations and backup or restore
 * actions.
 */
package co.jalvanor.writer.sync;

import android.content.Context;

import co.jalvanor.writer.sync.util.AnalyticsHelper;

import java.util.HashMap;

public final class Analytics
{
    public static void trackRating(Context context, String type)
    {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("type", type);
        AnalyticsHelper.trackEventWithParams(context, "rating", params);
    }

    public static void trackOpenWriter(Context context, String which)
    {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("which", which);
        AnalyticsHelper.trackEventWithParams(context, "openWriter", params);
    }

    public static void trackInstallConfirm(Context context, String which)
    {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("which", which);
        AnalyticsHelper.trackEventWithParams(context, "installConfirm", params);
    }

    public static void trackBackup(Context context, boolean isBackup)
    {
        HashMap<String, String> params = new HashMap<String, String>(1);
        // One event name covers both directions, and the type parameter tells them apart.
        params.put("type", (isBackup ? "backup" : "restore"));
        AnalyticsHelper.trackEventWithParams(context, "backup", params);
    }
}
