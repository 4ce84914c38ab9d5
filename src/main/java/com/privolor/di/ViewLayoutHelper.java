/*
 * Runs code that needs a view's final size, either at once or from a one-shot layout listener.
 */
package com.privolor.di;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewLayoutHelper {

    private ViewLayoutHelper() {
    }

    /**
     * Runs action now if view is laid out with no layout pending, otherwise once after its next
     * layout.
     */
    public static void doOnLayout(View view, final Runnable action) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
            action.run();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed before the action runs, so the action runs once however many later
                // layouts occur, and the view stops holding a reference to it.
                v.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
    }
}
