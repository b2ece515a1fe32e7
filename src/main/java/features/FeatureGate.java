package features;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The carousel's "back to the first promo" rule: a reset is due once per calendar day (local
 * time). The day of the last reset is kept in SharedPreferences, so the first carousel shown on a
 * new day starts at the first promo, and later ones that day keep their saved position.
 */
public final class FeatureGate {

    private static final String PREFS = "trumpet_feature_gate";
    private static final String KEY_LAST_RESET_DAY = "last_reset_day";

    private FeatureGate() {
    }

    public static boolean shouldResetPosition(Context context) {
        return prefs(context).getInt(KEY_LAST_RESET_DAY, -1) != today();
    }

    public static void onPositionReset(Context context) {
        prefs(context).edit().putInt(KEY_LAST_RESET_DAY, today()).apply();
    }

    /** The local date as yyyy * 1000 + day of year, e.g. 2024 * 1000 + 32 for 1 February 2024. */
    private static int today() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
