/*
 * A bus message that carries the outcome of one native banner load.
 */
package com.privolor.ad;

import com.facebook.ads.NativeAd;

/**
 * Posted on the bus when a Facebook native banner finishes loading (Loaded, with the ad) or fails
 * (Failed, with no ad). ad and nativeAd hold the same ad.
 */
public class BannerAdEvent {

    public enum Type {
        Loaded,
        Failed
    }

    public final Type type;
    public final NativeAd ad;
    public final NativeAd nativeAd;

    public BannerAdEvent(Type type, NativeAd ad) {
        this.type = type;
        this.ad = ad;
        // Both fields are set from the same argument, so either one gives the same ad, or null for
        // Failed.
        this.nativeAd = ad;
    }
}
