/*
 * Routes the app's ad moments through the Ivory SDK. Screen actions are emitted as named events,
 * and a banner view is handed to listeners once the SDK has one. A prestitial interstitial is
 * shown at most once per process, and only after remote config is applied and an interstitial has
 * loaded. For that reason checkForPrestitial is called from both of those triggers, and the one
 * that arrives second can pass. Some events mute audio before they are emitted and restore it in
 * the SDK's completion callback, which also runs the caller's DismissAction; pro users get no ads
 * through canShowAds.
 */
package net.zentetor.babysleep.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torverel.ivorysdk.core.Ivory_Java;

import app.remoteconfig.RemoteConfigManager;

import net.zentetor.babysleep.App;

import app.host.AudioVolumeController;
import app.host.Prefs;

public class AdsManager {

    private static final String TAG = "AdsManager";

    private static final String BANNER_ID = "banner";

    /**
     * Static, so the prestitial is shown at most once per process; it is set only after the show
     * event has been emitted.
     */
    private static boolean prestitialDisplayed;
    private static boolean sInitializationStarted;

    private static void checkForPrestitial() {
        // Both conditions are checked on each call, so whichever of the remote-config and
        // interstitial-loaded triggers comes second is the one that can show the prestitial.
        if (!RemoteConfigManager.INSTANCE.isConfigApplied() || !RemoteConfigManager.INSTANCE.isPrestitialEnabled()) return;
        if (Ivory_Java.Instance.Ads.IsInterstitialLoaded("interstitial") && !prestitialDisplayed) {
            AudioVolumeController.getInstance(App.getAppContext()).mute();
            // The volume comes back only when the SDK invokes this callback, so the app stays
            // muted until then.
            Ivory_Java.Instance.Events.Emit("show_prestitial", (eventName, eventData) -> AudioVolumeController.getInstance(App.getAppContext()).restoreVolume());
            prestitialDisplayed = true;
        }
    }

    private static void debugLog(@NonNull String message, @Nullable Exception exception) {
    }

    private static void debugLog(@NonNull String message) {
    }

    public static void disableAds() {
        try {
            Ivory_Java.Instance.Ads.Disable();
        } catch (Exception e) {
            debugLog("disableAds ERROR", e);
        }
    }

    private static View getBannerView() {
        return Ivory_Java.Instance.Ads.GetBannerView(BANNER_ID);
    }

    public static void initialize() {
        // Pro users never register the listener, and the started flag keeps repeated calls from
        // adding a second one.
        if (!canShowAds() || sInitializationStarted) return;
        sInitializationStarted = true;
        Ivory_Java.Instance.Events.AddOneTimeListener(
                Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded,
                (e, v) -> checkForPrestitial()
        );
    }

    public static boolean isAdFree() {
        return Prefs.isPro();
    }

    public static void onBannerLoaded(OnBannerLoadedListener listener) {
        View bannerView = getBannerView();
        if (bannerView != null) {
            listener.onBannerLoaded(bannerView);
        } else {
            // With no banner yet, this waits for the SDK's banner-loaded event and reads the view
            // again; if it is still null, this path never calls the listener.
            Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (e, v) -> {
                final View loadedView = getBannerView();
                if (loadedView != null) {
                    // The event callback is posted to the main looper before the listener runs,
                    // whereas the branch above calls the listener directly on the caller's thread.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onBannerLoaded(loadedView));
                }
            });
        }
    }

    public static void onHumSelected(DismissAction action) {
        AudioVolumeController.getInstance(App.getAppContext()).mute();
        // Like onTimerSet, this mutes before emitting and restores the volume before running the
        // action, so the action runs at normal volume.
        Ivory_Java.Instance.Events.Emit("on_hum_selected", (e, v) -> {
            AudioVolumeController.getInstance(App.getAppContext()).restoreVolume();
            if (action != null) action.execute();
        });
    }

    public static void onPauseClicked() {
        Ivory_Java.Instance.Events.Emit("on_pause_clicked");
    }

    public static void onPlayClicked(DismissAction action) {
        Ivory_Java.Instance.Events.Emit("on_play_clicked", (e, v) -> {
            if (action != null) action.execute();
        });
    }

    public static void onRemoteConfigLoaded() {
        checkForPrestitial();
    }

    public static void onSoundClicked(@Nullable DismissAction action) {
        try {
            Ivory_Java.Instance.Events.Emit("on_sound_clicked", (e, v) -> {
                if (action != null) action.execute();
            });
        } catch (Exception e) {
            debugLog("showInterstitial ERROR", e);
        }
    }

    public static void onTimerFinished() {
        Ivory_Java.Instance.Events.Emit("on_timer_finished");
    }

    public static void onTimerSet(DismissAction action) {
        AudioVolumeController.getInstance(App.getAppContext()).mute();
        Ivory_Java.Instance.Events.Emit("on_timer_set", (e, v) -> {
            AudioVolumeController.getInstance(App.getAppContext()).restoreVolume();
            if (action != null) action.execute();
        });
    }

    public static void showBanner() {
        Ivory_Java.Instance.Ads.ShowBanner(BANNER_ID);
    }

    public static boolean canShowAds() {
        return !isAdFree();
    }

    public interface DismissAction {

        void execute();
    }

    public interface OnBannerLoadedListener {

        void onBannerLoaded(View bannerView);
    }
}
