// Stand-in for Play Billing 2.x's AcknowledgePurchaseResponseListener (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
