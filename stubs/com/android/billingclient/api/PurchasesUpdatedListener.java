// Stand-in for Google Play Billing's PurchasesUpdatedListener (billing client library, not
// available here): gets the outcome of a purchase flow (purchases is null unless the code is OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
