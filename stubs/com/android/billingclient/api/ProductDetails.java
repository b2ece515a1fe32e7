// Stand-in for Google Play Billing's ProductDetails (billing client library, not available here):
// a product's id, name and type (ProductType.INAPP or ProductType.SUBS).
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String name;
    private final String productType;

    ProductDetails(String productId, String name, String productType) {
        this.productId = productId;
        this.name = name;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getProductType() {
        return productType;
    }
}
