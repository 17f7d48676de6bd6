/*
 * Writes usage events to the debug log under one tag. Timed events keep their start time in a
 * concurrent map keyed by the event name, so endTimedEvent can log the elapsed milliseconds.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;

import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage events. No statistics service is linked in, so events go to the log; timed events log their duration.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Map<String, Long> timedEvents = new ConcurrentHashMap<String, Long>();

    public static void initStatisticSys() {
        AppLog.d(TAG, "init");
    }

    public static void onStartSession(Context context) {
        AppLog.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        AppLog.d(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        AppLog.d(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        AppLog.d(TAG, event + " " + params);
    }

    public static void logEvent(String event, boolean timed) {
        if (timed) {
            // Starting the same event again overwrites its start time, so only the latest start is
            // measured.
            timedEvents.put(event, System.currentTimeMillis());
        }
        AppLog.d(TAG, event);
    }

    public static void endTimedEvent(String event) {
        // Removing the entry lets each start be ended only once; ending an event that was never
        // started logs nothing. For example, a start at 1000 and an end at 4500 log "took 3500
        // ms".
        Long start = timedEvents.remove(event);
        if (start != null) {
            AppLog.d(TAG, event + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
