/*
 * Forwards a category, action and label unchanged to AnalyticsEvent.logWithActionAndLabel and adds
 * nothing of its own.
 */
package com.privolor.tracking.events;

import com.privolor.analytics.AnalyticsEvent;

/**
 * Category/action/label events, sent through AnalyticsEvent to the analytics SDKs. Static, so
 * callers need no instance.
 */
public class EventTracker {

    public static void logEvent(String category, String action, String label) {
        AnalyticsEvent.logWithActionAndLabel(category, action, label);
    }
}
