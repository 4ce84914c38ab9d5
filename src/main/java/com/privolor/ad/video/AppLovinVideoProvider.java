/*
 * Provider behind the standalone AppLovin flag. start only registers on the bus through the base
 * class, and isAvailable returns false either way.
 */
package com.privolor.ad.video;

import android.content.Context;

import com.privolor.feature.Config;

public class AppLovinVideoProvider extends VideoProvider {

    @Override
    public void start(Context context) {
        super.start(context);
        if (!Config.VIDEO_PROVIDER_STANDALONE_APPLOVIN.isEnabled()) return;
    }

    @Override
    public boolean isAvailable() {
        if (!Config.VIDEO_PROVIDER_STANDALONE_APPLOVIN.isEnabled()) return false;
        return false;
    }
}
