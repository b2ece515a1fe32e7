package engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.host.Prefs;

import net.zentetor.babysleep.R;

/**
 * Decides whether and which subscription is offered. The offers follow a sequence: the standard
 * (base) product first, then each discount in order, with the standard again before each later
 * discount when the config says showStandardBetweenDiscounts; the last step stays. A standard step
 * ends once the user has seen it often and long enough and has enough sessions and actions in the
 * history window; a discount step ends once it was seen often and long enough.
 *
 * Sessions, actions, the current step, its views and the forced product are kept in the engine's
 * own SharedPreferences, so they survive restarts. Events are counted and offers made once started.
 */
public class SubscriptionEngine {

    private static final String TAG = "SubscriptionEngine";
    private static final String PREFS_NAME = "subscriptions_engine";
    private static final String KEY_SESSIONS = "sessions";
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_STEP = "step";
    private static final String KEY_STEP_VIEWS = "step_views";
    private static final String KEY_STEP_FIRST_SEEN = "step_first_seen";
    private static final String KEY_LAST_OFFER = "last_offer";
    private static final String KEY_FORCED_PRODUCT = "forced_product";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Called when an offer is made. buyFullVersion is true when the standard (base) product is
     * offered and false for a discount.
     */
    public interface OfferCallback {
        void onOffer(boolean buyFullVersion);
    }

    interface Clock {
        long now();
    }

    private final SharedPreferences prefs;
    private Clock clock = System::currentTimeMillis;
    private boolean started = false;
    private Rules rules;
    private SubscriptionSetup setup;

    SubscriptionEngine(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Starts counting and offering. An unparsable config (or one missing a key) leaves the engine
     * started but offering nothing.
     */
    public void start(Context context, String configJson, SubscriptionSetup setup) {
        this.setup = setup;
        this.rules = Rules.parse(configJson);
        started = true;
    }

    /**
     * Ends the run under the start-up rules. App's deferred init calls it once the remote config is
     * applied, with that config, and the engine goes on under it; the history is kept.
     */
    public void stop(Context context, String configJson) {
        rules = Rules.parse(configJson);
    }

    public void post(BillingParams event) {
        if (!started || rules == null) return;
        if (event.kind == BillingParams.Kind.FOREGROUND) {
            record(KEY_SESSIONS);
        } else if (event.kind == BillingParams.Kind.ACTION) {
            record(KEY_ACTIONS);
        }
        Log.d(TAG, "event " + event.name);
    }

    public boolean isSubscriptionOffered() {
        return started && rules != null && !Prefs.isPro();
    }

    /**
     * Calls back when an offer is due: at most once per the interval of the offered kind
     * (standard or discount). Each offer counts as a view of the current step.
     */
    public void requestSubscriptionOffer(OfferCallback callback) {
        if (!isSubscriptionOffered()) return;
        long now = clock.now();
        String forced = prefs.getString(KEY_FORCED_PRODUCT, null);
        String product = forced;
        if (product == null) {
            advanceIfDue(now);
            product = getOfferedProductId();
        }
        boolean standard = product.equals(setup.getBaseProductId());
        int everyDays = standard ? rules.standardEveryDays : rules.discountEveryDays;
        if (prefs.contains(KEY_LAST_OFFER) && now - prefs.getLong(KEY_LAST_OFFER, 0) < everyDays * DAY_MILLIS) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAST_OFFER, now);
        if (forced == null) {
            editor.putInt(KEY_STEP_VIEWS, prefs.getInt(KEY_STEP_VIEWS, 0) + 1);
            if (!prefs.contains(KEY_STEP_FIRST_SEEN)) {
                editor.putLong(KEY_STEP_FIRST_SEEN, now);
            }
        }
        editor.apply();
        callback.onOffer(standard);
    }

    /**
     * Lists "none", the base product and the discounts; the choice is offered from then on
     * (persisted), "none" goes back to the sequence.
     */
    public void showDebugMenu(Activity activity) {
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.engine_debug_none));
        items.add(setup.getBaseProductId());
        items.addAll(setup.getDiscountedProductIds());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.engine_debug_title)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        prefs.edit().remove(KEY_FORCED_PRODUCT).apply();
                    } else {
                        prefs.edit().putString(KEY_FORCED_PRODUCT, items.get(which)).apply();
                    }
                })
                .show();
    }

    /**
     * The product of the current step, not counting a forced product.
     */
    String getOfferedProductId() {
        List<String> steps = steps();
        return steps.get(Math.min(prefs.getInt(KEY_STEP, 0), steps.size() - 1));
    }

    private List<String> steps() {
        List<String> steps = new ArrayList<>();
        steps.add(setup.getBaseProductId());
        for (String discount : setup.getDiscountedProductIds()) {
            if (rules.standardBetweenDiscounts && steps.size() > 1) {
                steps.add(setup.getBaseProductId());
            }
            steps.add(discount);
        }
        return steps;
    }

    private void advanceIfDue(long now) {
        int step = prefs.getInt(KEY_STEP, 0);
        if (step >= steps().size() - 1) return;
        int views = prefs.getInt(KEY_STEP_VIEWS, 0);
        long seenFor = now - prefs.getLong(KEY_STEP_FIRST_SEEN, now);
        boolean due;
        if (getOfferedProductId().equals(setup.getBaseProductId())) {
            int activity = countRecent(KEY_SESSIONS, now) + countRecent(KEY_ACTIONS, now);
            due = views >= rules.standardViewsNeeded
                    && seenFor >= rules.standardVisibleDays * DAY_MILLIS
                    && activity >= rules.minimumSessionsAndActions;
        } else {
            due = views >= rules.discountViewsNeeded
                    && seenFor >= rules.discountVisibleDays * DAY_MILLIS;
        }
        if (due) {
            prefs.edit()
                    .putInt(KEY_STEP, step + 1)
                    .remove(KEY_STEP_VIEWS)
                    .remove(KEY_STEP_FIRST_SEEN)
                    .apply();
        }
    }

    /**
     * Adds now to the comma-separated timestamps under key, dropping those outside the history
     * window.
     */
    private void record(String key) {
        long now = clock.now();
        StringBuilder kept = new StringBuilder();
        for (long time : timestamps(key)) {
            if (isRecent(time, now)) {
                kept.append(time).append(',');
            }
        }
        kept.append(now);
        prefs.edit().putString(key, kept.toString()).apply();
    }

    private int countRecent(String key, long now) {
        int count = 0;
        for (long time : timestamps(key)) {
            if (isRecent(time, now)) {
                count++;
            }
        }
        return count;
    }

    private boolean isRecent(long time, long now) {
        return now - time <= rules.historyDays * DAY_MILLIS;
    }

    private List<Long> timestamps(String key) {
        List<Long> times = new ArrayList<>();
        String stored = prefs.getString(key, "");
        if (stored.isEmpty()) return times;
        for (String part : stored.split(",")) {
            times.add(Long.parseLong(part));
        }
        return times;
    }

    /**
     * The engine's rules, read from RemoteConfigManager.getSubscriptionsEngineConfig().
     */
    static class Rules {
        int standardEveryDays;
        int discountEveryDays;
        int historyDays;
        int minimumSessionsAndActions;
        boolean standardBetweenDiscounts;
        int standardViewsNeeded;
        int standardVisibleDays;
        int discountViewsNeeded;
        int discountVisibleDays;

        /**
         * Null when the JSON is unparsable or lacks a key.
         */
        static Rules parse(String json) {
            try {
                JSONObject config = new JSONObject(json);
                Rules rules = new Rules();
                rules.standardEveryDays = config.getInt("howOftenToShowUpgradeAtAppStartIfStandardIsActiveInDays");
                rules.discountEveryDays = config.getInt("howOftenToShowUpgradeAtAppStartIfDiscountIsActiveInDays");
                rules.historyDays = config.getInt("howFarIntoHistoryToLookToDetectSessionsAndActionsInDays");
                rules.minimumSessionsAndActions = config.getInt("minimumSessionsAndActionsCombinedToStartShowingDiscounts");
                rules.standardBetweenDiscounts = config.getBoolean("showStandardBetweenDiscounts");
                rules.standardViewsNeeded = config.getInt("howManyTimesUserMustSeeStandardPriceToStartShowingDiscounts");
                rules.standardVisibleDays = config.getInt("minimumVisibilityOfStandardPlanInDays");
                rules.discountViewsNeeded = config.getInt("howManyTimesUserMustSeeDiscountPriceToGoToNextPrice");
                rules.discountVisibleDays = config.getInt("minimumVisibilityOfDiscountPlanInDays");
                return rules;
            } catch (JSONException e) {
                Log.w(TAG, "Unusable subscriptions engine config", e);
                return null;
            }
        }
    }
}
