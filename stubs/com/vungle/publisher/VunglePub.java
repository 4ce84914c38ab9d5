// Stand-in for Vungle 5's VunglePub (com.vungle:publisher-sdk-android, not served): init does
// nothing.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    public static VunglePub getInstance() { return instance; }

    /**
     * Always false: nothing is initialised.
     */
    public boolean init(Context context, String appId) { return false; }
}
