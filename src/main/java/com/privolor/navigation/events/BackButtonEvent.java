/*
 * Immutable bus message with one flag that cannot change after posting.
 */
package com.privolor.navigation.events;

/**
 * Shows (true) or hides the action bar's back button in place of the drawer indicator.
 */
public class BackButtonEvent {
    public final boolean show;

    public BackButtonEvent(boolean show) {
        this.show = show;
    }
}
