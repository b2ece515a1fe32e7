// Stand-in for the SafeDK SDK (not available here): its logger writes to Logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
