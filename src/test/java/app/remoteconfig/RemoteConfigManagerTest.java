/*
 * Tests RemoteConfigManager: what applying a remote config sets off, and the defaults used when
 * values are missing or malformed. Configs are loaded into the platform SDK as JSON and applied as
 * a download would be; work an apply posts to the main thread runs only once the looper is idled.
 */
package app.remoteconfig;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import com.torverel.ivorysdk.core.Ivory_Java;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.host.AudioVolumeController;
import engine.AppServices;
import model.PromotionProduct;
import net.zentetor.babysleep.Host;

/** Remote config. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    private static final RemoteConfigManager config = RemoteConfigManager.INSTANCE;

    /** The config server's answer: these remote configs, applied. */
    private static void apply(String configs) throws Exception {
        Ivory_Java.Instance.LoadConfig("{\"remote_configs\":" + configs + "}");
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig();
    }

    @Test
    public void appliedConfigRunsPrestitialAndDeferredInitOnMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertTrue(config.isConfigApplied()); // by App.onCreate, which posted what follows
        apply("{\"prestitial_enabled\":true,\"subscriptions_engine_configuration\":\"{}\"}");
        Ivory_Java.Instance.Ads.Initialize(); // an interstitial is ready
        AudioVolumeController volume = AudioVolumeController.getInstance(context);
        // Saved volume 0 and a still-offered subscription show that neither the prestitial nor the
        // deferred init has run before idling.
        assertEquals(0, volume.getSavedVolume()); // nothing ran yet
        assertTrue(AppServices.billing.isSubscriptionOffered());

        // Idling runs the posted prestitial, which saves 7 before muting and restores it in its
        // callback, and then the deferred init.
        Host.idle();
        // prestitial: muted (volume saved), restored in the event's callback
        assertEquals(7, volume.getSavedVolume());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // deferred init: the engine now follows the applied config, which lacks its keys
        assertFalse(AppServices.billing.isSubscriptionOffered());
    }

    @Test
    public void missingOrUnusableValuesFallBack() throws Exception {
        // trumpet_placements as an unparseable string makes all three placement flags fall back to
        // true; the unset monthly promo uses the built-in product id, while the yearly one takes
        // the given id.
        apply("{\"trumpet_placements\":\"{oops\",\"promo_yearly\":\"yearly_x\"}");
        assertTrue(RemoteConfigManager.isIconHomeEnabled() && RemoteConfigManager.isCarouselHomeEnabled()
                && RemoteConfigManager.isCarouselSettingsEnabled());
        assertEquals(PromotionProduct.MONTHLY_PROMOTION.getId(), config.getMonthlyPromoId());
        assertEquals("yearly_x", config.getYearlyPromoId());
        // The default engine configuration looks 365 days into history; email collection defaults
        // to 5 sessions with both email popups on, and prestitial and promotions off.
        assertEquals(365, new JSONObject(config.getSubscriptionsEngineConfig())
                .getInt("howFarIntoHistoryToLookToDetectSessionsAndActionsInDays"));
        assertEquals(5, config.getEmailCollectionAppSessions());
        assertTrue(config.isSessionEmailEnabled() && config.isSubEmailPopupEnabled());
        assertFalse(config.isPrestitialEnabled() || config.isPromotionsEnabled());

        apply("{\"trumpet_placements\":{\"icon_home\":\"maybe\"}}");
        assertTrue(RemoteConfigManager.isIconHomeEnabled()); // not a boolean
        assertTrue(RemoteConfigManager.isCarouselSettingsEnabled()); // missing
    }
}
