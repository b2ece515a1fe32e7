/*
 * Drives MainActivity, SettingsActivity and the ad SDK under Robolectric against the billing stub,
 * which lets a purchase flow end paid only for products a test registered with
 * addOwnedPurchaseForTests and answers USER_CANCELED for the rest. Each test checks outcomes the
 * user would see, such as dialog rows, dialog messages, view visibility and the SDK banner. It
 * also checks stored state: the pro preference, PurchaseStore and the engine's SharedPreferences.
 * The registered products live in a static map in the stub, so clearOwned empties it after every
 * test.
 */
package net.zentetor.babysleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.android.billingclient.api.BillingClient;
import com.torverel.ivorysdk.core.Ivory_Java;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.util.*;
import app.host.*;
import billing.PurchaseStore;
import model.PromotionProduct;
import net.zentetor.babysleep.ads.AdsManager;
import net.zentetor.babysleep.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Product ids as the app uses them, so stub registrations and PurchaseStore results compare
     * with the app's own ids.
     */
    private static final String AD_FREE = PromotionProduct.AD_FREE.getId();
    private static final String SUB = PromotionProduct.SUBSCRIPTION_YEARLY.getId();
    /**
     * Expected rows of the subscription dialog: YEARLY is the single plain row, and OFFER adds the
     * special-offer row.
     */
    private static final List<String> YEARLY = Arrays.asList("Yearly subscription");
    private static final List<String> OFFER = Arrays.asList("Yearly subscription", "Yearly subscription, special offer");

    /**
     * Records the purchase error callbacks instead of handling them. The -100 start value matches
     * none of the stub's response codes, so it shows that onErrorDuringPurchase was never called.
     */
    public static class Home extends MainActivity {
        int error = -100;
        boolean networkError;
        @Override public void onErrorDuringPurchase(int code) { error = code; }
        @Override public void onNetworkErrorDuringPurchase() { networkError = true; }
    }

    /**
     * The stub's owned products are static and outlive a test, so they are cleared here. Without
     * this, a product registered in one test would count as owned in the next.
     */
    @After public void clearOwned() { BillingClient.clearOwnedPurchasesForTests(); }

    /**
     * Returns the item texts of an AlertDialog's list. A dialog with only a message has no list
     * view, so the null check makes it give an empty list.
     */
    private static List<String> rows(Dialog dialog) {
        List<String> rows = new ArrayList<>();
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    /**
     * Goes over every dialog shown since the test began, dismissed ones included. A count that
     * stays 1 after a second trigger therefore means no new dialog opened.
     */
    private static int shown(List<String> rows) {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (rows(d).equals(rows)) count++;
        return count;
    }

    private static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /**
     * Text of the platform message view of the newest dialog; this only works for message dialogs,
     * since a list dialog has no such view.
     */
    private static String latestMessage() {
        return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The ad SDK's view for the "banner" placement; the tests read null here as ads stopped or
     * never started.
     */
    private static View sdkBanner() { return Ivory_Java.Instance.Ads.GetBannerView("banner"); }

    private static boolean adFree() { return Prefs.getValue(Prefs.proVersionPurchasedKey); }

    @Test
    public void bannerCloseOpensSubscriptionAndPurchasesEndAsBillingAnswers() {
        // Marks the welcome screen as already seen, so this launch goes straight to the home
        // screen.
        Prefs.putValue(Prefs.welcomeScreenShownKey, true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Host.idle();
        View banner = home.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // One child in the container means the banner ad was attached.
        assertEquals(1, ((ViewGroup) banner.findViewById(R.id.banner_container)).getChildCount());
        banner.findViewById(R.id.close_button).performClick();
        assertEquals(YEARLY, rows(latest()));
        ((AlertDialog) latest()).getListView().performItemClick(null, 0, 0);
        // Nothing is registered in the stub yet, so the flow ends USER_CANCELED and reaches
        // onErrorDuringPurchase with that code.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, home.error);
        assertFalse(home.networkError || Prefs.isPro());

        // the promo SDK buys remove-ads, paid this time: ads hidden and disabled
        assertNotNull(sdkBanner());
        // Registered before onPurchase because the stub completes a flow only for products that
        // are already registered.
        BillingClient.addOwnedPurchaseForTests(AD_FREE, BillingClient.ProductType.INAPP);
        home.onPurchase(AD_FREE);
        assertTrue(adFree());
        assertEquals(Arrays.asList(AD_FREE), PurchaseStore.getOwnedProducts());
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(sdkBanner());

        // This activity is only created, never started or resumed. Its purchase attempt must end
        // in onNetworkErrorDuringPurchase while error keeps -100.
        Home early = Robolectric.buildActivity(Home.class).create().get(); // billing not connected yet
        early.onPurchase(PromotionProduct.SUBSCRIPTION_YEARLY.getId());
        assertTrue(early.networkError);
        assertEquals(-100, early.error);
    }

    @Test
    public void prestitialNeedsItsFlagAndShowsOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioVolumeController volume = AudioVolumeController.getInstance(app);
        Host.launchHome();
        // Sets a volume of 7 that the prestitial has to save before muting; a saved value of 0
        // means it did not run.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded, "interstitial");
        assertEquals(0, volume.getSavedVolume()); // res/raw/config: prestitial_enabled false

        // Turns the prestitial flag on through the SDK's remote config, then applies it before the
        // app is told the config loaded.
        Ivory_Java.Instance.LoadConfig("{\"remote_configs\":{\"prestitial_enabled\":true}}");
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig();
        AdsManager.onRemoteConfigLoaded();
        assertEquals(7, volume.getSavedVolume()); // muted for it (then restored)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The volume is now 3, so a second prestitial would have saved 3; the saved 7 shows it ran
        // only once.
        AdsManager.onRemoteConfigLoaded();
        assertEquals(7, volume.getSavedVolume());
    }

    @Test
    public void ownedRemoveAdsAtStartMakesAdFree() {
        // Owned before launch, so the startup purchase query finds it without any purchase flow.
        BillingClient.addOwnedPurchaseForTests(AD_FREE, BillingClient.ProductType.INAPP);
        MainActivity home = Host.launchHome().get();
        assertTrue(adFree());
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        assertNull(sdkBanner()); // ads never started
        assertEquals(0, shown(OFFER) + shown(YEARLY)); // no offer either
    }

    /** Remove-ads and a subscription owned on a previous run, gone now. */
    @Test
    public void lostRemoveAdsAtNextStartBringsBannerBack() {
        // The preferences still claim both products, but the stub owns nothing, because the
        // previous test's products were cleared. The startup query must therefore reset the flag
        // and empty PurchaseStore.
        Prefs.putValue(Prefs.proVersionPurchasedKey, true);
        Prefs.setOwnedPurchases(new HashSet<>(Arrays.asList(AD_FREE, SUB)));
        View banner = Host.launchHome().get().findViewById(R.id.adView);
        assertFalse(adFree());
        assertTrue(PurchaseStore.getOwnedProducts().isEmpty() && PurchaseStore.getOwnedSubscriptions().isEmpty());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, ((ViewGroup) banner.findViewById(R.id.banner_container)).getChildCount());
    }

    /** A subscription owned at start is ad-free; the subscribe link then does nothing. */
    @Test
    public void ownedSubscriptionAtStartMakesAdFree() {
        BillingClient.addOwnedPurchaseForTests(SUB, BillingClient.ProductType.SUBS);
        ActivityController<MainActivity> home = Host.launchHome();
        assertTrue(adFree() && Prefs.isPro());
        assertEquals(View.GONE, home.get().findViewById(R.id.adView).getVisibility());
        assertNull(sdkBanner());
        // Delivers the subscribe deep link to the running activity; for a pro user it must open
        // neither subscription dialog.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("babysleep://subscribe")));
        assertEquals(0, shown(OFFER) + shown(YEARLY));
    }

    /** The subscription bought from the banner's close button hides the ads. */
    @Test
    public void subscriptionBoughtOnHomeMakesAdFree() {
        MainActivity home = Host.launchHome().get();
        home.findViewById(R.id.close_button).performClick();
        // Registered after the dialog opened but before its row is tapped, since the stub checks
        // ownership only when the billing flow launches.
        BillingClient.addOwnedPurchaseForTests(SUB, BillingClient.ProductType.SUBS);
        ((AlertDialog) latest()).getListView().performItemClick(null, 0, 0);
        assertTrue(adFree());
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        assertNull(sdkBanner());
    }

    /** Settings' Remove ads row, unpaid and then sellable. */
    @Test
    public void settingsRemoveAdsRowBuysRemoveAds() {
        // The menu starts SettingsActivity only as a recorded intent. Robolectric launches
        // nothing, so the test builds the activity from that intent.
        Host.launchHome().get().findViewById(R.id.menu).performClick();
        Intent open = Host.nextStarted();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        View removeAds = settings.findViewById(R.id.remove_ads_button);
        removeAds.performClick();
        assertEquals(Arrays.asList("Remove ads"), rows(latest()));
        ((AlertDialog) latest()).getListView().performItemClick(null, 0, 0);
        // The first tap is cancelled by the stub, so nothing is owned and the row stays for
        // another try.
        assertFalse(adFree());
        assertTrue(PurchaseStore.getOwnedProducts().isEmpty());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        BillingClient.addOwnedPurchaseForTests(AD_FREE, BillingClient.ProductType.INAPP);
        removeAds.performClick();
        ((AlertDialog) latest()).getListView().performItemClick(null, 0, 0);
        assertTrue(adFree());
        assertEquals(View.GONE, removeAds.getVisibility());
        // Once ad-free, the more-lullabies row hides and the share row shows in its place.
        assertEquals(View.GONE, settings.findViewById(R.id.more_lullabies_button).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.share_row).getVisibility());
    }

    /** Play Pass is pro. */
    @Test
    public void subscribeLinkOpensSubscriptionOnlyForNonPro() {
        Prefs.putValue(Prefs.welcomeScreenShownKey, true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("babysleep://subscribe"));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, link).setup();
        Host.idle();
        assertEquals(1, shown(YEARLY));

        // Forces Play Pass, which the app treats as pro. Reopening with the same link keeps the
        // count at 1 and hides the banner.
        Prefs.setForcePlayPass(true);
        home.pause().stop().newIntent(link).start().resume();
        Host.idle();
        assertEquals(1, shown(YEARLY));
        assertEquals(View.GONE, home.get().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void promoFlowOffersThenAsksOrRatesThenShowsPostPromo() {
        MainActivity home = Host.launchHome().get();
        // Here the welcome screen was not marked seen. The first launch asks for the notification
        // permission and then shows the two-row offer.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(OFFER, rows(latest())); // the offer, and no post-promo hook after it

        // first run went through the welcome screen; permission granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startup.StartupGate.prepare();
        Host.launchHome();
        assertEquals("This version brings fixes and improvements.", latestMessage());
        // Moves the paused main looper 500 ms forward so the delayed rating dialog gets shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Rate us", latestMessage());
    }

    /**
     * Counts the comma-separated entries stored under key. An empty string is checked first
     * because "".split(",") yields one empty element, so "" gives 0 and "a,b" gives 2.
     */
    private static int counted(String key) { // the engine's timestamps
        String times = RuntimeEnvironment.getApplication().getSharedPreferences("subscriptions_engine", 0).getString(key, "");
        return times.isEmpty() ? 0 : times.split(",").length;
    }

    @Test
    public void engineCountsForegroundAndActionsNotRotation() {
        ActivityController<MainActivity> home = Host.launchHome();
        // The first launch counts one session; recreate() is a rotation-style restart and must not
        // add a second.
        assertEquals(1, counted("sessions"));
        home.recreate();
        Host.idle();
        assertEquals(1, counted("sessions"));
        assertEquals(0, counted("actions"));
        ((ViewGroup) home.get().findViewById(R.id.lullaby_list)).getChildAt(0).performClick();
        // Choosing a lullaby and pressing play are the two actions counted.
        home.get().findViewById(R.id.player_play_pause).performClick();
        assertEquals(2, counted("actions"));
        // Leaving and re-entering the foreground is what adds a session.
        home.pause().stop().start().resume();
        assertEquals(2, counted("sessions"));
    }
}
