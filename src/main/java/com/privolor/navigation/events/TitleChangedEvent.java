/*
 * Immutable message holding one title string, fixed at construction.
 */
package com.privolor.navigation.events;

/**
 * The title of the screen now on top.
 */
public class TitleChangedEvent {
    public final String title;

    public TitleChangedEvent(String title) {
        this.title = title;
    }
}
