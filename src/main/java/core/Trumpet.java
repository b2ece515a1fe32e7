/*
 * Serves one app-wide instance that reads promotions from a bundled JSON resource, records which
 * of them the user has seen in its own shared preferences, shows them in a dialog and reports user
 * actions as analytics events. Either attach or getInstance(Context) must run before
 * getInstance(); start then supplies the event logger and ad provider, and until then events reach
 * only the debug log and ads count as off. Registered listeners hear badge, ad-refresh and
 * empty-list callbacks. The promo list is parsed once, cached read-only and shared by the badge
 * check, the seen marking and the dialog.
 */
package core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.model.App;
import com.torverel.trumpet.model.Promo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.promo.ads.AdProvider;
import app.promo.events.EventLogger;
import kotlin.jvm.functions.Function0;
import placement.PlacementType;
import util.AppLauncher;
import util.CarouselPrefs;

/**
 * Cross-promotion of the publisher's other apps. There is no promo server: the promos are read
 * once from res/raw/promos.json. Which promos the user has seen is kept in SharedPreferences and
 * drives the unseen badge; the promo tracker sends its events to the EventLogger given to start.
 */
public class Trumpet {

    private static final String TAG = "Trumpet";
    private static final String PREFS = "trumpet";
    /**
     * Holds a string set of promo ids; an id stays there even after its promo leaves the list.
     */
    private static final String KEY_SEEN_PROMO_IDS = "seen_promo_ids";

    /**
     * Read and replaced only inside the synchronized static methods, so they all use the class
     * lock.
     */
    private static Trumpet instance;

    private final Application application;
    /**
     * Loops iterate over a snapshot, so a listener can add or remove listeners from inside a
     * callback without a ConcurrentModificationException.
     */
    private final List<TrumpetListener> listeners = new CopyOnWriteArrayList<>();
    private final PromoTracker promoTracker = new PromoTracker();
    private final Config config;

    private EventLogger eventLogger;
    private AdProvider adProvider;
    /**
     * Starts true, so a first setAdsEnabled(true) changes nothing and notifies no one.
     */
    private boolean adsEnabled = true;
    /**
     * Starts false, so isAdsEnabled stays false until setNativeAdsEnabled(true) is called.
     */
    private boolean nativeAdsEnabled;
    private String appName;
    private String shortName;
    /**
     * Null until the first getPromos call; written only under the instance lock that getPromos
     * holds.
     */
    private List<Promo> promos;

    private Trumpet(Application application) {
        this.application = application;
        // The title string is read once here and then stays fixed for the life of this instance.
        this.config = new Config(new CarouselTitle(application.getString(R.string.trumpet_carousel_title)));
    }

    /**
     * Makes the instance for this application; a later call with the same application keeps it.
     */
    public static synchronized void attach(Application application) {
        // Compares by identity: a different Application object replaces the instance, which drops
        // its listeners, logger, ad provider and cached promos.
        if (instance == null || instance.application != application) {
            instance = new Trumpet(application);
        }
    }

    /**
     * Needs attach to have run.
     */
    public static synchronized Trumpet getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Trumpet.attach(application) has not been called");
        }
        return instance;
    }

    /**
     * Attaches to the context's application first when nothing is attached yet.
     */
    public static synchronized Trumpet getInstance(Context context) {
        if (instance == null) {
            // Requires the application context to be an Application; when an instance already
            // exists, it is returned even if it belongs to another application.
            attach((Application) context.getApplicationContext());
        }
        return instance;
    }

    public void start(Application application, App app, EventLogger eventLogger, AdProvider adProvider) {
        // Replaces any earlier logger and provider; events sent before this call were written only
        // to the debug log.
        this.eventLogger = eventLogger;
        this.adProvider = adProvider;
        log(() -> "Started for " + app.getPackageName() + " (" + app.getCountry() + "-" + app.getLanguage()
                + (app.isAdFree() ? ", ad-free" : "") + ")");
    }

    /*** Ads ***/

    public void setNativeAdsEnabled(boolean enabled) {
        nativeAdsEnabled = enabled;
    }

    /**
     * A change asks every listener to refresh its ads and reload the ad slot.
     */
    public void setAdsEnabled(boolean enabled) {
        // Listeners are told only about an actual change: calling setAdsEnabled(false) twice
        // notifies them once.
        if (adsEnabled == enabled) return;
        adsEnabled = enabled;
        for (TrumpetListener listener : listeners) {
            // For each listener, onAdRefreshRequested always comes before reloadAd.
            listener.onAdRefreshRequested();
            listener.reloadAd();
        }
    }

    /**
     * True when ads and native ads are both on and the host's AdProvider (given to start) allows
     * ads; false before start.
     */
    public boolean isAdsEnabled() {
        // Short-circuits, so the provider is not queried while either flag is off or before start
        // has set it.
        return adsEnabled && nativeAdsEnabled && adProvider != null
                && adProvider.isAdEnabled() && adProvider.canShowAds();
    }

    /*** Names and config ***/

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * No custom title is set here: null, and the carousel uses the config's title.
     */
    public String getCustomCarouselTitle() {
        return null;
    }

    /*** Listeners ***/

    public void addListener(TrumpetListener listener) {
        // Uses equals, so registering the same listener twice still yields one callback per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TrumpetListener listener) {
        listeners.remove(listener);
    }

    /*** Promos ***/

    /**
     * Reads res/raw/promos.json on the first call; may be called off the main thread.
     */
    public synchronized List<Promo> getPromos() {
        // A failed read still caches what was parsed, possibly an empty or partial list, and the
        // file is never read again for this instance.
        if (promos == null) {
            // Wrapped so that callers cannot change the list that every other method shares.
            promos = Collections.unmodifiableList(readPromos());
        }
        return promos;
    }

    public boolean hasUnseenPromos() {
        // An empty set when nothing has been stored yet, so every promo then counts as unseen.
        Set<String> seen = seenPromoIds();
        // Returns true at the first promo whose id is missing from the stored set; with no promos
        // the result is false.
        for (Promo promo : getPromos()) {
            if (!seen.contains(promo.getId())) return true;
        }
        return false;
    }

    /**
     * Records every current promo as seen; listeners hear onBadgeUpdated when that changes anything.
     */
    public void markPromosSeen() {
        // Copies the stored set, because the set getStringSet returns must not be modified and the
        // write needs a set of its own.
        Set<String> seen = new HashSet<>(seenPromoIds());
        boolean changed = false;
        for (Promo promo : getPromos()) {
            // add is true only for a new id: with three promos of which one is already seen,
            // changed becomes true and two ids are added.
            changed |= seen.add(promo.getId());
        }
        // Skips the write and the notification when nothing is new, which includes an empty promo
        // list.
        if (!changed) return;
        // apply updates the in-memory preferences at once and writes to disk later, so
        // hasUnseenPromos returns false right after this call.
        prefs().edit().putStringSet(KEY_SEEN_PROMO_IDS, seen).apply();
        notifyBadgeUpdated();
    }

    /**
     * The promos list: a dialog of promo titles; a tap tracks the click and opens the store page.
     * With no promos no dialog opens and listeners hear onPromosEmpty.
     */
    public void showPromos(Activity activity, String placement) {
        List<Promo> list = getPromos();
        // An empty list can come from an empty file or from a read that failed before any item was
        // parsed.
        if (list.isEmpty()) {
            log(() -> "No promos to show in " + placement);
            for (TrumpetListener listener : listeners) {
                listener.onPromosEmpty();
            }
            return;
        }
        // The titles keep the list's order, so the dialog's index which maps straight back to
        // list.get(which).
        CharSequence[] titles = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            titles[i] = list.get(i).getTitle();
        }
        new AlertDialog.Builder(activity)
                .setTitle(config.getCarouselTitle().getText())
                .setItems(titles, (dialog, which) -> {
                    Promo promo = list.get(which);
                    // The percent is the tapped position scaled to 0–100: with 4 promos, tapping
                    // the third (which 2) gives round(2 * 100 / 4) = 50, and the first promo
                    // always gives 0.
                    promoTracker.trackPromoClick(promo, PlacementType.LIST, placement,
                            Math.round(which * 100f / list.size()));
                    AppLauncher.openStorePage(activity, promo.getPackageName());
                })
                .show();
        // Sent once for each dialog that opens, whether or not the user taps; it is not sent when
        // the list is empty.
        promoTracker.trackPlacementImpression(placement, PlacementType.LIST);
    }

    public PromoTracker getPromoTracker() {
        return promoTracker;
    }

    /*** Debug ***/

    /**
     * Debug actions on Trumpet's own state: forget which promos were seen (the badge comes back),
     * and reset the carousel's saved state (expanded, first promo).
     */
    public void showDebugMenu(Activity activity) {
        // The order matters: index 0 clears the seen ids and any other index resets the carousel.
        CharSequence[] actions = {"Mark all promos unseen", "Reset carousel state"};
        new AlertDialog.Builder(activity)
                .setTitle("Trumpet debug (" + (shortName != null ? shortName : appName) + ")")
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) {
                        // With the key gone, seenPromoIds returns the empty default, so every
                        // promo is unseen again and listeners redraw their badge.
                        prefs().edit().remove(KEY_SEEN_PROMO_IDS).apply();
                        notifyBadgeUpdated();
                        log(() -> "All promos marked unseen");
                    } else {
                        CarouselPrefs.setCollapsed(application, false);
                        CarouselPrefs.setPosition(application, 0);
                        log(() -> "Carousel state reset");
                    }
                })
                .show();
    }

    public void log(Function0<String> message) {
        // The message supplier is always invoked, even when debug output is filtered out.
        Log.d(TAG, message.invoke());
    }

    /*** Internal ***/

    private void notifyBadgeUpdated() {
        for (TrumpetListener listener : listeners) {
            listener.onBadgeUpdated();
        }
    }

    private SharedPreferences prefs() {
        // Uses a private file of its own, so these keys cannot collide with the host app's
        // preferences.
        return application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> seenPromoIds() {
        // The empty default also covers a first run and a reset from the debug menu.
        return prefs().getStringSet(KEY_SEEN_PROMO_IDS, Collections.emptySet());
    }

    private List<Promo> readPromos() {
        List<Promo> result = new ArrayList<>();
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = application.getResources().openRawResource(R.raw.promos)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the resource in 4096-byte chunks until read returns -1, so a file of any size
            // is read whole.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Expects a top-level object with a "promos" array; every item needs id, title,
            // packageName, backgroundImage and an integer templateId, and a missing key throws and
            // ends the loop.
            JSONArray array = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("promos");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(new Promo(
                        item.getString("id"),
                        item.getString("title"),
                        item.getString("packageName"),
                        item.getInt("templateId"),
                        item.getString("backgroundImage")));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read the promos", e);
            // The logger is null when the promos are first read before start, and then the failure
            // goes only to the debug log.
            if (eventLogger != null) {
                eventLogger.logError("Cannot read the promos: " + e.getMessage());
            }
        }
        // Holds the items parsed before any failure, so a bad fourth item still leaves the first
        // three.
        return result;
    }

    private void send(String event, Bundle params) {
        // Every event is written to the debug log whether or not a logger has been set.
        log(() -> event + " " + params);
        if (eventLogger != null) {
            eventLogger.logEvent(event, params);
        }
    }

    private static Bundle params(String placement) {
        Bundle bundle = new Bundle();
        bundle.putString("placement", placement);
        return bundle;
    }

    private static Bundle promoParams(Promo promo, PlacementType type, String placement) {
        Bundle bundle = params(placement);
        bundle.putString("promo_id", promo.getId());
        bundle.putString("package_name", promo.getPackageName());
        // Lower-casing with Locale.ROOT turns LIST into "list" on every device, whatever the
        // device language.
        bundle.putString("placement_type", type.name().toLowerCase(Locale.ROOT));
        return bundle;
    }

    /*** Nested types ***/

    /**
     * Trumpet's callbacks; every method has an empty default body.
     */
    public interface TrumpetListener {
        default void onConsentChanged() {}

        default void onCarouselHidden() {}

        /**
         * setAdsEnabled calls this right after onAdRefreshRequested.
         */
        default void reloadAd() {}

        /**
         * Sent by markPromosSeen when it adds an id and by the debug menu's reset of seen promos.
         */
        default void onBadgeUpdated() {}

        default void onConfigChanged() {}

        /**
         * Sent by showPromos in place of opening a dialog.
         */
        default void onPromosEmpty() {}

        default void onSessionStart() {}

        default void onSessionEnd() {}

        default void onMessagesRefreshed() {}

        default void onNetworkLost() {}

        default void onNetworkRestored() {}

        default void onAdRefreshRequested() {}

        default void onAdRefreshCompleted() {}
    }

    /**
     * Sends one analytics event per user-visible promo action.
     */
    public final class PromoTracker {

        /**
         * Private, so the only tracker is the one each Trumpet creates, and its events go through
         * that Trumpet's send.
         */
        private PromoTracker() {
        }

        public void trackCollapse(String placement) {
            send("trumpet_carousel_collapse", params(placement));
        }

        public void trackExpand(String placement) {
            send("trumpet_carousel_expand", params(placement));
        }

        /**
         * The placement type is always CAROUSEL here, and the caller supplies the percent.
         */
        public void trackPromoScroll(Promo promo, int percent, String placement) {
            Bundle bundle = promoParams(promo, PlacementType.CAROUSEL, placement);
            bundle.putInt("percent", percent);
            send("trumpet_promo_scroll", bundle);
        }

        public void trackPromoShown(Promo promo, PlacementType type, String placement) {
            send("trumpet_promo_shown", promoParams(promo, type, placement));
        }

        /**
         * showPromos passes the tapped position as a 0–100 percent.
         */
        public void trackPromoClick(Promo promo, PlacementType type, String placement, int percent) {
            Bundle bundle = promoParams(promo, type, placement);
            bundle.putInt("percent", percent);
            send("trumpet_promo_click", bundle);
        }

        public void trackPlacementViewed(String placement) {
            send("trumpet_placement_viewed", params(placement));
        }

        /**
         * Carries only the placement and its type, with no promo fields, since it counts the
         * placement itself.
         */
        public void trackPlacementImpression(String placement, PlacementType type) {
            Bundle bundle = params(placement);
            bundle.putString("placement_type", type.name().toLowerCase(Locale.ROOT));
            send("trumpet_placement_impression", bundle);
        }

        public void trackTitleClick(String placement) {
            send("trumpet_title_click", params(placement));
        }
    }

    /**
     * Holds the carousel title, which the constructor fixes for the life of the instance.
     */
    public static final class Config {

        private final CarouselTitle carouselTitle;

        Config(CarouselTitle carouselTitle) {
            this.carouselTitle = carouselTitle;
        }

        public CarouselTitle getCarouselTitle() {
            return carouselTitle;
        }
    }

    /**
     * The carousel title's text, read from a string resource when the Trumpet instance is built.
     */
    public static final class CarouselTitle {

        private final String text;

        CarouselTitle(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
