/*
 * Wraps one native ad. EMPTY is a shared sentinel, and isEmpty is true only for that very object.
 */
package com.privolor.ad;

import com.google.android.gms.ads.formats.NativeAd;

public class NativeAdHolder {

    static final NativeAdHolder EMPTY = new NativeAdHolder();

    public NativeAd nativeAd;

    public boolean isEmpty() {
        return EMPTY.equals(this);
    }
}
