// Stand-in for Adjust's AdjustEvent (com.adjust.sdk:adjust-android, not served). Keeps nothing.
package com.adjust.sdk;

public class AdjustEvent {
    public AdjustEvent(String eventToken) {}
}
