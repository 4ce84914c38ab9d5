// Stand-in for Play Billing 2.x's AcknowledgePurchaseParams (com.android.billingclient:billing, not served).
package com.android.billingclient.api;

/**
 * The builder copies the purchase token into the params and checks nothing, so an unset token
 * stays null.
 */
public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.purchaseToken = purchaseToken;
            return params;
        }
    }
}
