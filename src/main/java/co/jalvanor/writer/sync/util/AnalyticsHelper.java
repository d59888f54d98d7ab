/*
 * Static wrappers that pass session start, session end and event tracking calls to b_2. Event
 * calls can carry a parameter map and an int value. The three event methods skip the call when the
 * context is null, but the session methods do not check.
 */
package co.jalvanor.writer.sync.util;

import android.content.Context;

import java.util.Map;

public final class AnalyticsHelper {

	static {
		// Runs once, when this class is first loaded.
		com.b.a.b_2.a();
	}

	public static void startSession(final Context context) {
		com.b.a.b_2.b(context);
	}

	public static void endSession(final Context context) {
		com.b.a.b_2.a(context);
	}

	public static void trackEvent(final Context context, String tag) {
		if (context != null) {
			com.b.a.b_2.a(context, tag);
		}
	}

	public static void trackEventWithParams(final Context context, String tag,
			Map<String, String> map) {
		if (context != null) {
			com.b.a.b_2.a(context, tag, map);
		}
	}

	public static void trackEventWithParamsAndValue(final Context context,
			String tag, Map<String, String> map, int value) {
		if (context != null) {
			com.b.a.b_2.a(context, tag, map, value);
		}
	}
}
