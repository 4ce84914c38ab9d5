/*
 * Provides one boolean flag. load reads key rc_split32 from Firebase Remote Config and passes it
 * to select, which returns the single instance created in the static initializer, where enabled is
 * true. Each call yields that same shared object.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class SingleFlagConfig {

    /**
     * Assigned once during class initialization. The public non-final enabled field means one
     * caller's write is visible to every later load.
     */
    private static final SingleFlagConfig active;

    static {
        SingleFlagConfig.builder()
                .setVariant("v0")
                .setEnabled(false)
                .build();

        active = SingleFlagConfig.builder()
                .setVariant("v1")
                .setEnabled(true)
                .build();
    }

    public static SingleFlagConfig load() {
        // getInstance() throws unless the default FirebaseApp has been initialized before load
        // runs.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split32"));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean enabled;

    private SingleFlagConfig(Builder builder) {
        this.enabled = builder.enabled;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static SingleFlagConfig select(String variant) {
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

        public SingleFlagConfig build() {
            return new SingleFlagConfig(this);
        }
    }
}
