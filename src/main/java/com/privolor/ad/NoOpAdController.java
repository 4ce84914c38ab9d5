/*
 * Ad provider with nothing to show: isAvailable always returns false, and show and onDestroy do
 * nothing, so show never runs its Runnable.
 */
package com.privolor.ad;

import android.app.Activity;
import android.content.Context;

public class NoOpAdController implements AdProvider {
    public NoOpAdController(Activity activity) {
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public void show(Context context, final Runnable runnable) {
        // NOP
    }

    @Override
    public void onDestroy() {
        // NOP
    }
}
