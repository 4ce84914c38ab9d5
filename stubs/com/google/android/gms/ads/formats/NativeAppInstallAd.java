// Stand-in for Google Mobile Ads' formats.NativeAppInstallAd (play-services-ads, not served): a
// placeholder with a title, an empty icon and no price, store or rating.
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    /**
     * Gives an image with a null drawable, not the app's icon.
     */
    public Image getIcon() { return NO_IMAGE; }

    public CharSequence getPrice() { return null; }

    public CharSequence getStore() { return null; }

    public Double getStarRating() { return null; }
}
