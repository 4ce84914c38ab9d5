// Stand-in for Adjust's AdjustConfig (com.adjust.sdk:adjust-android, not served). Keeps nothing.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public AdjustConfig(Context context, String appToken, String environment) {}
}
