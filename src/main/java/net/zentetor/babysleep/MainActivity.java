/*
 * Home screen that plays sounds, runs a sleep timer and shows ads and purchase offers. Panel and
 * sheet callbacks change the playback controller and sleep timer held by the Analytics singleton,
 * then redraw the player panel. When AdsManager says ads may show, play, timer and human-sound
 * actions go through AdsManager with a callback that finishes the action; otherwise they run at
 * once. On first run it opens WelcomeActivity and defers the promo flow to onResume; otherwise the
 * promo flow starts once consent is ready.
 */
package net.zentetor.babysleep;

import billing.PurchaseStore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.torverel.trumpet.ui.icon.TrumpetIconView;
import com.safedk.android.utils.Logger;

import home.AppHooks;
import home.HumanControl;
import home.PlayerPanel;
import home.TimerControl;
import home.TimerPanel;

import engine.AppServices;
import engine.BillingParams;

import util.DimensionUtils;
import support.IntentRouter;

import core.Trumpet;

import app.host.AnalyticsEvents;
import app.host.AppBootstrap;
import app.host.NotificationPermission;
import app.host.Prefs;

import app.integration.AppSetup;

import app.remoteconfig.RemoteConfigManager;

import startup.RatingPrompt;
import startup.StartupGate;

import io.torverel.marketing.promo.MM_MarketingPromo;

import deeplink.LinkRouter;

import net.zentetor.babysleep.ads.AdsManager;
import net.zentetor.babysleep.ads.BannerAdView;
import net.zentetor.babysleep.modules.SleepTimer;
import net.zentetor.babysleep.settings.SettingsActivity;

import billing.BillingActivity;

import kotlin.Unit;

import analytics.AnalyticsEvent;
import analytics.ScreenEvent;

import promo.PromoLauncher;

import model.HumanSound;
import model.PromotionProduct;
import audio.Sound;

import marketing.PromoManager;

import state.Analytics;
import state.PlaybackController;

public class MainActivity extends BillingActivity implements
        PlayerPanel.Listener,
        TimerControl.Listener,
        HumanControl.Listener,
        TimerPanel.Listener,
        RatingPrompt.Listener,
        SleepTimer.TimerListener, Trumpet.TrumpetListener, MM_MarketingPromo.EventsListener {

    private TimerPanel timerPanel;
    private PlayerPanel playerPanel;
    private TimerControl timerControl;
    private HumanControl humanControl;
    private BannerAdView bannerView;
    private TrumpetIconView menuIcon;
    /**
     * Both are set when the welcome screen is launched. onResume clears launchingWelcome only once
     * the SDK is ready and then starts the promo flow. showWelcomeOnResume is cleared on the first
     * resume, which then shows a promo.
     */
    private boolean launchingWelcome = false;
    private boolean showWelcomeOnResume = false;

    /**
     * Kept so onDestroy can clear the same listener it gave to PromoManager. It stays null if the
     * promo flow never started.
     */
    private PromoManager.Listener promoListener = null;


    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected PromotionProduct getRemoveAdsProduct() {
        return PromotionProduct.AD_FREE;
    }

    @Override
    protected Prefs.Key<Boolean> getAdFreeFlag() {
        return Prefs.proVersionPurchasedKey;
    }

    /**
     * Runs the view updates on the UI thread, whatever thread delivers the callback.
     */
    @Override
    protected void onRemoveAdsPurchased() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_PURCHASED_OR_RESTORED);
        runOnUiThread(this::refreshAfterPurchase);

    }

    @Override
    protected void onRemoveAdsLost() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_LOST);
        // The banner is rebuilt only when the SDK is ready.
        if (AppBootstrap.isSdkReady()) {
            runOnUiThread(() -> setupBanner());
        }
    }

    @Override
    protected void onProductDetailsLoaded(ProductDetails productDetails) {}

    @Override
    public void onPurchase(@NonNull String productId) {
        // Hands the product ID to the inherited purchase flow.
        purchase(productId);
    }

    @Override
    public void onRestorePurchase() {}

    @Override
    public void onPreparePurchase(@NonNull String productId) {}

    /**
     * Called after a purchase and on every resume. Once ads are not allowed, it hides the banner,
     * tells AdsManager to stop ads and rebuilds the menu icon.
     */
    private void hideAdsIfDisabled() {
        if (!AdsManager.canShowAds()) {
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
            AdsManager.disableAds();
            setupTrumpetIcon();
        }
    }

    private void setupBanner() {
        // AdsManager is initialized before the banner is set up. The banner's dismiss action leads
        // to the subscription screen.
        AdsManager.initialize();
        bannerView.setup(this::onRemoveAdsDismissed);
    }

    private void setupTrumpetIcon() {
        menuIcon.setNotificationBadgeEnabled(true);
        menuIcon.setIconDrawableResource(R.drawable.ic_trumpet_menu);
        menuIcon.setIconStyle(MainActivity::styleIcon);
        menuIcon.setNotificationDotStyle(MainActivity::styleNotificationDot);
        menuIcon.setOnClickListener(this::onTrumpetClicked);
        // Visibility is set last, after styling, from AppSetup.canShowHomeIcon.
        updateTrumpetVisibility();
    }

    private void updateTrumpetVisibility() {
        if (menuIcon != null) {
            menuIcon.setVisibility(AppSetup.canShowHomeIcon() ? View.VISIBLE : View.GONE);
        }
    }

    private void showRatingPrompt() {
        // This runs 500 ms after being posted, so the activity may have finished by then.
        if (!isDestroyed() && !isFinishing()) {
            RatingPrompt.show(this,this);
        }
    }

    private void showSubscribeScreen(boolean buyFullVersion) {
        // The subscription screen with a promo opens only when ads can show and the event layer
        // reports an offer. In any other case the fallback screen is used.
        if (AdsManager.canShowAds() && AppServices.getEvents().isSubscriptionOffered()) {
            PurchaseStore.openSubscriptionWithPromo(this, true);
        } else {
            PromoLauncher.showSubscribeFallback(this);
        }
    }

    /**
     * Registered as the PromoManager listener. It schedules the rating prompt or subscription
     * offer. The post-promo screen is shown only when requestIfNeeded returns false.
     */
    private void afterPromoCheck() {
        checkPromoDelayed();
        if (!NotificationPermission.requestIfNeeded(this)) {
            AppHooks.showPostPromo(this);
        }
    }

    private void onRemoveAdsDismissed(View view) {
        AnalyticsEvents.logEventWithParams(AnalyticsEvent.REMOVE_ADS_CLICKED, "dismiss_button");
        PurchaseStore.openSubscription(this);
    }

    private void bindMenuClick() {
        View menu = findViewById(R.id.menu);
        menu.setOnClickListener(this::openSettings);
    }

    private void openSettings(View view) {
        AnalyticsEvents.logEvent(AnalyticsEvent.THREE_DOTS_CLICKED);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivitySafely(this, intent);
    }

    /**
     * Reached from the consent callback in onCreate, or from onResume after the welcome screen.
     * The listener is set before attach, and the ad-free state is passed last.
     */
    private void startPromoFlow() {
            setupBanner();
            AnalyticsEvents.logPurchaseStatus();

            promoListener = this::afterPromoCheck;
            PromoManager manager = PromoManager.instance;
            manager.setListener(promoListener);
            manager.attach(this);
            manager.setAdFree(AdsManager.isAdFree());
        }

    /**
     * Returns null as the Kotlin Unit the style callback expects. The dot's layout params must be
     * MarginLayoutParams for the cast to succeed. The margins are 16.5 dp top and 13.5 dp end,
     * converted to pixels.
     */
    private static Unit styleNotificationDot(View dot) {
        Context context = dot.getContext();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dot.getLayoutParams();
        layoutParams.topMargin = (DimensionUtils.dpToPx(context,16.5f));
        layoutParams.setMarginEnd(DimensionUtils.dpToPx(context,13.5f));
        return null;
    }

    private void onTrumpetClicked(View view) {
        AnalyticsEvents.logTrumpetIcon();

        // Promos are marked seen before they are shown, from the home screen.
        Trumpet.getInstance().markPromosSeen();
        Trumpet.getInstance().showPromos(this, "home");
    }

    /**
     * Width wraps the drawable and height is fixed at 22.97 dp in pixels. Returns null as Unit.
     */
    private static Unit styleIcon(ImageView icon) {
        Context context = icon.getContext();
        icon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        icon.getLayoutParams().height = DimensionUtils.dpToPx(context,22.97f);
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Also refreshes the timer panel so it reflects the new purchase state.
     */
    private void refreshAfterPurchase() {
        hideAdsIfDisabled();
        updateTrumpetVisibility();

        if (timerPanel != null) {
            timerPanel.refresh();
        }
    }

    private void startPlayback() {
        getSoundState().play();
        playerPanel.showPlaying();
    }

    private void handleDeepLink(@Nullable Intent intent) {
        if (LinkRouter.routeLink(this, intent)) return;
        if (IntentRouter.route(this, intent)) return;

        String url = intent != null ? intent.getDataString() : null;
        if (TextUtils.isEmpty(url)) return;
        if (url.startsWith("babysleep://" + "subscribe") && !Prefs.isPro()) {
            PurchaseStore.openSubscription(this);
        }
    }

    /**
     * The new sound is added before the old one is removed. A null soundRemoved means nothing is
     * replaced.
     */
    private void applySoundPair(HumanSound soundPlayed, HumanSound soundRemoved) {
        getSoundState().add(soundPlayed);
        if (soundRemoved != null) {
            getSoundState().remove(soundRemoved);
        }
        refreshPlayerUi();
    }

    /**
     * Shows the remaining seconds while the shared timer runs, and hides the timer otherwise.
     */
    private void updateTimerView() {
        SleepTimer timer = getTimerState();
        if(timer.isRunning()) {
            playerPanel.showTimer(timer.getRemainingSeconds());
        } else {
            playerPanel.hideTimer();
        }
    }

    private void applyTimerSelection(long millis) {
        // Integer division truncates, for example 90,500 ms gives 90 seconds.
        int timerLength = (int) (millis / 1000); // millis to seconds
        getTimerState().start(timerLength);
        updateTimerView();
    }

    /**
     * The flag is read on each call, so until the Continue button stores it, every onCreate and
     * onNewIntent opens the welcome screen again. Returns true so callers skip the rest of their
     * work.
     */
    private boolean showWelcomeIfNeeded() {
        if (Prefs.getValue(Prefs.welcomeScreenShownKey)) return false;
        launchingWelcome = true;
        showWelcomeOnResume = true;
        startActivitySafely(this, new Intent(this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        return true;
    }

    /**
     * When StartupGate is ready, the rating prompt is posted to the main looper 500 ms later.
     * Otherwise the event layer is asked for a subscription offer, and showSubscribeScreen is the
     * callback.
     */
    private void checkPromoDelayed() {
        if (StartupGate.isReady()) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showRatingPrompt, 500);
        } else {
            AppServices.getEvents().requestSubscriptionOffer(this::showSubscribeScreen);
        }
    }

    /**
     * Logs and posts a sound_selected event, then adds the new sound before removing the previous
     * one, if there was one.
     */
    @Override
    public void onSoundSelected(Sound sound, Sound previous) {
        AnalyticsEvents.logEventWithParams(AnalyticsEvent.SOUND_SELECTED, sound.toString());
        AppServices.getEvents().post(BillingParams.event("sound_selected"));
        getSoundState().add(sound);
        if (previous != null) {
            getSoundState().remove(previous);
        }
        refreshPlayerUi();
    }

    @Override
    public void onSoundDeselected(Sound sound) {
        AnalyticsEvents.logEventWithParams(AnalyticsEvent.SOUND_DESELECTED, sound.toString());
        getSoundState().remove(sound);
        refreshPlayerUi();
    }

    @Override
    public void onTimerClicked() {
        AnalyticsEvents.logEvent(AnalyticsEvent.TIMER_CLICKED);
        timerControl.open();
    }

    @Override
    public void onTimerCancelled() {
        AnalyticsEvents.logEvent(AnalyticsEvent.TIMER_CANCELLED);
        getTimerState().cancel();
        updateTimerView();
    }

    @Override
    public void onPauseClicked() {
        // AdsManager is told about the pause, but unlike play, the pause takes effect at once
        // without waiting for a callback.
        if (AdsManager.canShowAds()) {
            AdsManager.onPauseClicked();
        }

        AnalyticsEvents.logEvent(AnalyticsEvent.PAUSE_CLICKED);
        getSoundState().pause();
        playerPanel.showPaused();
    }

    @Override
    public void onHumanSoundSelected(HumanSound humanSound, HumanSound previous) {
        // Compares by reference. Picking the same sound again is only logged. With ads enabled,
        // the change is applied only when AdsManager calls back.
        if (humanSound != previous) {
            AnalyticsEvents.logEventWithParams(AnalyticsEvent.HUMAN_SOUND_SELECTED, humanSound.toString());
            if (AdsManager.canShowAds()) {
                AdsManager.onHumSelected(() -> applySoundPairFromAd(humanSound, previous));
            } else {
                applySoundPair(humanSound, previous);
            }
        } else {
            AnalyticsEvents.logEventWithParams(AnalyticsEvent.SAME_HUMAN_SOUND_SELECTED, humanSound.toString());
        }
    }

    @Override
    public void onHumanSoundCancelled(HumanSound humanSound) {
        // A null sound is ignored, with no log and no redraw.
        if (humanSound != null) {
            AnalyticsEvents.logEventWithParams(AnalyticsEvent.HUMAN_SOUND_CANCELLED, humanSound.toString());
            getSoundState().remove(humanSound);
            refreshPlayerUi();
        }
    }

    @Override
    public void onAdRefreshRequested() {
        if (bannerView != null) {
            bannerView.invalidateAd();
        }
    }

    @Override
    public void onAdRefreshCompleted() {
        if (bannerView != null) {
            bannerView.invalidateAd();
        }
    }

    @Override
    public void onTimerPanelTapped() {}

    @Override
    public void onTimerPanelUpdated() {
        // Forwards panel updates to the timer panel.
        timerPanel.updateTimer();
    }

    @Override
    public void emitIvoryEvent(@NonNull String eventName) {
        // Passes the Trumpet event name to AppBootstrap.
        AppBootstrap.emitEvent(eventName);
    }

    @Override
    public void onSubscribeClicked() {
        PurchaseStore.openSubscription(this);
    }

    @Override
    public void onTimerSelected(long millis) {
        // Logged in whole minutes, for example 1,800,000 ms becomes 30.
        AnalyticsEvents.logTimedEvent(AnalyticsEvent.TIMER_SELECTED, millis / 60000L);

        if (AdsManager.canShowAds()) {
            AdsManager.onTimerSet(() -> applyTimerFromAd(millis));
        } else {
            applyTimerSelection(millis);
        }
    }

    @Override
    public void onPlayClicked() {
        AnalyticsEvents.logEvent(AnalyticsEvent.PLAY_CLICKED);
        AppServices.getEvents().post(BillingParams.event("play_clicked"));
        // With ads enabled, playback starts only when AdsManager calls startPlayback.
        if (AdsManager.canShowAds()) {
            AdsManager.onPlayClicked(this::startPlayback);
        } else {
            startPlayback();
        }
    }

    @Override
    public void onErrorDuringPurchase(int responseCode) {}

    @Override
    public void onNetworkErrorDuringPurchase() {}

    @Override
    public void onTimerPanelOpened() {}

    @Override
    public void onTimerPanelClosed() {}

    @Override
    public void onHumanPanelOpened() {}

    @Override
    public void onHumanPanelClosed() {}

    @Override
    public void onBubbleClicked() {
        AnalyticsEvents.logEvent(AnalyticsEvent.BUBBLE_CLICKED);
        humanControl.toggle();
    }

    @Override
    public void onTick(int seconds) {
        // SleepTimer tick; the remaining seconds go straight to the player panel.
        playerPanel.showTimer(seconds);
    }

    @Override
    public void onFinish() {
        // Trigger timer-end interstitial if enabled
        if (AdsManager.canShowAds() && RemoteConfigManager.INSTANCE.isTimerEndInterstitialEnabled()) {
            AdsManager.onTimerFinished();
        }
        // Hides the timer and redraws the player from the current playback state.
        playerPanel.hideTimer();
        refreshPlayerUi();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The player panel gets the key first; super handles it only if the panel returns false.
        boolean result = playerPanel.handleKey(keyCode, event);
        return result || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // While either sheet is expanded, back closes it without calling super, so the activity
        // stays open.
        boolean consumed = false;
        // The timer sheet is checked before the human sheet, and one press closes at most one of
        // them.
        if (timerControl.isExpanded()) {
            timerControl.close();
            consumed = true;
        }
        if (!consumed && humanControl.isExpanded()) {
            humanControl.close();
            consumed = true;
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the inflated layout.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        timerPanel = new TimerPanel(findViewById(R.id.timerPanel), this);
        playerPanel = new PlayerPanel(findViewById(R.id.playerView), this);
        timerControl = new TimerControl(findViewById(R.id.number_sheet), this);
        humanControl = new HumanControl(findViewById(R.id.human_sheet), this);
        menuIcon = findViewById(R.id.menu_icon);
        bannerView = findViewById(R.id.adView);
        // The Trumpet listener is added before the welcome early return, so the removal in
        // onDestroy always matches it. When the welcome screen opens, the consent callback and the
        // launching intent's link are skipped here.
        Trumpet.getInstance().addListener(this);
        bindMenuClick();
        setupTrumpetIcon();
        if (showWelcomeIfNeeded()) return;
        AppBootstrap.onConsentReady(this::launchPromoFlow);


        handleDeepLink(getIntent());
        AnalyticsEvents.logHomePage();
    }

    /**
     * Returns null as the Kotlin Unit the consent callback expects.
     */
    private Unit launchPromoFlow() {
        startPromoFlow();
        return null;
    }


    @Override
    public void onDestroy() {
        Trumpet.getInstance().removeListener(this);
        PromoManager manager = PromoManager.instance;
        // Detaches and clears even if startPromoFlow never ran, in which case promoListener is
        // null.
        manager.detach(this);
        manager.clearListener(promoListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The welcome check comes first, so a new link is not routed until the welcome flag is
        // stored.
        if (showWelcomeIfNeeded()) return;
        handleDeepLink(intent);
    }

    /**
     * Fetched from the Analytics singleton on each call instead of being cached in a field.
     */
    private PlaybackController getSoundState() {
        return Analytics.getInstance().getPlaybackController();
    }

    private SleepTimer getTimerState(){
        return Analytics.getInstance().getSleepTimer();
    }

    @Override
    protected void onPause() {
        // The timer panel is paused before the activity itself.
        timerPanel.onHostPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bind sound controls
        Sound sound = getSoundState().getActiveSound();
        // Panels are rebound from the shared playback state, then the player is redrawn.
        // updateTimerUi clears the timer, and updateTimerView shows it again if it is still
        // running.
        timerPanel.bindSound(sound);
        timerPanel.show();
        // Bind human sound controls
        HumanSound humanSound = getSoundState().getHumanSound();
        humanControl.bindSelection(humanSound);

        refreshPlayerUi();
        updateTimerUi();
        updateTimerView();
        if (launchingWelcome && AppBootstrap.isSdkReady()) {
            launchingWelcome = false;
            startPromoFlow();
        }
        if (showWelcomeOnResume) {
            showWelcomeOnResume = false;
            PromoLauncher.showPromoOnResume(this);
        }
        hideAdsIfDisabled();
        AnalyticsEvents.logScreenEvent(ScreenEvent.HOME_SCREEN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Timer ticks and the finish callback reach this activity only between onStart and onStop.
        getTimerState().addListener(this);
    }

    @Override
    public void onStop() {
        getTimerState().removeListener(this);
        super.onStop();
    }

    @Override
    public void onTimerSound() {}

    @Override
    public void onTurnOffListener() {
    }

    private void applySoundPairFromAd(HumanSound humanSound, HumanSound previous) {
        applySoundPair(humanSound, previous);
    }

    private void applyTimerFromAd(long millis) {
        applyTimerSelection(millis);
    }

    private void refreshPlayerUi() {
        // Passes the main, secondary and human sounds to the player panel in one render call.
        playerPanel.render(getSoundState().getSound(), getSoundState().getSecondarySound(), getSoundState().getHumanSound());
    }

    private void updateTimerUi() {
        playerPanel.clearTimer();
    }

    // Logs the call, then starts the activity unless the intent is null
    public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if(intent == null){
			return;
		}
		context.startActivity(intent);
    }

    @Override
    public void onPlayerShown() {}

    @Override
    public void onPlayerHidden() {}
}
