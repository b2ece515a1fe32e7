/*
 * Caches Typefaces by font resource id so each font resource is loaded at most once per process.
 * All lookups and inserts run under a lock on the shared table, so concurrent callers cannot load
 * the same font twice.
 */
package app.host;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public class FontCache {
    private static final Hashtable<Integer, Typeface> fontCache = new Hashtable<>();

    private static Typeface loadFont(Context context, int fontResId) {
        Typeface font = null;
        synchronized (fontCache) {
            if (!fontCache.containsKey(fontResId)) {
                try {
                    // Hashtable rejects null values, so if getFont returns null the put throws,
                    // the catch returns null, and nothing is cached.
                    font = ResourcesCompat.getFont(context, fontResId);
                    fontCache.put(fontResId, font);
                } catch (Exception e) {
                    // A failed load leaves no entry, so the next call for the same id tries
                    // loading again.
                    return null;
                }
            }
            return fontCache.get(fontResId);
        }
    }

    public static Typeface getDefaultTypeface(Context context) {
        return loadFont(context, R.font.montserrat_medium);
    }
}
