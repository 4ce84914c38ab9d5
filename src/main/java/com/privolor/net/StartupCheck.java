/*
 * Holds the constant begin$, set from the static method begin$().
 */
package com.privolor.net;

public interface StartupCheck {
    boolean begin$ = begin$();

    static boolean begin$() {
        // Always true.
        return true;
    }
}
