// Stand-in for Google Play Billing's Purchase (billing client library, not available here): an
// owned purchase and the product ids it holds.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final List<String> products;

    Purchase(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return products;
    }
}
