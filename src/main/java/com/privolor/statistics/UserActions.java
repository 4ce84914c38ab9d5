/*
 * Wraps each user interaction in an Action whose type is fixed at construction. toString gives a
 * readable label such as "UserAction clickTabs" for logs.
 */
package com.privolor.statistics;

/**
 * User interactions, posted on the bus as UserActions.Action events.
 */
public class UserActions {

    public static class Action {

        public enum Type {
            clickTabs, clickTheme, genericClick, openDrawer, scrollList, swipeTabs, touchNoResult
        }

        public final Type type;

        public Action(Type type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "UserAction " + type;
        }
    }
}
