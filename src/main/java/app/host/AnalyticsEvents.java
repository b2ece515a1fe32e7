/*
 * Routes the app's analytics calls through one static front end to the logger held by the shared
 * Analytics state object. Typed events and screen events go out by their getName() value, while
 * ad-hoc events use fixed string names with an optional Bundle of extras. Sound play and stop
 * events are built elsewhere as lists of entries and converted to Bundles here. The user's
 * purchase status is written as a user property through the SDK's AnalyticsHelper, not as an
 * event.
 */
package app.host;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torverel.ivorysdk.core.Ivory_Java;

import analytics.AnalyticsEvent;
import analytics.AnalyticsLogger;
import analytics.ScreenEvent;
import billing.PurchaseStore;
import sounds.SoundGroup;
import sounds.events.SoundEvents;
import state.Analytics;
import tracking.AnalyticsParam;

import java.util.List;
import java.util.Map;

public class AnalyticsEvents {

    public static void logEvent(AnalyticsEvent event) {
        // Passes an empty data string and no params, so the event is logged with its name alone.
        logEventWithParams(event, "");
    }

    public static void logTimedEvent(AnalyticsEvent event, long startTime) {

        // Same as logEvent but forwards the caller's start time, so the logger can attach how long
        // the event took.
        logTimedEventWithParams(event, "", startTime);
    }

    /**
     * A null map gives an empty Bundle rather than null, so callers can pass sound entry params
     * straight through.
     */
    private static Bundle toBundle(Map<String, String> eventInfo) {
        Bundle bundle = new Bundle();
        if (eventInfo != null) {
            for (Map.Entry<String, String> eventInfoItem : eventInfo.entrySet()) {
                bundle.putString(eventInfoItem.getKey(), eventInfoItem.getValue());
            }
        }
        return bundle;
    }

    public static void logSubscriptionPopUpImpression() {
        // One impression is sent under two event names, so both names appear in reports for each
        // showing.
        getAnalytics().logEvent("subscription_pop_up_impression", null);
        getAnalytics().logEvent("sub_screen_shown", null);
    }

    public static void logHomePage() {
        logEventWithBundle("home_page", null);
    }

    public static void logPushPromptAllow() {
        logEventWithBundle("push_prompt_allow", null);
    }

	public static void logPushPromptNotEnabled() {
        logEventWithBundle("push_prompt_not_enabled", null);
    }

    public static void logPushPrompt() {
        logEventWithBundle("push_prompt", null);
    }

    public static void logSoundsPlayed(SoundGroup group, boolean wasMixEmptyBeforePlay) {
        // SoundEvents decides how many events a play produces from the group and from whether the
        // mix was empty before; each entry becomes one separate logEvent call.
        for (SoundEvents.SoundEntry eventItem : SoundEvents.getPlayedEvents(group, wasMixEmptyBeforePlay)) {
            getAnalytics().logEvent(eventItem.getName(), toBundle(eventItem.getParams()));
        }
    }

    public static void logSoundsStopped(SoundGroup group, boolean wasMixEmptyBeforePlay) {
        for (SoundEvents.SoundEntry eventItem : SoundEvents.getStoppedEvents(group, wasMixEmptyBeforePlay)) {
            getAnalytics().logEvent(eventItem.getName(), toBundle(eventItem.getParams()));
        }
    }

    public static void logTrumpetIcon() {
        Bundle eventInfo = new Bundle();
        // The source app is a fixed package string and is the only extra on this event.
        eventInfo.putString("source_app", "com.example.sleepapp");
        logEventWithBundle("trumpet_icon", eventInfo);
    }

    public static void logPurchaseStatus() {
        List<String> productIds = PurchaseStore.getOwnedProducts();
        List<String> subIds = PurchaseStore.getOwnedSubscriptions();

        // Branches are checked in order, so a user who owns both a one-time product and a
        // subscription is reported as IAP; Free is chosen only when both lists are empty.
        if (!productIds.isEmpty()) {
            Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(Ivory_Java.PurchaseStatus.IAP);
        } else if (!subIds.isEmpty()) {
            Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(Ivory_Java.PurchaseStatus.Subscriber);
        } else {
            Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(Ivory_Java.PurchaseStatus.Free);
        }
    }

    public static void logScreenName(String screenName) {
        getAnalytics().logScreenName(screenName);
    }

    public static void logTimedEventWithParams(AnalyticsEvent event, String data, long startTime, AnalyticsParam... params) {
        // The third logger argument is always null from this helper; the data string and params
        // pass through unchanged.
        getAnalytics().logTimedEvent(event.getName(), data, null, startTime, params);
    }

    public static void logEventWithParams(AnalyticsEvent event, String data, AnalyticsParam... params) {
        getAnalytics().logEventWithParams(event.getName(), data, params);
    }

    public static void logError(Throwable th) {
        getAnalytics().logError(th);
    }

    public static void logLullabySelected(int id) {
        // The id becomes part of the event name, so id 7 is logged as "sound_selected_lullaby_7"
        // and each lullaby has its own event.
        getAnalytics().logEvent("sound_selected_lullaby_" + id, null);
    }

    private static AnalyticsLogger getAnalytics() {
        // The logger is looked up again on every call rather than stored, so each event goes to
        // whatever logger Analytics holds at that moment.
        return Analytics.getInstance().getLogger();
    }

    public static void logPromoSubScreenShown() {
        getAnalytics().logEvent("promo_sub_screen_shown", null);
    }

    public static void logScreenEvent(ScreenEvent screenEvent) {
        getAnalytics().logScreenEvent(screenEvent.getName());
    }

    public static void logEventWithBundle(@NonNull String eventName, @Nullable Bundle eventInfo) {
        // A null eventInfo is passed on as is, which is how the fixed-name events above are sent
        // with no extras.
        getAnalytics().logEvent(eventName, eventInfo);
    }
}
