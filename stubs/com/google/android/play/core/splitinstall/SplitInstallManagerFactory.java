// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallManagerFactory.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    /**
     * The context is ignored here, unlike Play Core, whose manager is built from the app's
     * context.
     */
    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager();
    }
}
