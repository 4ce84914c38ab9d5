/*
 * Keeps static, process-wide maps of counts and interstitial ads keyed by string; clear empties
 * both together.
 */
package com.privolor.ad;

import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

public class InterstitialCache {

    private static HashMap<String, Integer> counts = new HashMap<>();
    private static HashMap<String, InterstitialAd> interstitials = new HashMap<>();

    public static void clear() {
        counts.clear();
        interstitials.clear();
    }

}
