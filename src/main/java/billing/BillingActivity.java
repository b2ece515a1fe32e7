package billing;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.host.Prefs;
import base.BaseActivity;
import model.PromotionProduct;

/**
 * A screen that talks to the billing client. Once the subclass's onCreate has run (onPostCreate),
 * it connects, reads what is owned and keeps Prefs in step: all owned ids go to
 * Prefs.setOwnedPurchases, and the ad-free flag follows ownership of the remove-ads product or of
 * any subscription.
 * onRemoveAdsPurchased and onRemoveAdsLost are called only when the flag changes. It then loads the
 * remove-ads product's details. purchase(productId) runs a purchase flow.
 */
public abstract class BillingActivity extends BaseActivity {

    private BillingClient billingClient;

    /**
     * Whether the screen shows ads (MainActivity does, WelcomeActivity does not). The purchase
     * bookkeeping here is the same either way, so nothing in this class reads it.
     */
    protected abstract boolean shouldShowAds();

    protected abstract PromotionProduct getRemoveAdsProduct();

    protected abstract Prefs.Key<Boolean> getAdFreeFlag();

    protected abstract void onRemoveAdsPurchased();

    protected abstract void onRemoveAdsLost();

    protected abstract void onProductDetailsLoaded(ProductDetails productDetails);

    public abstract void onErrorDuringPurchase(int responseCode);

    public abstract void onNetworkErrorDuringPurchase();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingClient = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated).build();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the callbacks below may touch its views.
        billingClient.startConnection(this::onBillingSetupFinished);
    }

    private void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            queryOwnedPurchases();
            queryProductDetails(getRemoveAdsProduct().getId(), this::onProductDetailsLoaded);
        }
    }

    /**
     * Asks for the owned in-app products, then the owned subscriptions, and stores both.
     */
    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(purchasesParams(ProductType.INAPP), (inAppResult, inAppPurchases) -> {
            if (inAppResult.getResponseCode() != BillingResponseCode.OK) return;
            billingClient.queryPurchasesAsync(purchasesParams(ProductType.SUBS), (subsResult, subsPurchases) -> {
                if (subsResult.getResponseCode() != BillingResponseCode.OK) return;
                Set<String> owned = new HashSet<>();
                addProducts(owned, inAppPurchases);
                addProducts(owned, subsPurchases);
                Prefs.setOwnedPurchases(owned);
                updateAdFreeFlag(grantsAdFree(owned));
            });
        });
    }

    private static QueryPurchasesParams purchasesParams(String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    private static void addProducts(Set<String> ids, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            ids.addAll(purchase.getProducts());
        }
    }

    /** The remove-ads product and every subscription make the user ad-free. */
    private boolean grantsAdFree(Set<String> owned) {
        for (String id : owned) {
            if (id.equals(getRemoveAdsProduct().getId()) || PromotionProduct.isSubscriptionId(id)) return true;
        }
        return false;
    }

    private void updateAdFreeFlag(boolean adFree) {
        boolean flagSet = Prefs.getValue(getAdFreeFlag());
        if (adFree && !flagSet) {
            Prefs.putValue(getAdFreeFlag(), true);
            onRemoveAdsPurchased();
        } else if (!adFree && flagSet) {
            Prefs.putValue(getAdFreeFlag(), false);
            onRemoveAdsLost();
        }
    }

    private void queryProductDetails(String productId, DetailsCallback callback) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productTypeOf(productId))
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
            if (result.getResponseCode() == BillingResponseCode.OK && !detailsList.isEmpty()) {
                callback.onDetails(detailsList.get(0));
            } else {
                callback.onFailed(result.getResponseCode());
            }
        });
    }

    private static String productTypeOf(String productId) {
        return PromotionProduct.isSubscriptionId(productId) ? ProductType.SUBS : ProductType.INAPP;
    }

    /**
     * Launches the purchase flow for the product. Its outcome arrives in onPurchasesUpdated.
     */
    public void purchase(String productId) {
        queryProductDetails(productId, new DetailsCallback() {
            @Override
            public void onDetails(ProductDetails details) {
                launchBillingFlow(details);
            }

            @Override
            public void onFailed(int responseCode) {
                onPurchaseFailed(responseCode);
            }
        });
    }

    private void launchBillingFlow(ProductDetails details) {
        BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(item))
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, params);
        if (result.getResponseCode() != BillingResponseCode.OK) {
            onPurchaseFailed(result.getResponseCode());
        }
    }

    private void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Set<String> owned = new HashSet<>();
            Set<String> stored = Prefs.getOwnedPurchases();
            if (stored != null) {
                owned.addAll(stored);
            }
            addProducts(owned, purchases);
            Prefs.setOwnedPurchases(owned);
            if (grantsAdFree(owned)) {
                updateAdFreeFlag(true);
            }
        } else {
            onPurchaseFailed(result.getResponseCode());
        }
    }

    /**
     * Network-type codes go to onNetworkErrorDuringPurchase, every other code to
     * onErrorDuringPurchase.
     */
    private void onPurchaseFailed(int responseCode) {
        if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE
                || responseCode == BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingResponseCode.NETWORK_ERROR) {
            onNetworkErrorDuringPurchase();
        } else {
            onErrorDuringPurchase(responseCode);
        }
    }

    private interface DetailsCallback {
        void onDetails(ProductDetails details);

        default void onFailed(int responseCode) {
        }
    }
}
