/*
 * Exposes a single boolean, enabled, taken from shop settings whose builder also accepts a screen,
 * a primary flag and a tab set. The static initializer builds several such settings and keeps the
 * one assigned to active, which uses ShopVariant3 with enabled false. load reads key rc_split23
 * from Firebase Remote Config and passes it to select, which returns that kept instance.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.navigation.Screen;

public class ShopVariantConfig {

    private static final ShopVariantConfig active;

    static {
        ShopVariantConfig.builder()
                .setVariant("v0")
                .setPrimary(true)
                .setScreen(Screen.MainShop)
                .setEnabled(false)
                .setTabs(NavigationTab.ALT_TABS)
                .build();

        ShopVariantConfig.builder()
                .setVariant("v1")
                .setPrimary(false)
                .setScreen(Screen.ShopVariant1)
                .setEnabled(false)
                .setTabs(NavigationTab.ALT_TABS)
                .build();

        ShopVariantConfig.builder()
                .setVariant("v2")
                .setPrimary(false)
                .setScreen(Screen.ShopVariant2)
                .setEnabled(false)
                .setTabs(NavigationTab.ALT_TABS)
                .build();

        // Stored in active even though it is built fourth. The block after it still runs during
        // class initialization but does not change active.
        active = ShopVariantConfig.builder()
                .setVariant("v3")
                .setPrimary(false)
                .setScreen(Screen.ShopVariant3)
                .setEnabled(false)
                .setTabs(NavigationTab.ALT_TABS)
                .build();

        ShopVariantConfig.builder()
                .setVariant("v4")
                .setPrimary(true)
                .setScreen(Screen.MainShop)
                .setEnabled(true)
                .setTabs(NavigationTab.MINIMAL_TABS)
                .build();
    }

    public static ShopVariantConfig load() {
        // getInstance() relies on the default FirebaseApp, so Firebase must be initialized before
        // load.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split23"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Public and non-final. The object is shared by every caller of load, so writing this field
     * affects every later read.
     */
    public boolean enabled;

    /**
     * Only enabled reaches the built object. Among the settings built here, only v4 would give
     * true.
     */
    private ShopVariantConfig(Builder builder) {
        this.enabled = builder.enabled;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static ShopVariantConfig select(String variant) {
        return active;
    }

    public static final class Builder {
        private String variant;
        private Screen screen;
        private boolean primary;
        private boolean enabled;
        private NavigationTab[] tabs;

        private Builder() {
        }

        public Builder setVariant(String val) {
            variant = val;
            return this;
        }

        public Builder setPrimary(boolean val) {
            primary = val;
            return this;
        }

        public Builder setScreen(Screen val) {
            screen = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public Builder setTabs(NavigationTab[] val) {
            tabs = val;
            return this;
        }

        public ShopVariantConfig build() {
            return new ShopVariantConfig(this);
        }
    }
}
