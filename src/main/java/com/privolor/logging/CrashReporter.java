/*
 * Forwards log lines and exceptions to Firebase Crashlytics. Any failure of the reporting call
 * itself is caught and printed, so logging never throws to the caller.
 */
package com.privolor.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {

    public static void log(int level, String tag, String message) {
        // For Log.DEBUG and tag "Nav" this gives "3/Nav: message".
        String internalMessage = level + "/" + tag + ": " + message;
        try {
            FirebaseCrashlytics.getInstance().log(internalMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /**
     * The single-argument form records a non-fatal exception rather than a log line.
     */
    public static void log(String message) {
        logException(new RuntimeException(message));
    }

    public static void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            throwable.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
