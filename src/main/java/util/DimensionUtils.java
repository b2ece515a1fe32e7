package util;

import android.content.Context;

public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * dp to pixels at the screen's density, rounded: 16.5 dp at density 2.0 gives 33 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
