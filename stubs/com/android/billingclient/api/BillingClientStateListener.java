// Stand-in for Google Play Billing's BillingClientStateListener (billing client library, not
// available here): told when the connection to the billing service is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);
}
