// Stand-in for Google Analytics' Tracker (play-services-analytics-impl, not served): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {}

    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public void enableAutoActivityTracking(boolean enable) {}

    /**
     * Drops the hit; the real tracker sends it.
     */
    public void send(Map<String, String> params) {}
}
