// Stand-in for Google Mobile Ads' AdLoader (play-services-ads, not served): loadAd hands over a
// placeholder native ad at once (a content ad when a content listener is set, else an app-install
// ad; a title only, no image, no network), or fails when AdRequest.failLoadsForTest is set.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) { this.builder = builder; }

    /**
     * Always false, since the stub's load finishes inside loadAd.
     */
    public boolean isLoading() { return false; }

    public void loadAd(AdRequest request) { load(); }

    public void loadAd(PublisherAdRequest request) { load(); }

    /**
     * Listeners are called on the caller's thread before loadAd returns, whereas Google Mobile Ads
     * delivers results later; onAdLoaded follows the native ad callback.
     */
    private void load() {
        AdListener listener = builder.adListener;
        if (AdRequest.failLoadsForTest) {
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        if (builder.contentListener != null) {
            builder.contentListener.onContentAdLoaded(new NativeContentAd());
        } else if (builder.appInstallListener != null) {
            builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd());
        }
        if (listener != null) listener.onAdLoaded();
    }

    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {}

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored in this stub.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
