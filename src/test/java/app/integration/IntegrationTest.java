/*
 * Tests AppSetup's placement checks and view styling, and EventReporter's consent gate on crash
 * reports. Remote config is set by loading JSON into the platform SDK and applying it as a
 * download would; Play Pass is switched on through Prefs. Sizes are compared in pixels from
 * DimensionUtils so the assertions hold at the test's density.
 */
package app.integration;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.trumpet.ui.icon.TrumpetIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.host.AppBootstrap;
import app.host.FontCache;
import app.host.Prefs;
import net.zentetor.babysleep.Host;
import util.DimensionUtils;

/** AppSetup's placement gates and styles, EventReporter's crash reports. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {

    private final AppSetup setup = AppSetup.INSTANCE;

    @Test
    public void placementGatesFollowTheirFlagAndPlayPass() throws Exception {
        // Only the home carousel flag is false; the settings carousel and home icon have no entry
        // and show by default.
        Ivory_Java.Instance.LoadConfig("{\"remote_configs\":{\"trumpet_placements\":{\"carousel_home\":false}}}");
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig();
        assertFalse(setup.canShowHomeCarousel());
        assertTrue(setup.canShowSettingsCarousel() && AppSetup.canShowHomeIcon());
        // Play Pass hides the settings carousel and home icon regardless of their flags.
        Prefs.setHasPlayPass(true);
        assertFalse(setup.canShowSettingsCarousel() || AppSetup.canShowHomeIcon());
    }

    @Test
    public void stylesSetCapsSizeColourFontAndIconSize() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        setup.styleText(title);
        assertTrue(title.isAllCaps());
        assertEquals(DimensionUtils.dpToPx(context, 12f), title.getTextSize(), 0.5f);
        assertEquals(context.getColor(net.zentetor.babysleep.R.color.white), title.getCurrentTextColor());
        assertSame(FontCache.getDefaultTypeface(context), title.getTypeface()); // loaded once, cached
        assertNotNull(title.getTypeface());

        TrumpetIconView icon = new TrumpetIconView(context);
        // Gives the icon margin layout params so the end margin set by styleIcon can be read back.
        icon.setLayoutParams(new ViewGroup.MarginLayoutParams(1, 1));
        setup.styleIcon(icon);
        assertEquals(DimensionUtils.dpToPx(context, 10f), ((ViewGroup.MarginLayoutParams) icon.getLayoutParams()).getMarginEnd());
        ImageView image = (ImageView) icon.getChildAt(0);
        assertEquals(DimensionUtils.dpToPx(context, 22.97f), image.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void crashReportsOnlyWithPerformanceConsent() {
        // An error logged before consent is dropped rather than queued: after consent only the
        // later one reaches the crash log tag.
        EventReporter.INSTANCE.logError("before consent");
        AppBootstrap.onConsentReady(() -> kotlin.Unit.INSTANCE);
        Host.idle();
        EventReporter.INSTANCE.logError("after consent");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
        assertEquals("after consent", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).throwable.getMessage());
    }
}
