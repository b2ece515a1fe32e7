/*
 * Tests LocaleHelper's handling of a saved language code: with none set, wrapContext returns the
 * same context; "pt_BR" parses into language and country, and "de" yields a wrapped context whose
 * configuration's first locale is German.
 */
package app.host;

import android.content.Context;

import net.zentetor.babysleep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void savedLanguageParsesToLocaleAndWraps() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, LocaleHelper.wrapContext(app));
        LocaleHelper.setLanguage("pt_BR");
        assertEquals(new Locale("pt", "BR"), LocaleHelper.getLocale());
        // pt_BR maps to the English label, while de has its own German label.
        assertEquals(R.string.language_english, LocaleHelper.getLanguageResId());
        LocaleHelper.setLanguage("de");
        Context wrapped = LocaleHelper.wrapContext(app);
        assertEquals(new Locale("de"), wrapped.getResources().getConfiguration().getLocales().get(0));
        assertEquals(R.string.language_german, LocaleHelper.getLanguageResId());
    }
}
