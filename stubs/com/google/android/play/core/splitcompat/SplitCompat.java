// Stand-in for Play Core's com.google.android.play.core.splitcompat.SplitCompat: the stand-in
// modules need no code loading, so install only answers that it worked.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
    public static boolean install(Context context) {
        // Loads no module code, unlike Play Core.
        return true;
    }
}
