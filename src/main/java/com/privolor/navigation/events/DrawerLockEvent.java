/*
 * Immutable one-flag message, separate from DrawerLockStateEvent, which carries the same kind of
 * flag earlier, before the screen is displayed.
 */
package com.privolor.navigation.events;

/**
 * Locks (true) or unlocks the navigation drawer once a screen's action bar is set up.
 */
public class DrawerLockEvent {
    public final boolean locked;

    public DrawerLockEvent(boolean locked) {
        this.locked = locked;
    }
}
