/*
 * Exposes one boolean, enabled, drawn from wizard settings whose builder also accepts tabs, a
 * screen and several style flags. The static initializer builds these settings with the Builder
 * and keeps the first one in active. load reads key rc_split31 from Firebase Remote Config and
 * passes it to select, which returns that kept instance. The constructor keeps only the builder's
 * highlighted flag, so the active v0 settings, with highlighted false, give enabled false.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.navigation.Screen;

public class CustomWizardConfig {
    
    /**
     * Built first in the static initializer from the v0 settings; this one object is returned to
     * every caller of load.
     */
    private static final CustomWizardConfig active;
    
    static {
        active = CustomWizardConfig.builder()
                .setVariant("v0")
                .setTabs(NavigationTab.ALT_TABS)
                .setScreen(Screen.CustomMain)
                .setPrimary(false)
                .setShown(false)
                .setCompact(false)
                .setPinned(false)
                .setSticky(false)
                .setHighlighted(false)
                .setAnimated(false)
                .setBordered(false)
                .build();

        CustomWizardConfig.builder()
                .setVariant("v1")
                .setTabs(NavigationTab.WIZARD_TABS)
                .setScreen(Screen.CustomWizardTab)
                .setPrimary(true)
                .setShown(true)
                .setCompact(true)
                .setPinned(false)
                .setSticky(true)
                .setHighlighted(false)
                .setAnimated(false)
                .setBordered(false)
                .build();

        // The only block here that sets highlighted, the flag the constructor turns into enabled,
        // so an object built like this reports enabled true.
        CustomWizardConfig.builder()
                .setVariant("v2")
                .setTabs(NavigationTab.ALT_TABS)
                .setScreen(Screen.CustomMain)
                .setPrimary(false)
                .setShown(false)
                .setCompact(false)
                .setPinned(false)
                .setSticky(false)
                .setHighlighted(true)
                .setAnimated(false)
                .setBordered(false)
                .build();

        CustomWizardConfig.builder()
                .setVariant("v3")
                .setTabs(NavigationTab.ALT_TABS)
                .setScreen(Screen.CustomMain)
                .setPrimary(false)
                .setShown(false)
                .setCompact(false)
                .setPinned(false)
                .setSticky(false)
                .setHighlighted(false)
                .setAnimated(true)
                .setBordered(false)
                .build();

        CustomWizardConfig.builder()
                .setVariant("v4")
                .setTabs(NavigationTab.ALT_TABS)
                .setScreen(Screen.CustomMain)
                .setPrimary(false)
                .setShown(false)
                .setCompact(false)
                .setPinned(false)
                .setSticky(false)
                .setHighlighted(false)
                .setAnimated(false)
                .setBordered(true)
                .build();
    }
    
    public static CustomWizardConfig load() {
        // getInstance() needs the default FirebaseApp to be initialized before load runs,
        // otherwise it throws.
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split31"));
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Reads highlighted, not a field named enabled. The builder has no setEnabled, so
     * setHighlighted is what controls enabled.
     */
    private CustomWizardConfig(Builder builder) {
        this.enabled = builder.highlighted;
    }
    
    // The remote value is ignored; the built-in variant is always used.
    private static CustomWizardConfig select(String var) {
        return active;
    }

    /**
     * Public and mutable. A write here changes the shared active instance that every later load
     * returns.
     */
    public boolean enabled;

    /**
     * Every setter stores its argument and returns this for chaining; any field never set stays
     * false or null.
     */
    public static final class Builder {
        private String variant;
        private NavigationTab[] tabs;
        private Screen screen;
        private boolean primary;
        private boolean shown;
        private boolean compact;
        private boolean pinned;
        private boolean sticky;
        private boolean highlighted;
        private boolean animated;
        private boolean bordered;
        
        private Builder() {
        }
        
        public Builder setVariant(String val) {
            variant = val;
            return this;
        }
        
        public Builder setTabs(NavigationTab[] val) {
            tabs = val;
            return this;
        }
        
        public Builder setScreen(Screen val) {
            screen = val;
            return this;
        }
        
        public Builder setPrimary(boolean val) {
            primary = val;
            return this;
        }
        
        public Builder setShown(boolean val) {
            shown = val;
            return this;
        }
        
        public Builder setCompact(boolean val) {
            compact = val;
            return this;
        }
        
        public Builder setPinned(boolean val) {
            pinned = val;
            return this;
        }
        
        public Builder setSticky(boolean val) {
            sticky = val;
            return this;
        }
        
        public Builder setHighlighted(boolean val) {
            highlighted = val;
            return this;
        }

        public Builder setAnimated(boolean val) {
            animated = val;
            return this;
        }

        public Builder setBordered(boolean val) {
            bordered = val;
            return this;
        }
        
        /**
         * Returns a new object on each call. Changing the builder's fields afterwards does not
         * affect objects already built.
         */
        public CustomWizardConfig build() {
            return new CustomWizardConfig(this);
        }
    }
}
