package startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import net.zentetor.babysleep.R;

/**
 * Asks the user to rate the app, at most once per install. "Rate" opens the app's store page.
 */
public class RatingPrompt {

    private static final String PREFS_NAME = "rating_prompt";
    private static final String KEY_SHOWN = "shown";

    /**
     * Implemented by the screen that hosts the prompt; the prompt reports nothing back.
     */
    public interface Listener {
    }

    public static void show(Activity activity, Listener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false)) return;
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rating_title, activity.getString(R.string.app_name)))
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> openStorePage(activity))
                .setNegativeButton(R.string.rating_not_now, null)
                .show();
    }

    private static void openStorePage(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
