/*
 * Small helpers for getting from a context or view to the activity or layout inflater it belongs
 * to.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * The activity a context belongs to, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity findActivity(Context context) {
        // Walks down the wrapper chain through getBaseContext; reaching a base that is not a
        // ContextWrapper, such as the application's base, ends the loop with null.
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    public static LayoutInflater layoutInflater(View view) {
        return LayoutInflater.from(view.getContext());
    }
}
