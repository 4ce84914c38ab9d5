/*
 * Does the same one-line forwarding as EventTracker: the three strings go unchanged to
 * AnalyticsEvent.logWithActionAndLabel.
 */
package com.privolor.tracking.events;

import com.privolor.analytics.AnalyticsEvent;

/**
 * Category/action/label events of user actions, sent through AnalyticsEvent to the analytics
 * SDKs. Static, so callers need no instance.
 */
public class UserEventLogger {

    public static void logEvent(String category, String action, String label) {
        AnalyticsEvent.logWithActionAndLabel(category, action, label);
    }
}
