/*
 * Tests Prefs.init's version migration, each test clearing Prefs' static preferences field by
 * reflection so init runs again as on a fresh start. A stored version of 1 is raised to 2 and
 * marks the welcome screen as seen; with no stored version the welcome flag stays false.
 */
package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private static void initFresh(Context context) throws Exception {
        Field field = Prefs.class.getDeclaredField("preferences");
        field.setAccessible(true);
        field.set(null, null);
        Prefs.init(context);
    }

    @Test
    public void migrationFromVersionOneMarksWelcomeShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the version is on disk before init reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PREFS_VERSION", 1).commit();
        initFresh(context);
        assertTrue(Prefs.getValue(Prefs.welcomeScreenShownKey));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("PREFS_VERSION", 0));
    }

    @Test
    public void freshInstallKeepsWelcomeUnseen() throws Exception {
        initFresh(RuntimeEnvironment.getApplication());
        assertFalse(Prefs.getValue(Prefs.welcomeScreenShownKey));
    }
}
