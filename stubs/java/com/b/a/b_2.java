// Stand-in for the analytics library that AnalyticsHelper calls under its decompiled name: it
// records sessions and events in memory instead of sending them anywhere.
package com.b.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class b_2 {

    /**
     * What was recorded, in order: "start", "end", or the event name with its parameters and value.
     */
    public static final List<String> log = new ArrayList<>();

    private b_2() {
    }

    /** Initialises the library. */
    public static void a() {
    }

    /** Starts a session. */
    public static synchronized void b(Context context) {
        log.add("start");
    }

    /** Ends a session. */
    public static synchronized void a(Context context) {
        log.add("end");
    }

    public static void a(Context context, String event) {
        a(context, event, null, 0);
    }

    public static void a(Context context, String event, Map<String, String> params) {
        a(context, event, params, 0);
    }

    public static synchronized void a(Context context, String event, Map<String, String> params, int value) {
        log.add(event + (params == null ? "" : " " + params) + (value == 0 ? "" : " = " + value));
    }
}
