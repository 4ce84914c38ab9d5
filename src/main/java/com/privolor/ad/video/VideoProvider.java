/*
 * Base for video ad providers. start registers the instance on the bus so that subclass @Subscribe
 * methods receive events, and stop unregisters it.
 */
package com.privolor.ad.video;

import android.content.Context;
import android.os.Handler;

import com.privolor.utils.BusUtils;

public abstract class VideoProvider {

    Handler handler = new Handler();

    public void start(Context context) {
        BusUtils.register(this);
    }

    public void stop() {
        BusUtils.unregister(this);
    }

    public abstract boolean isAvailable();
}
