// Stand-in for the marketing promo SDK (not available here): there is no promo server, so a promo
// check always finds no promo and no promo screen is shown.
package io.torverel.marketing.promo;

/**
 * Holds the attached listener (the activity that would host a promo) and the ad-free setting, and
 * answers promo checks.
 */
public class MM_MarketingPromo {

    /**
     * What a promo screen reports back to the app.
     */
    public interface EventsListener {
        void emitIvoryEvent(String event);

        void onPurchase(String productId);

        void onRestorePurchase();

        void onPreparePurchase(String productId);

        void onSubscribeClicked();
    }

    public interface CheckCallback {
        void onChecked(boolean promoFound);
    }

    private static EventsListener listener;
    private static boolean adFree;

    public static void attach(EventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void detach(EventsListener eventsListener) {
        if (listener == eventsListener) {
            listener = null;
        }
    }

    public static void setAdFree(boolean isAdFree) {
        adFree = isAdFree;
    }

    /**
     * No promo server: the check finds no promo, and reports so at once.
     */
    public static void checkPromo(CheckCallback callback) {
        callback.onChecked(false);
    }
}
