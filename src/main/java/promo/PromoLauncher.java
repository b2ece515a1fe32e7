package promo;

import android.app.Activity;
import android.content.Context;

import app.host.Prefs;

import billing.PurchaseStore;

/**
 * Opens the subscription screens of the startup flow: the fallback screen, and the fresh-install
 * promo shown once when the user is back on the home screen after the welcome screen.
 */
public class PromoLauncher {

    /**
     * Nothing to prepare: Prefs is set up by App before this runs, and the screens open from an
     * activity.
     */
    public static void init(Context context) {
    }

    public static void showSubscribeFallback(Activity activity) {
        PurchaseStore.openSubscription(activity);
    }

    /**
     * Shows the fresh-install promo once, and never to pro users.
     */
    public static void showPromoOnResume(Activity activity) {
        if (Prefs.getValue(Prefs.freshInstallPromoShownKey) || Prefs.isPro()) return;
        Prefs.putValue(Prefs.freshInstallPromoShownKey, true);
        PurchaseStore.openSubscriptionWithPromo(activity, false);
    }
}
