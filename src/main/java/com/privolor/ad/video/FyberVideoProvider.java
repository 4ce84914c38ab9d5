/*
 * Provider behind the Fyber config flag. start registers on the bus through the base class, which
 * lets onNavigationEvent receive posted ActivityResultEvent objects.
 */
package com.privolor.ad.video;

import android.content.Context;
import android.content.Intent;

import com.privolor.feature.Config;
import com.privolor.navigation.events.ActivityResultEvent;

import com.squareup.otto.Subscribe;

public class FyberVideoProvider extends VideoProvider {

    private Intent pendingIntent;

    @Override
    public void start(Context context) {
        super.start(context);
        if (!Config.VIDEO_PROVIDER_FYBER.isEnabled()) return;
    }

    @Subscribe
    public void onNavigationEvent(ActivityResultEvent event) {
    }

    @Override
    public boolean isAvailable() {
        if (!Config.VIDEO_PROVIDER_FYBER.isEnabled()) return false;
        // Reports ready only when the flag is enabled and pendingIntent is non-null.
        return pendingIntent != null;
    }
}
