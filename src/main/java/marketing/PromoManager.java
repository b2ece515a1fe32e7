package marketing;

import android.app.Activity;

import io.torverel.marketing.promo.MM_MarketingPromo;

/**
 * Runs the marketing promo check for the home screen and tells its listener when the check is
 * done.
 */
public class PromoManager {

    public static final PromoManager instance = new PromoManager();

    public interface Listener {
        void onPromoCheckDone();
    }

    private Listener listener;

    private PromoManager() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Removes the listener if it is the current one. Null is allowed (the promo flow never
     * started).
     */
    public void clearListener(Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * An activity that is a promo EventsListener is attached to the marketing promo SDK. Then the
     * promo check runs, and the listener is told once it is done.
     */
    public void attach(Activity activity) {
        if (activity instanceof MM_MarketingPromo.EventsListener) {
            MM_MarketingPromo.attach((MM_MarketingPromo.EventsListener) activity);
        }
        MM_MarketingPromo.checkPromo(this::onCheckDone);
    }

    public void detach(Activity activity) {
        if (activity instanceof MM_MarketingPromo.EventsListener) {
            MM_MarketingPromo.detach((MM_MarketingPromo.EventsListener) activity);
        }
    }

    public void setAdFree(boolean adFree) {
        MM_MarketingPromo.setAdFree(adFree);
    }

    private void onCheckDone(boolean promoFound) {
        if (listener != null) {
            listener.onPromoCheckDone();
        }
    }
}
