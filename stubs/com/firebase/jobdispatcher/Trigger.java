// Replacement for Firebase JobDispatcher's Trigger (com.firebase:firebase-jobdispatcher, not served).
package com.firebase.jobdispatcher;

/**
 * Rejects a negative start, or an end before the start.
 */
public final class Trigger {
    private Trigger() {}

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("Bad execution window");
        return new JobTrigger(windowStart, windowEnd);
    }
}
