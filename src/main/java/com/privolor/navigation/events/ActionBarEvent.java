/*
 * Immutable bus message carrying one ActionBarConfig value, set once in the constructor.
 */
package com.privolor.navigation.events;

import com.privolor.navigation.ActionBarConfig;

/**
 * Asks the activity to set up its action bar for the screen now on top.
 */
public class ActionBarEvent {
    public final ActionBarConfig config;

    public ActionBarEvent(ActionBarConfig config) {
        this.config = config;
    }
}
