/*
 * Holds the display settings for one screen: a tab set, a run of boolean styling flags and an
 * integer level. The static initializer writes out several complete settings with the fluent
 * Builder. load reads key rc_split34 from Firebase Remote Config and passes it to select, which
 * returns the instance stored in active. Builder setters may be called in any order and each
 * returns the same builder. build copies the builder's values into a new object at that moment, so
 * later setter calls leave configs already built unchanged. All callers of load share one object.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.navigation.Screen;

public class CustomMainConfig {

    /**
     * Assigned in the static initializer, which Java runs once before the first static method
     * call, so load never sees it unassigned.
     */
    private static final CustomMainConfig active;

    static {
        CustomMainConfig.builder()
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
            .setDimmed(false)
            .setBordered(false)
            .setHidden(false)
            .setLevel(0)
            .build();

        // The only block here that pairs WIZARD_TABS with the CustomWizardTab screen and turns on
        // primary, shown, compact and sticky together.
        CustomMainConfig.builder()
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
            .setDimmed(true)
            .setBordered(true)
            .setHidden(false)
            .setLevel(0)
            .build();

        CustomMainConfig.builder()
            .setVariant("v2")
            .setTabs(NavigationTab.ALT_TABS)
            .setScreen(Screen.CustomMain)
            .setPrimary(false)
            .setShown(false)
            .setCompact(false)
            .setPinned(false)
            .setSticky(false)
            .setHighlighted(false)
            .setAnimated(true)
            .setDimmed(false)
            .setBordered(false)
            .setHidden(false)
            .setLevel(0)
            .build();

        CustomMainConfig.builder()
            .setVariant("v3")
            .setTabs(NavigationTab.ALT_TABS)
            .setScreen(Screen.CustomMain)
            .setPrimary(false)
            .setShown(false)
            .setCompact(false)
            .setPinned(false)
            .setSticky(false)
            .setHighlighted(false)
            .setAnimated(false)
            .setDimmed(true)
            .setBordered(true)
            .setHidden(false)
            .setLevel(0)
            .build();

        CustomMainConfig.builder()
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
            .setDimmed(true)
            .setBordered(false)
            .setHidden(false)
            .setLevel(0)
            .build();

        // This block and the next are the same except for level, 1 here and 2 below; both set
        // hidden true and every other flag false.
        CustomMainConfig.builder()
            .setVariant("v5")
            .setTabs(NavigationTab.ALT_TABS)
            .setScreen(Screen.CustomMain)
            .setPrimary(false)
            .setShown(false)
            .setCompact(false)
            .setPinned(false)
            .setSticky(false)
            .setHighlighted(false)
            .setAnimated(false)
            .setDimmed(false)
            .setBordered(false)
            .setHidden(true)
            .setLevel(1)
            .build();

        CustomMainConfig.builder()
            .setVariant("v6")
            .setTabs(NavigationTab.ALT_TABS)
            .setScreen(Screen.CustomMain)
            .setPrimary(false)
            .setShown(false)
            .setCompact(false)
            .setPinned(false)
            .setSticky(false)
            .setHighlighted(false)
            .setAnimated(false)
            .setDimmed(false)
            .setBordered(false)
            .setHidden(true)
            .setLevel(2)
            .build();

        // Resulting settings: variant v0, ALT_TABS, CustomMain screen, dimmed, bordered and hidden
        // true, level 2, and every other flag false. Compared with the v6 block above, it also
        // turns on dimmed and bordered.
        active = CustomMainConfig.builder()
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
                .setDimmed(true)
                .setBordered(true)
                .setHidden(true)
                .setLevel(2)
                .build();
    }

    /**
     * getInstance() uses the default FirebaseApp, so Firebase must be initialized before load is
     * called or this line throws.
     */
    public static CustomMainConfig load() {
        return select(FirebaseRemoteConfig.getInstance().getString("rc_split34"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The fields are public and non-final, so they can be changed after construction. Since load
     * always hands out the same object, such a change is visible to every later caller.
     */
    public String variant;
    public boolean primary;
    /**
     * Holds the very array passed to setTabs, for example NavigationTab.ALT_TABS, not a copy.
     * Writing into its elements changes that array for everything else that refers to it.
     */
    public NavigationTab[] tabs;
    public boolean shown;
    public boolean compact;
    public boolean pinned;
    public boolean sticky;
    public boolean highlighted;
    public boolean animated;
    public boolean bordered;
    public boolean dimmed;
    public boolean hidden;
    /**
     * Taken from setLevel with no range check. The settings built here use 0, 1 and 2.
     */
    public int level;

    /**
     * Copies the builder's values into the public fields. A setter that was never called leaves
     * its default: false for the booleans, 0 for level and null for variant and tabs.
     */
    private CustomMainConfig(Builder builder) {
        this.variant = builder.variant;
        this.tabs = builder.tabs;
        this.primary = builder.primary;
        this.shown = builder.shown;
        this.compact = builder.compact;
        this.pinned = builder.pinned;
        this.sticky = builder.sticky;
        this.highlighted = builder.highlighted;
        this.animated = builder.animated;
        this.bordered = builder.bordered;
        this.dimmed = builder.dimmed;
        this.hidden = builder.hidden;
        this.level = builder.level;
    }

    // The remote value is ignored; the built-in variant is always used.
    private static CustomMainConfig select(String variant) {
        return active;
    }

    /**
     * Fluent builder: every setter stores its argument and returns this, so calls chain in any
     * order. The same builder can be reused, because build reads the fields only when it is
     * called.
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
        private boolean dimmed;
        private boolean hidden;
        private int level;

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

        public Builder setLevel(int val) {
            level = val;
            return this;
        }

        public Builder setHidden(boolean val) {
            hidden = val;
            return this;
        }

        public Builder setDimmed(boolean val) {
            dimmed = val;
            return this;
        }

        public Builder setBordered(boolean val) {
            bordered = val;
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

        public Builder setShown(boolean val) {
            shown = val;
            return this;
        }

        public Builder setCompact(boolean val) {
            compact = val;
            return this;
        }

        /**
         * Creates a fresh object on each call. Two builds from one builder give two distinct
         * objects with equal field values.
         */
        public CustomMainConfig build() {
            return new CustomMainConfig(this);
        }
    }
}
