/*
 * Interstitial placement names, with lookups for the default placement and the download flow's
 * placement.
 */
package com.privolor.ad;

/**
 * Facebook interstitial placements. The name is reported as the ad label.
 */
public enum FacebookInterstitialId {
    Wave_Interstitial;

    public static FacebookInterstitialId getDefault() {
        return Wave_Interstitial;
    }

    /**
     * The placement used by the download flow; this tree has only the default one.
     */
    public static FacebookInterstitialId getInterstitialId() {
        // Both lookups resolve to the single placement, so callers of either get
        // Wave_Interstitial.
        return getDefault();
    }
}
