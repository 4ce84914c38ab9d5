// Stand-in for Google Mobile Ads' formats.NativeAppInstallAdView (play-services-ads, not served).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {
    private View iconView;

    public NativeAppInstallAdView(Context context) { super(context); }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setIconView(View view) { iconView = view; }
    public View getIconView() { return iconView; }
    /** The app sets no price, store or rating view. */
    public View getPriceView() { return null; }
    public View getStoreView() { return null; }
    public View getStarRatingView() { return null; }
}
