/*
 * A separate class from DrawerLockEvent, so subscribers can react to the pre-display lock on its
 * own.
 */
package com.privolor.navigation.events;

/**
 * Locks (true) or unlocks the navigation drawer before a screen is displayed.
 */
public class DrawerLockStateEvent {
    public final boolean locked;

    public DrawerLockStateEvent(boolean locked) {
        this.locked = locked;
    }
}
