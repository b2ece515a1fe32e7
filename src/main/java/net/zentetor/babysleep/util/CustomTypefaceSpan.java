/*
 * Forces a chosen `Typeface` onto spanned text for both drawing and measuring, so measured widths
 * match what is drawn. When the paint's current style asks for bold or italic that the new
 * typeface lacks, it fakes them with fake-bold text and a −0.25 skew.
 */
package net.zentetor.babysleep.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyTypefaceStyle(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        if (tf != null) {
            // Keeps the style bits the old paint had but the new typeface lacks. For example, old
            // BOLD_ITALIC (3) and new BOLD (1) give 3 & ~1 = 2, so only italic is faked.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
        }
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypefaceStyle(textPaint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypefaceStyle(textPaint, typeface);
    }
}
