// Stand-in for Google Mobile Ads' formats.NativeAd (play-services-ads, not served): the base of the
// placeholder native ads, which carry a title and no image.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public static final String PLACEHOLDER_HEADLINE = "Sponsored";

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    /** An image with no picture: the stand-in loads nothing. */
    static final Image NO_IMAGE = new Image() {
        @Override public Drawable getDrawable() { return null; }
    };

    /**
     * Always gives the fixed placeholder; the real ad gives the advertiser's headline.
     */
    public CharSequence getHeadline() { return PLACEHOLDER_HEADLINE; }

    public CharSequence getBody() { return null; }

    public CharSequence getCallToAction() { return null; }

    public java.util.List<Image> getImages() { return java.util.Collections.emptyList(); }
}
