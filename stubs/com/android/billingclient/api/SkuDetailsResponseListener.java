// Stand-in for Play Billing 2.x's SkuDetailsResponseListener (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
