package com.privolor.ad;

import com.facebook.ads.NativeAd;

/**
 * Holds reference to available ad either from google or facebook.
 * Only 1 of them is active at a time, never both.
 */
public class NativeAdHolder2 {

    public final NativeAd facebookAd;
    public final com.google.android.gms.ads.formats.NativeAd adMobAd;
    /**
     * Stored separately from the ad fields, so EMPTY is told apart by this flag.
     */
    public final boolean isEmpty;

    /**
     * Shared instance with both ads null.
     */
    public static final NativeAdHolder2 EMPTY = new NativeAdHolder2(true, null, null);

    private NativeAdHolder2(boolean isEmpty, NativeAd facebookAd, com.google.android.gms.ads.formats.NativeAd adMobAd) {
        this.isEmpty = isEmpty;
        this.facebookAd = facebookAd;
        this.adMobAd = adMobAd;
    }

    /**
     * The only public factory. Its holders are never empty and never carry a Facebook ad.
     */
    public static NativeAdHolder2 fromAdMob(com.google.android.gms.ads.formats.NativeAd nativeAd) {
        return new NativeAdHolder2(false, null, nativeAd);
    }

    public boolean hasFacebookAd() {
        return facebookAd != null;
    }
    public boolean hasAdMobAd() {
        return adMobAd != null;
    }
}
