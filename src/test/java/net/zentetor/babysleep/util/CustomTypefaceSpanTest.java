/*
 * Checks how CustomTypefaceSpan fakes styles. A paint asking for bold italic over the plain
 * DEFAULT typeface gets that typeface, fake bold and a -0.25 text skew. A bold paint over an
 * already bold typeface gets neither.
 */
package net.zentetor.babysleep.util;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CustomTypefaceSpan. */
@RunWith(RobolectricTestRunner.class)
public class CustomTypefaceSpanTest {

    /** Robolectric's Paint drops the fake-bold flag: this one keeps it. */
    static class Paint extends TextPaint {
        /**
         * Keeps the last value passed to setFakeBoldText.
         */
        boolean fakeBold;

        Paint(Typeface typeface) {
            setTypeface(typeface);
        }

        @Override
        public void setFakeBoldText(boolean fakeBoldText) {
            // Not passing the value to super keeps the flag readable in this field alone.
            fakeBold = fakeBoldText;
        }
    }

    @Test
    public void stylesTheTypefaceLacksAreFaked() {
        Paint paint = new Paint(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT).updateDrawState(paint);
        assertSame(Typeface.DEFAULT, paint.getTypeface());
        assertTrue(paint.fakeBold);
        assertEquals(-0.25f, paint.getTextSkewX(), 0f);

        Paint bold = new Paint(Typeface.DEFAULT_BOLD);
        new CustomTypefaceSpan("sans-serif", Typeface.DEFAULT_BOLD).updateMeasureState(bold);
        assertFalse(bold.fakeBold);
        assertEquals(0f, bold.getTextSkewX(), 0f);
    }
}
