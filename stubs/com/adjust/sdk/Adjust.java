// Stand-in for Adjust's attribution SDK entry point (com.adjust.sdk:adjust-android, not served).
// Records nothing and sends nothing.
package com.adjust.sdk;

public class Adjust {
    private Adjust() {}

    public static void onCreate(AdjustConfig config) {}

    public static void onResume() {}

    public static void onPause() {}

    public static void trackEvent(AdjustEvent event) {}
}
