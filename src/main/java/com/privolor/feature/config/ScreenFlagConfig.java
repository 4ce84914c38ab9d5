/*
 * Describes which shop screen to use, along with enabled and shown flags. The static initializer
 * builds several settings with the Builder and keeps the one assigned to active: enabled false,
 * screen ShopVariant1, shown true. load reads key rc_split25 from Firebase Remote Config and
 * passes it to select, which returns that kept instance to every caller.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.navigation.Screen;

public class ScreenFlagConfig {

    private static final ScreenFlagConfig active;

    static {
        ScreenFlagConfig.builder()
                .setVariant("v0")
                .setEnabled(true)
                .setScreen(Screen.MainShop)
                .setShown(false)
                .setCompact(false)
                .build();

        ScreenFlagConfig.builder()
                .setVariant("v1")
                .setEnabled(false)
                .setScreen(Screen.ShopVariant1)
                .setShown(true)
                .setCompact(false)
                .build();

        ScreenFlagConfig.builder()
                .setVariant("v2")
                .setEnabled(true)
                .setScreen(Screen.MainShop)
                .setShown(false)
                .setCompact(true)
                .build();

        // Same variant label, screen and flags as the v1 block above, with compact also set to
        // true.
        active = ScreenFlagConfig.builder()
                .setVariant("v1")
                .setEnabled(false)
                .setScreen(Screen.ShopVariant1)
                .setShown(true)
                .setCompact(true)
                .build();
    }

    public static ScreenFlagConfig load() {
        // getInstance() requires the default FirebaseApp to be initialized before load is called.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split25"));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean enabled;
    /**
     * A Screen value from the navigation package; it stays null if setScreen was never called.
     */
    public Screen screen;
    public boolean shown;

    /**
     * The built object exposes exactly three values: enabled, screen and shown.
     */
    private ScreenFlagConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.screen = builder.screen;
        this.shown = builder.shown;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static ScreenFlagConfig select(String variant) {
        return active;
    }

    public static final class Builder {
        private String variant;
        private Screen screen;
        private boolean enabled;
        private boolean shown;
        private boolean compact;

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

        public Builder setCompact(boolean val) {
            compact = val;
            return this;
        }

        public Builder setScreen(Screen val) {
            screen = val;
            return this;
        }

        public Builder setShown(boolean val) {
            shown = val;
            return this;
        }

        public ScreenFlagConfig build() {
            return new ScreenFlagConfig(this);
        }
    }
}
