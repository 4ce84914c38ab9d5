// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served). Sends nothing.
// Test switch: set failLoadsForTest to make every stand-in ad load fail with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Test hook: when true, every load of the stand-in ads fails. */
    public static volatile boolean failLoadsForTest;

    private AdRequest() {}

    public static class Builder {
        /**
         * Ignores the extras; the real builder adds them to the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
