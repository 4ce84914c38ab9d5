// Stand-in for Play Billing 2.x's SkuDetailsParams (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder copies the sku list, so later edits to the caller's list do not reach the params.
 */
public class SkuDetailsParams {
    private String skuType;
    private List<String> skus;

    public String getSkuType() { return skuType; }

    public List<String> getSkusList() { return skus; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String skuType;
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.skuType = skuType;
            params.skus = skus;
            return params;
        }
    }
}
