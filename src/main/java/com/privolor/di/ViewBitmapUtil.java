/*
 * Helpers that turn a view into a bitmap or put off work until a view has been laid out; the
 * layout helpers go through ViewLayoutHelper.
 */
package com.privolor.di;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class ViewBitmapUtil {

    private ViewBitmapUtil() {
    }

    /**
     * Draws the view, at its current size, into a new bitmap (at least 1x1 px).
     */
    public static Bitmap captureBitmap(View view) {
        // A view that is not yet laid out has width or height 0, and createBitmap rejects 0, hence
        // the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs action once the view has been measured and laid out; see ViewLayoutHelper.doOnLayout.
     */
    public static void onLaidOut(View view, Runnable action) {
        ViewLayoutHelper.doOnLayout(view, action);
    }

    public static void runAfterLayout(View view, Runnable action) {
        ViewLayoutHelper.doOnLayout(view, action);
    }
}
