// Stand-in for Google Mobile Ads' doubleclick.PublisherAdRequest (play-services-ads, not served). Sends nothing.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class PublisherAdRequest {
    private PublisherAdRequest() {}

    public static final class Builder {
        /**
         * Ignores the extras; the real builder adds them.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public PublisherAdRequest build() { return new PublisherAdRequest(); }
    }
}
