package com.privolor.utils;

/**
 * Each constant wraps a string; NONE holds the empty one, which hasValue checks for.
 */
public enum EventsConstants$OpenLocation {

    NONE(""),
    AFTER_CALL("after_call"),
    APP_FOOTER_MENU("footer_menu")
    ;

    private String value;

    EventsConstants$OpenLocation(String val) {
        value = val;
    }

    public boolean hasValue() {
        return StringUtils.isNotEmpty(value);
    }

    public String getValue() {
        return value;
    }
}
