/*
 * Holds the fixed strings attached to analytics events, and each OpenLocation constant maps to the
 * string that is sent.
 */
package com.privolor.utils;

/**
 * Values sent with analytics events.
 */
public class EventsConstants {

    /**
     * Each constant wraps a string; NONE holds the empty one, which hasValue checks for.
     */
    public enum OpenLocation {

        NONE(""),
        AFTER_CALL("after_call"),
        APP_FOOTER_MENU("footer_menu")
        ;

        /**
         * It is set once in the constructor, and getValue returns it as is, so NONE yields its
         * empty string.
         */
        private String value;

        OpenLocation(String val) {
            value = val;
        }

        public boolean hasValue() {
            return StringUtils.isNotEmpty(value);
        }

        public String getValue() {
            return value;
        }
    }
}
