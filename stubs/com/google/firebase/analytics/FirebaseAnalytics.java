// Stand-in for Firebase Analytics (firebase-analytics, not served): records nothing and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return instance; }

    /**
     * Drops the event that Firebase would log.
     */
    public void logEvent(String name, Bundle params) {}

    public void setUserProperty(String name, String value) {}
}
