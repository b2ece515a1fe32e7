package home;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import app.host.Prefs;

import net.zentetor.babysleep.R;

/**
 * App-level hooks: one at app creation, one at the end of the startup promo flow.
 */
public class AppHooks {

    private static final String TAG = "AppHooks";

    public static void onAppCreate(Application application) {
        Log.d(TAG, "App created: " + application.getPackageName());
    }

    /**
     * Shows "What's new" once per app version code.
     */
    public static void showPostPromo(Activity activity) {
        int versionCode;
        try {
            versionCode = (int) PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
        if (Prefs.isWhatsNewDisplayed(versionCode)) return;
        Prefs.setWhatsNewDisplayed(versionCode);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.whats_new_title)
                .setMessage(R.string.whats_new_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
