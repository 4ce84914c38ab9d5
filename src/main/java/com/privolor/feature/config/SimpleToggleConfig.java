/*
 * Supplies a single on/off flag. load reads key rc_split26 from Firebase Remote Config and hands
 * it to select, which returns the one instance built in the static initializer, with enabled true.
 * All callers receive that same object.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class SimpleToggleConfig {

    /**
     * Assigned once during class initialization. Because enabled is public and non-final, a write
     * through one load result is seen by all later callers.
     */
    private static final SimpleToggleConfig active;

    static {
        SimpleToggleConfig.builder()
                .setVariant("v0")
                .setEnabled(false)
                .build();

        active = SimpleToggleConfig.builder()
                .setVariant("v1")
                .setEnabled(true)
                .build();
    }

    public static SimpleToggleConfig load() {
        // Firebase must be initialized beforehand, since getInstance() uses the default
        // FirebaseApp.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split26"));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean enabled;

    private SimpleToggleConfig(Builder builder) {
        this.enabled = builder.enabled;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static SimpleToggleConfig select(String variant) {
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

        public SimpleToggleConfig build() {
            return new SimpleToggleConfig(this);
        }
    }
}
