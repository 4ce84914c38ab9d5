/*
 * Immutable message; because position skips the header, position 0 is the first item, not the
 * header.
 */
package com.privolor.navigation.events;

/**
 * A tap on a drawer row; position counts from the first row below the header.
 */
public class DrawerItemSelectedEvent {
    public final int position;

    public DrawerItemSelectedEvent(int position) {
        this.position = position;
    }
}
