// Stand-in for Google Mobile Ads' formats.NativeContentAd (play-services-ads, not served): a
// placeholder with a title and no logo or advertiser.
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public Image getLogo() { return null; }

    public CharSequence getAdvertiser() { return null; }
}
