// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing; Play's billing
// service is not available here). It answers "unpaid": nothing is owned and a purchase flow ends with
// USER_CANCELED. Only a test's own call to addOwnedPurchaseForTests makes a product owned; for such a
// product the purchase flow completes (OK with that purchase). Callbacks run at once on the caller's
// thread. Product details have no store catalog behind them: each queried product is described by
// its own id and type (the name is the id).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Product id -> product type of the purchases a test made owned. */
    private static final Map<String, String> ownedForTests = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Tests only: the product (of the given ProductType) counts as owned from now on. */
    public static void addOwnedPurchaseForTests(String productId, String productType) {
        ownedForTests.put(productId, productType);
    }

    /** Tests only: nothing is owned any more. */
    public static void clearOwnedPurchasesForTests() {
        ownedForTests.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList());
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, String> owned : ownedForTests.entrySet()) {
            if (owned.getValue().equals(params.getProductType())) {
                purchases.add(new Purchase(Collections.singletonList(owned.getKey())));
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductId(), product.getProductType()));
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * The flow is launched (OK is returned) and its outcome goes to the PurchasesUpdatedListener:
     * OK with the purchase for a test-owned product, USER_CANCELED with no purchases otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            products.add(item.getProductDetails().getProductId());
        }
        if (ownedForTests.keySet().containsAll(products)) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(new Purchase(products)));
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
