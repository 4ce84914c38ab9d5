/*
 * Carries a Type that selects the reset; wholeThemeReset is the only value Type defines.
 */
package com.privolor.navigation.events;

/**
 * Asks for installed theme data to be read again, e.g. after a theme package was added or
 * removed.
 */
public class ReinitEvent {
    public final Type type;

    public ReinitEvent(Type type) {
        this.type = type;
    }

    public enum Type {
        wholeThemeReset
    }
}
