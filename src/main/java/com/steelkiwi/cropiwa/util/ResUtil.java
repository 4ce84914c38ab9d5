/*
 * Wraps a Context to look up colour and dimension resources as plain ints.
 */
package com.steelkiwi.cropiwa.util;

import android.content.Context;

public class ResUtil {
    private Context context;

    public ResUtil(Context context) {
        this.context = context;
    }

    /**
     * ContextCompat resolves the colour across API levels, using the context's theme where the
     * platform supports that.
     */
    public int color(int colorId) {
        return androidx.core.content.ContextCompat.getColor(context, colorId);
    }

    /**
     * Pixel size rounded to nearest, e.g. 12.5px gives 13.
     */
    public int dimen(int dimensionId) {
        return Math.round(context.getResources().getDimension(dimensionId));
    }

}
