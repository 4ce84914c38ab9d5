/*
 * Single no-argument hook with no result; callers decide when to invoke it.
 */
package com.privolor.navigation;

/**
 * An action run later, when a dialog button is pressed or a download step ends.
 */
public interface ActionCallback {
    void callback();
}
