// Stand-in for Play Billing 2.x's SkuDetails (com.android.billingclient:billing, not served): reads
// the SKU JSON as the real class does; the stand-in client fills it with a plain price.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSku() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getPrice() { return json.optString("price"); }

    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }

    public String getTitle() { return json.optString("title"); }

    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }

    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }

    @Override
    public String toString() { return "SkuDetails: " + originalJson; }
}
