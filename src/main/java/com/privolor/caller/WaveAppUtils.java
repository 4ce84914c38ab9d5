/*
 * Marks the caller's first setup as complete the first time the caller is enabled; later calls
 * change nothing.
 */
package com.privolor.caller;

import android.content.Context;

/**
 * App-wide steps tied to the caller feature.
 */
public class WaveAppUtils {

    /** The first time the caller is enabled completes its first setup. */
    public static void onCallerEnabled(Context context) {
        if (!CallerSettings.isFirstSetupComplete(context)) {
            CallerSettings.setFirstSetupComplete(context, true);
        }
    }
}
