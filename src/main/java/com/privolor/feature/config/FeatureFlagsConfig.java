/*
 * Carries five independent booleans that callers read after load: enabled, shown, compact, sticky
 * and pinned. The static initializer builds several combinations with the Builder. The combination
 * stored in active has enabled and pinned true and the other three false. load reads key
 * rc_split24 from Firebase Remote Config and passes it to select, which returns that stored
 * instance.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FeatureFlagsConfig {

    /**
     * A single shared instance. Its public fields are non-final, so a change made through any load
     * result persists for later callers.
     */
    private final static FeatureFlagsConfig active;

    static {
        FeatureFlagsConfig.builder()
            .setVariant("v0")
            .setEnabled(true)
            .setShown(false)
            .setCompact(false)
            .setSticky(false)
            .setPinned(false)
            .build();

        FeatureFlagsConfig.builder()
            .setVariant("v1")
            .setEnabled(false)
            .setShown(true)
            .setCompact(false)
            .setSticky(false)
            .setPinned(false)
            .build();

        FeatureFlagsConfig.builder()
            .setVariant("v2")
            .setEnabled(false)
            .setShown(false)
            .setCompact(true)
            .setSticky(false)
            .setPinned(false)
            .build();

        FeatureFlagsConfig.builder()
            .setVariant("v3")
            .setEnabled(false)
            .setShown(false)
            .setCompact(false)
            .setSticky(true)
            .setPinned(false)
            .build();

        // The earlier blocks each turn on exactly one flag, for example v0 with enabled alone.
        // This one combines enabled with pinned.
        active = FeatureFlagsConfig.builder()
            .setVariant("v4")
            .setEnabled(true)
            .setShown(false)
            .setCompact(false)
            .setSticky(false)
            .setPinned(true)
            .build();
    }

    public static FeatureFlagsConfig load() {
        // getInstance() requires the default FirebaseApp to be initialized first, or this call
        // throws.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split24"));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean compact;
    public boolean sticky;
    public boolean pinned;

    public boolean enabled;

    public boolean shown;

    /**
     * Copies all five flags from the builder; any setter that was not called leaves its flag
     * false.
     */
    private FeatureFlagsConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.shown = builder.shown;
        this.compact = builder.compact;
        this.sticky = builder.sticky;
        this.pinned = builder.pinned;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static FeatureFlagsConfig select(String variant) {
        return active;
    }

    public static final class Builder {
        private String variant;
        private boolean enabled;
        private boolean shown;
        private boolean compact;
        private boolean sticky;
        private boolean pinned;

        private Builder() {
        }

        public Builder setVariant(String val) {
            variant = val;
            return this;
        }

        public Builder setCompact(boolean val) {
            compact = val;
            return this;
        }

        public Builder setSticky(boolean val) {
            sticky = val;
            return this;
        }

        public Builder setPinned(boolean val) {
            pinned = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public Builder setShown(boolean val) {
            shown = val;
            return this;
        }

        public FeatureFlagsConfig build() {
            return new FeatureFlagsConfig(this);
        }
    }
}
