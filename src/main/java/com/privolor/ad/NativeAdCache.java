/*
 * Keeps the latest native ad per ad unit id in a static map, so every NativeAdCache instance
 * shares the same entries.
 */
package com.privolor.ad;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.HashMap;

public class NativeAdCache {

    private static final HashMap<String, NativeAdHolder> nativeAds = new HashMap<>();

    public static void clear() {
        nativeAds.clear();
    }

    /**
     * Never returns null: an unknown id yields the shared EMPTY holder.
     */
    public NativeAdHolder get(final String adUnitId) {
        final NativeAdHolder holder = nativeAds.get(adUnitId);
        return holder == null ? NativeAdHolder.EMPTY : holder;
    }

    public void put(final String adUnitId, final NativeAd nativeAd) {
        if(nativeAd == null) {
            return;
        }
        // An existing holder is reused so that holders of a reference see the new ad. The EMPTY
        // sentinel is never written to; a new holder replaces it instead.
        NativeAdHolder holder = get(adUnitId);
        if(holder == null || holder.isEmpty()) {
            holder = new NativeAdHolder();
        }
        holder.nativeAd = nativeAd;
        nativeAds.put(adUnitId, holder);
    }
}
