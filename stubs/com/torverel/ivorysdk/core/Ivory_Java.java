// Stand-in for the maker's platform SDK (Ivory, not available here): an in-process event bus,
// remote configs read from the JSON of res/raw/config (no config server), placeholder ads (no ad
// server), consent, launch metrics and user id kept in SharedPreferences, and a debug overlay that
// draws nothing.
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Ivory_Java {

    private static final String TAG = "Ivory";
    private static final String PREFS_NAME = "ivory_sdk";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_USER_ID = "user_id";

    public static Ivory_Java Instance = new Ivory_Java();

    public final EventBus Events = new EventBus();
    public final AdsModule Ads = new AdsModule();
    public final Subsystem Analytics = new Subsystem("Analytics");
    public final Subsystem Profilers = new Subsystem("Profilers");
    public final Subsystem Notifications = new Subsystem("Notifications");
    public final RemoteConfigsModule RemoteConfigs = new RemoteConfigsModule();
    public final ConsentsModule Consents = new ConsentsModule();
    public final MetricsModule Metrics = new MetricsModule();
    public final UserProfileModule UserProfile = new UserProfileModule();
    public final DebugModule Debug = new DebugModule();

    private final Application application;
    private final SharedPreferences prefs;

    private Ivory_Java() {
        application = PlatformHelper.Instance.application;
        prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One launch per process: this singleton is created once per process.
        prefs.edit().putLong(KEY_LAUNCH_COUNT, prefs.getLong(KEY_LAUNCH_COUNT, 0L) + 1L).apply();
    }

    /** Keeps the remote-config defaults of a JSON {"remote_configs": {...}}. */
    public void LoadConfig(String json) throws JSONException {
        JSONObject configs = new JSONObject(json).optJSONObject("remote_configs");
        RemoteConfigs.defaults = configs != null ? configs : new JSONObject();
    }

    public interface EventListener {

        void invoke(String eventName, String data);
    }

    /** Returns true when it is to be removed. */
    public interface RemovableListener {

        boolean invoke(String eventName, String data);
    }

    public enum SystemEvents {
        REMOTE_CONFIGS_Initialized,
        REMOTE_CONFIGS_Applied,
        ADS_INTERSTITIAL_Loaded,
        ADS_BANNER_Loaded,
        DEBUG_RenderDebug,
        NOTIFICATIONS_MESSAGE_Received
    }

    public enum ConsentCategory {
        Performance
    }

    public enum ConsentStatus {
        Unknown,
        ConsentGiven
    }

    public enum SystemMetrics {
        APPLICATION_LaunchCount
    }

    public enum PurchaseStatus {
        Free,
        IAP,
        Subscriber
    }

    public static class ConsentHelper {

        public static String GetPrivacyCenterText() {
            return "Privacy Center";
        }
    }

    public static class AnalyticsHelper {

        public static void SetPurchaseStatusUserProperty(PurchaseStatus status) {
            Log.i(TAG, "User property purchase_status = " + status);
        }
    }

    /** Listeners are keyed by event name; a system event's name is its constant's name. */
    public final class EventBus {

        private final Map<String, List<Registration>> listeners = new HashMap<>();

        public void Emit(String eventName) {
            dispatch(eventName, "");
        }

        /** Calls the event's listeners, then the callback. */
        public void Emit(String eventName, EventListener callback) {
            dispatch(eventName, "");
            callback.invoke(eventName, "");
        }

        public void AddOneTimeListener(SystemEvents event, EventListener listener) {
            add(event.name(), new Registration(listener, null, true));
        }

        public void AddSystemEventListener(SystemEvents event, EventListener listener) {
            add(event.name(), new Registration(listener, null, false));
        }

        public void SystemAddRemovableListener(SystemEvents event, RemovableListener listener) {
            add(event.name(), new Registration(null, listener, false));
        }

        public void SystemEmit(SystemEvents event, String data) {
            dispatch(event.name(), data);
        }

        private synchronized void add(String eventName, Registration registration) {
            List<Registration> list = listeners.get(eventName);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(eventName, list);
            }
            list.add(registration);
        }

        private synchronized boolean remove(String eventName, Registration registration) {
            return listeners.get(eventName).remove(registration);
        }

        private synchronized boolean isRegistered(String eventName, Registration registration) {
            return listeners.get(eventName).contains(registration);
        }

        /**
         * Works on a copy, so listeners may add or remove listeners. A one-time listener is
         * removed before it runs, so an emit from inside it does not call it again.
         */
        private void dispatch(String eventName, String data) {
            List<Registration> snapshot;
            synchronized (this) {
                List<Registration> list = listeners.get(eventName);
                if (list == null) {
                    return;
                }
                snapshot = new ArrayList<>(list);
            }
            for (Registration registration : snapshot) {
                if (!isRegistered(eventName, registration)) {
                    continue;
                }
                if (registration.removable != null) {
                    if (registration.removable.invoke(eventName, data)) {
                        remove(eventName, registration);
                    }
                } else {
                    if (registration.oneTime) {
                        remove(eventName, registration);
                    }
                    registration.listener.invoke(eventName, data);
                }
            }
        }
    }

    private static final class Registration {

        final EventListener listener;
        final RemovableListener removable;
        final boolean oneTime;

        Registration(EventListener listener, RemovableListener removable, boolean oneTime) {
            this.listener = listener;
            this.removable = removable;
            this.oneTime = oneTime;
        }
    }

    /** No ad server: a placeholder banner and an interstitial that is never shown. */
    public final class AdsModule {

        private View banner;
        private boolean interstitialLoaded;

        public void Initialize() {
            TextView view = new TextView(application);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
            view.setMinHeight((int) (50 * application.getResources().getDisplayMetrics().density));
            view.setVisibility(View.GONE);
            banner = view;
            interstitialLoaded = true;
            // The loaded events come after Initialize returns, as a network SDK's do: on the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                Events.SystemEmit(SystemEvents.ADS_INTERSTITIAL_Loaded, "interstitial");
                Events.SystemEmit(SystemEvents.ADS_BANNER_Loaded, "banner");
            });
        }

        public View GetBannerView(String id) {
            return banner;
        }

        public boolean IsInterstitialLoaded(String id) {
            return interstitialLoaded;
        }

        public void ShowBanner(String id) {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        }

        public void Disable() {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
            banner = null;
            interstitialLoaded = false;
        }
    }

    /** Analytics, notifications and profilers: initialising only records that it happened. */
    public final class Subsystem {

        private final String name;

        Subsystem(String name) {
            this.name = name;
        }

        public void Initialize() {
            Log.i(TAG, name + " initialized");
        }
    }

    /** No config server: applying uses the defaults of the loaded config. */
    public final class RemoteConfigsModule {

        private JSONObject defaults = new JSONObject();
        /** Null until applied; the getters give their fallbacks until then. */
        private volatile JSONObject applied;

        public void Initialize() {
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Initialized, "");
        }

        public void DownloadAndApplyRemoteConfig() {
            applied = defaults;
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Applied, "");
        }

        /** An object or array value gives its JSON text; a missing key gives "". */
        public String GetStringValue(String key) {
            JSONObject values = applied;
            Object value = values != null ? values.opt(key) : null;
            return value != null ? value.toString() : "";
        }

        public long GetLongValue(String key, long fallback) {
            JSONObject values = applied;
            return values != null ? values.optLong(key, fallback) : fallback;
        }

        public boolean GetBooleanValue(String key, boolean fallback) {
            JSONObject values = applied;
            return values != null ? values.optBoolean(key, fallback) : fallback;
        }
    }

    /** No consent server: PlatformHelper.StartConsentProcess grants consent. */
    public final class ConsentsModule {

        private volatile boolean granted;

        void grantAll() {
            granted = true;
        }

        public ConsentStatus GetUserConsentStatus(ConsentCategory category) {
            return granted ? ConsentStatus.ConsentGiven : ConsentStatus.Unknown;
        }

        public String GetConsentJSForWebView() {
            return "window.ivoryConsent = {\"performance\": " + granted + "};";
        }
    }

    public final class MetricsModule {

        public Long GetValueLong(SystemMetrics metric) {
            switch (metric) {
                case APPLICATION_LaunchCount:
                    return prefs.getLong(KEY_LAUNCH_COUNT, 0L);
                default:
                    return null;
            }
        }
    }

    public final class UserProfileModule {

        /** A random id, made on first use and kept. */
        public synchronized String GetUserId() {
            String userId = prefs.getString(KEY_USER_ID, null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_USER_ID, userId).apply();
            }
            return userId;
        }
    }

    /** No debug overlay: nothing is drawn and no button is ever pressed. */
    public final class DebugModule {

        private final Set<String> clicked = new HashSet<>();

        /** No overlay to tap: only a test's own call clicks a button or checkbox for one render. */
        public void clickForTests(String label) {
            clicked.add(label);
        }

        public boolean ImGuiButton(String label) {
            return clicked.remove(label);
        }

        public boolean ImGuiCheckbox(String label, boolean value) {
            return clicked.remove(label) != value;
        }

        public void ImGuiText(String text) {
            Log.d(TAG, text);
        }
    }
}
