/*
 * Builds one text line per call and writes it under a single Logcat tag: errors go out with Log.e
 * and every other call with Log.i. The event methods start the line with the name and add optional
 * parts in a fixed order: data, then time, then bundle entries, then params, each as " key=value".
 * The class keeps no state, so any instance logs the same way.
 */
package analytics;

import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

import tracking.AnalyticsParam;

/**
 * The app's event log. Every call writes one line to Logcat under the tag "Analytics", holding the
 * event name and its parameters.
 */
public class AnalyticsLogger {
    private static final String TAG = "Analytics";

    public AnalyticsLogger() {
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        appendBundle(line, params);
        Log.i(TAG, line.toString());
    }

    /**
     * The data argument must be non-null because appendData calls isEmpty on it, and an empty
     * string adds nothing. For example, name "timer_selected", data "30" and one param named x
     * with value 5 give "timer_selected data=30 x=5".
     */
    public void logEventWithParams(String name, String data, AnalyticsParam... params) {
        StringBuilder line = new StringBuilder(name);
        appendData(line, data);
        appendParams(line, params);
        Log.i(TAG, line.toString());
    }

    /**
     * startTime is written unchanged and is not turned into a duration. extra may be null, which
     * adds no bundle entries.
     */
    public void logTimedEvent(String name, String data, Bundle extra, long startTime, AnalyticsParam... params) {
        StringBuilder line = new StringBuilder(name);
        appendData(line, data);
        line.append(" time=").append(startTime);
        appendBundle(line, extra);
        appendParams(line, params);
        Log.i(TAG, line.toString());
    }

    public void logScreenName(String screenName) {
        Log.i(TAG, "screen_name " + screenName);
    }

    public void logScreenEvent(String screenEvent) {
        Log.i(TAG, "screen " + screenEvent);
    }

    /**
     * The throwable goes into the message through its toString and is also passed as the third
     * argument, so Logcat prints its stack trace too.
     */
    public void logError(Throwable throwable) {
        Log.e(TAG, "error " + throwable, throwable);
    }

    private static void appendData(StringBuilder line, String data) {
        if (!data.isEmpty()) {
            line.append(" data=").append(data);
        }
    }

    private static void appendBundle(StringBuilder line, Bundle bundle) {
        if (bundle != null) {
            // Sorted so that the same parameters always give the same line.
            for (String key : new TreeSet<>(bundle.keySet())) {
                // Appending a null value writes "key=null" rather than failing.
                line.append(' ').append(key).append('=').append(bundle.get(key));
            }
        }
    }

    private static void appendParams(StringBuilder line, AnalyticsParam[] params) {
        // With no varargs passed, the array is empty and nothing is added. Entries keep the
        // caller's order, unlike bundle keys, which are sorted.
        for (AnalyticsParam param : params) {
            line.append(' ').append(param.getName()).append('=').append(param.getValue());
        }
    }
}
