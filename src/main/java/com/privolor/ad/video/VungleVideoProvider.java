/*
 * Provider behind the standalone Vungle flag that initializes the Vungle SDK in start. isAvailable
 * returns false in every case.
 */
package com.privolor.ad.video;

import android.content.Context;

import com.vungle.publisher.VunglePub;
import com.privolor.feature.Config;

public class VungleVideoProvider extends VideoProvider {

    final VunglePub vunglePub = VunglePub.getInstance();

    @Override
    public void start(Context context) {
        // start skips super.start, so this provider is never registered on the bus.
        if (!Config.VIDEO_PROVIDER_STANDALONE_VUNGLE.isEnabled()) return;
        vunglePub.init(context, "your Vungle App ID");
    }

    @Override
    public boolean isAvailable() {
        if (!Config.VIDEO_PROVIDER_STANDALONE_VUNGLE.isEnabled()) return false;
        return false;
    }
}
