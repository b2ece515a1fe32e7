// Stand-in for the SafeDK SDK (not available here): its application hook only logs.
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDK", "appClassOnCreateBefore " + application.getPackageName());
    }
}
