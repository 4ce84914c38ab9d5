/*
 * Keeps a persisted session counter in the session_stats preferences, read as zero when never
 * written. incrementSessionCount reads the count and then writes the next value. isFirstSession
 * treats counts of zero or one as the first session, so it holds both before and after the first
 * increment.
 */
package com.privolor.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.logging.CrashReporter;

public class SessionStats {
    private static SharedPreferences getStats(Context context) {
        return context.getSharedPreferences("session_stats", Context.MODE_PRIVATE);
    }

    public static int getSessionCount(Context context) {
        SharedPreferences prefs = getStats(context);
        int sessionCount = prefs.getInt("session_count", 0);
        return sessionCount;
    }

    public static boolean isFirstSession(Context context) {
        return getSessionCount(context) <= 1;
    }


    public static void incrementSessionCount(Context context) {

        setSessionCount(context, getSessionCount(context) + 1);
    }

    private static void setSessionCount(Context context, int incrementCount) {
        CrashReporter.log("SessionStats", "setSessionCount " + incrementCount);
        getStats(context).edit().putInt("session_count", incrementCount).apply();
    }

}
