/*
 * Supplies one on/off setting. load reads key rc_split33 from Firebase Remote Config and passes it
 * to select, which returns the single instance built in the static initializer; that instance has
 * enabled set to true. Every call returns that same object.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class BooleanToggleConfig {

    /**
     * Set once when the class initializes. Because enabled is a public non-final field, a write by
     * one caller is seen by every later caller of load.
     */
    private static final BooleanToggleConfig active;

    static {
        BooleanToggleConfig.builder()
                .setVariant("v0")
                .setEnabled(false)
                .build();

        active = BooleanToggleConfig.builder()
                .setVariant("v1")
                .setEnabled(true)
                .build();
    }

    public static BooleanToggleConfig load() {
        // FirebaseRemoteConfig.getInstance() relies on the default FirebaseApp, so Firebase must
        // be initialized before the first load or this call throws.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split33"));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean enabled;

    private BooleanToggleConfig(Builder builder) {
        this.enabled = builder.enabled;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static BooleanToggleConfig select(String variant) {
        return active;
    }

    public static final class Builder {
        private String variant;
        private boolean enabled;

        private Builder() {
        }

        public Builder setVariant(String val) {
            variant = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public BooleanToggleConfig build() {
            return new BooleanToggleConfig(this);
        }
    }
}
