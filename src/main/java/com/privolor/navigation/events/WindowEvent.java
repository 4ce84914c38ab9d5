/*
 * Stores the single constructor argument in both fields, so type and action can never differ.
 */
package com.privolor.navigation.events;

/**
 * A change of the soft keyboard window: "window.visible", "window.hiding" or "window.hidden".
 * SoftKeyboardManager reads it as type and BannerView as action; both hold the same value.
 */
public class WindowEvent {
    public final String type;
    public final String action;

    public WindowEvent(String type) {
        this.type = type;
        this.action = type;
    }
}
