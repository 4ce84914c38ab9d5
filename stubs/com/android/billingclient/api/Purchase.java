// Stand-in for Play Billing 2.x's Purchase (com.android.billingclient:billing, not served): reads
// the purchase JSON as the real class does. The stand-in client owns none; only a test makes one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Parses the JSON once in the constructor, so malformed input throws JSONException there, and
 * every getter reads keys from that parsed object.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getSku() { return json.optString("productId"); }

    public String getPackageName() { return json.optString("packageName"); }

    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }

    /** PurchaseState.PURCHASED (1) for "purchaseState" 0 as in the store's JSON, PENDING (2) for 4. */
    public int getPurchaseState() {
        // A purchaseState of 4 gives PENDING, and any other value, or a missing key (default 1),
        // gives PURCHASED.
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged", true); }

    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() { return billingResult; }

        public int getResponseCode() { return billingResult.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
