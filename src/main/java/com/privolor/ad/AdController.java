/*
 * Holds AdMob native ads in two format fields and reports interstitial shows to an AdCallback.
 * When both native fields are set, the app-install ad is preferred over the content ad.
 */
package com.privolor.ad;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdController {

    private AdCallback callback;

    NativeContentAd nativeContentAd;
    NativeAppInstallAd nativeAppInstallAd;

    private InterstitialAd interstitialAd;

    public AdController(AdCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports the show to the callback as an AdMob interstitial named by id, even when no ad was
     * loaded and nothing appeared. Because id.name() is called, id must not be null.
     */
    public void show(FacebookInterstitialId id, String adTag) {
        InterstitialAd ad = interstitialAd;
        if (ad != null && ad.isLoaded()) {
            interstitialAd.show();
        }
        if (callback != null) {
            callback.onAdShown(AdCallback.AdType.interstitialAd, "admob", id.name());
        }
    }

    public boolean hasNativeAd() {
        return nativeAppInstallAd != null || nativeContentAd != null;
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Returns the app-install ad when both are set, else the content ad, which may be null;
     * hasNativeAd tells the caller which case holds.
     */
    public NativeAd getNativeAd() {
        return nativeAppInstallAd != null ? nativeAppInstallAd : nativeContentAd;
    }
}
