/*
 * A static wrapper that passes a category, action and label straight to
 * AnalyticsEvent.logWithActionAndLabel.
 */
package com.privolor.analytics.tracker;

import com.privolor.analytics.AnalyticsEvent;

/**
 * Category/action/label events, sent through AnalyticsEvent to the analytics SDKs. Static, so
 * callers need no instance.
 */
public class AnalyticsTracker {

    public static void trackEvent(String category, String action, String label) {
        AnalyticsEvent.logWithActionAndLabel(category, action, label);
    }
}
