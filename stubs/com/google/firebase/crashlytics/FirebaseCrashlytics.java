// Stand-in for Firebase Crashlytics (firebase-crashlytics, not served): records nothing and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return instance; }

    /**
     * Like every method here, drops its input, which Crashlytics would report.
     */
    public void log(String message) {}

    public void recordException(Throwable throwable) {}

    public void setCustomKey(String key, String value) {}

    public void setCustomKey(String key, int value) {}

    public void setCustomKey(String key, long value) {}

    public void setCustomKey(String key, boolean value) {}

    public void setCustomKey(String key, float value) {}

    public void setCustomKey(String key, double value) {}
}
