// Stand-in for Google Mobile Ads' formats.NativeAdOptions (play-services-ads, not served).
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private NativeAdOptions() {}

    public static final class Builder {
        /**
         * Ignores the placement, which the real builder stores.
         */
        public Builder setAdChoicesPlacement(int placement) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
