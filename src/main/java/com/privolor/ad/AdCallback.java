/*
 * A single listener that the ad managers call at each stage of an interstitial or native ad:
 * loading, loaded, failed, shown, displayed, clicked and closed.
 */
package com.privolor.ad;

/**
 * Receives the life-cycle callbacks of every ad network. provider names the network ("admob",
 * "fb", ...), id and label the placement.
 */
public interface AdCallback {

    enum AdType {
        interstitialAd,
        nativeAd
    }

    void onAdLoading(AdType type, String provider, String id);

    void onAdLoaded(AdType type, String provider, String id);

    void onAdShown(AdType type, String id, String label);

    void onAdDisplayed(AdType type, String id, String label);

    void onAdClosed(AdType type, String id, String label);

    /**
     * A failure carries the network's error code and message instead of a placement id or label.
     */
    void onAdFailed(AdType type, String provider, int errorCode, String errorMessage);

    /**
     * @param order zero-based position of the clicked ad
     * @param firstFab whether this is the first click
     */
    void onAdClicked(AdType type, String id, String label, int order, boolean firstFab);
}
