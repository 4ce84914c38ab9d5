/*
 * Fills a fresh DisplayMetrics from the activity's default display and returns its pixel width and
 * height as a pair.
 */
package com.privolor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Pair;

public class ScreenUtils {

    /**
     * Width and height of the activity's display in pixels.
     */
    public static Pair<Integer, Integer> getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}
