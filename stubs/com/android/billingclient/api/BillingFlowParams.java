// Stand-in for Play Billing 2.x's BillingFlowParams (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

/**
 * Holds only the chosen SkuDetails, and getSku reads the sku from it or gives null when none was
 * set.
 */
public class BillingFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() { return skuDetails; }

    public String getSku() { return skuDetails == null ? null : skuDetails.getSku(); }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
