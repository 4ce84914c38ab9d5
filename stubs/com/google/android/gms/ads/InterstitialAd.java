// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served): a load completes
// at once (or fails when AdRequest.failLoadsForTest is set); show() reports opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    /**
     * Reports to the listener within this call; the real ad loads over the network and reports
     * later.
     */
    public void loadAd(AdRequest request) {
        loaded = !AdRequest.failLoadsForTest;
        if (listener == null) return;
        if (loaded) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() { return loaded; }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
