/*
 * Converts between density-independent units and pixels using the display metrics of the given
 * context's resources.
 */
package com.privolor.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        // density is the scale over the 160 dpi baseline, so 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is float division, so 1080 px at density 2.625 gives about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }
}
