// Replacement for Firebase JobDispatcher's Constraint flags (com.firebase:firebase-jobdispatcher, not served).
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {}
}
