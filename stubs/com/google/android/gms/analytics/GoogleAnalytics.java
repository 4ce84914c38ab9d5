// Stand-in for Google Analytics for Android (play-services-analytics-impl, not served): hands out
// trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) { return instance; }

    /**
     * Ignores the tracking ID that real trackers use.
     */
    public Tracker newTracker(String trackingId) { return new Tracker(); }
}
