/*
 * Exposes the generated styleable arrays under the names the custom views use, so each view
 * resolves its attributes through these constants.
 */
package com.privolor;

import com.privolor.livewallpaperpro.R;

/**
 * The attribute arrays the custom views read (res/values/attrs.xml). The views read them by
 * position, so the order of the attrs in each declare-styleable must stay as it is.
 */
public final class StyleableAttributes {

    /** Index 0: fontAsset, the font file under assets/. */
    public static final int[] FontTextViewParams = R.styleable.FontTextView;

    /** Index 0: ratioHeight, index 1: ratioWidth. */
    public static final int[] ScaleImageParams = R.styleable.ScaleImageView;

    /**
     * Private, so the holder is never instantiated.
     */
    private StyleableAttributes() {
    }
}
