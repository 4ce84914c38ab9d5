// Stand-in for Play Billing 2.x's BillingResult (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() { return responseCode; }
}
