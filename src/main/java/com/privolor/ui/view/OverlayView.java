/*
 * Defines a show-or-hide request event for the overlay, with the type fixed at construction and
 * the requesting view attached afterwards.
 */
package com.privolor.ui.view;

import android.view.View;

/**
 * The overlay's bus events: a view asks the overlay to show or hide and tags the request with
 * itself.
 */
public class OverlayView {

    public enum VisibilityType {
        Show, Hide
    }

    public static class OverlayVisibilityEvent {
        public final VisibilityType type;
        /**
         * Not final and not set by the constructor, so it stays null until setView is called.
         */
        private View view;

        public OverlayVisibilityEvent(VisibilityType type) {
            this.type = type;
        }

        public void setView(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }
}
