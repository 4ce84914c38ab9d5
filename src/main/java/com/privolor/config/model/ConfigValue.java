/*
 * Holds one string value, fixed when the object is built.
 */
package com.privolor.config.model;

public class ConfigValue {

    public final String value;

    public ConfigValue(boolean present, String value) {
        this.value = value;
    }
}
