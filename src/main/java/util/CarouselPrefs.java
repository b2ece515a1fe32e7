/*
 * Keeps the carousel's collapsed flag and last promo position in a private preferences file of its
 * own, apart from the app's default preferences. Each setter saves with apply, so the disk write
 * is asynchronous but later reads in the same process already see the new value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The carousel's saved state: collapsed or not, and the promo position it was left at.
 */
public final class CarouselPrefs {

    private static final String PREFS = "trumpet_carousel";
    private static final String KEY_COLLAPSED = "collapsed";
    private static final String KEY_POSITION = "position";

    private CarouselPrefs() {
    }

    /**
     * Defaults are not collapsed and position 0 until the matching setter has run.
     */
    public static boolean isCollapsed(Context context) {
        return prefs(context).getBoolean(KEY_COLLAPSED, false);
    }

    public static void setCollapsed(Context context, boolean collapsed) {
        prefs(context).edit().putBoolean(KEY_COLLAPSED, collapsed).apply();
    }

    public static int getPosition(Context context) {
        return prefs(context).getInt(KEY_POSITION, 0);
    }

    public static void setPosition(Context context, int position) {
        prefs(context).edit().putInt(KEY_POSITION, position).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
