// Stand-in for Google Mobile Ads' formats.NativeContentAdView (play-services-ads, not served).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {
    private View logoView;

    public NativeContentAdView(Context context) { super(context); }

    public NativeContentAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public NativeContentAdView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setLogoView(View view) { logoView = view; }
    public View getLogoView() { return logoView; }
    /** The app sets no advertiser view. */
    public View getAdvertiserView() { return null; }
}
