package billing;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.host.AnalyticsEvents;
import app.host.Prefs;
import app.remoteconfig.RemoteConfigManager;
import model.PromotionProduct;
import net.zentetor.babysleep.R;

/**
 * The purchase screens and the owned-purchase lists. A screen is a dialog with one row per offered
 * product; a row starts that product's purchase when the screen was opened from a BillingActivity
 * (from any other screen the row only closes the dialog). The close button records that the
 * upgrade screen was closed.
 */
public class PurchaseStore {

    /** The subscription screen: the yearly subscription. */
    public static void openSubscription(Activity activity) {
        openSubscriptionWithPromo(activity, false);
    }

    /** The subscription screen; with the promo, the yearly promo product is offered as well. */
    public static void openSubscriptionWithPromo(Activity activity, boolean withPromo) {
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        ids.add(PromotionProduct.SUBSCRIPTION_YEARLY.getId());
        labels.add(activity.getString(R.string.purchase_yearly));
        if (withPromo) {
            ids.add(RemoteConfigManager.INSTANCE.getYearlyPromoId());
            labels.add(activity.getString(R.string.purchase_yearly_promo));
        }
        show(activity, ids, labels);
    }

    /** The remove-ads screen. */
    public static void showPurchaseScreen(Context context) {
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        ids.add(PromotionProduct.AD_FREE.getId());
        labels.add(context.getString(R.string.purchase_remove_ads));
        show(context, ids, labels);
    }

    private static void show(Context context, List<String> ids, List<String> labels) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.purchase_screen_title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (context instanceof BillingActivity) {
                        ((BillingActivity) context).purchase(ids.get(which));
                    }
                })
                .setNegativeButton(R.string.purchase_close, (dialog, which) -> Prefs.setUpgradeScreenClosed(true))
                .show();
        Prefs.incrementUpgradeDisplayCount();
        AnalyticsEvents.logSubscriptionPopUpImpression();
    }

    /** Owned one-time products; ids that are not a known subscription count as products. */
    public static List<String> getOwnedProducts() {
        return getOwned(false);
    }

    /** Owned subscriptions. */
    public static List<String> getOwnedSubscriptions() {
        return getOwned(true);
    }

    private static List<String> getOwned(boolean subscriptions) {
        List<String> result = new ArrayList<>();
        Set<String> owned = Prefs.getOwnedPurchases();
        if (owned != null) {
            for (String id : owned) {
                if (PromotionProduct.isSubscriptionId(id) == subscriptions) {
                    result.add(id);
                }
            }
        }
        return result;
    }
}
