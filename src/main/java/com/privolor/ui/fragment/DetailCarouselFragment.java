/*
 * Holds two bus event types for the theme detail carousel; each carries one final value set in its
 * constructor.
 */
package com.privolor.ui.fragment;

/**
 * Bus events of the swipeable theme detail carousel. The carousel screen itself is Screen.Detail
 * (DetailVideoCarouselFragment); these events are posted by the detail pages.
 */
public class DetailCarouselFragment {

    /** A similar theme was picked on a detail page. */
    public static class DetailCarouselSelectAppEvent {
        /**
         * Shortname of the theme that was picked.
         */
        public final String shortname;

        public DetailCarouselSelectAppEvent(String shortname) {
            this.shortname = shortname;
        }
    }

    /** Asks the carousel to wiggle once as a swipe hint. */
    public static class WigglePager {
        /**
         * Carried as given; any meaning is decided by the subscriber.
         */
        public final boolean force;

        public WigglePager(boolean force) {
            this.force = force;
        }
    }
}
