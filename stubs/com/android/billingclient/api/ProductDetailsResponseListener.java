// Stand-in for Google Play Billing's ProductDetailsResponseListener (billing client library, not
// available here): gets the details of the queried products.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
