/*
 * Picks the home screen's tab set and an enabled switch from a remote config value. The static
 * block builds v0, v1 and v2 and keeps each in its own field. fetch reads home_screen_split from
 * FirebaseRemoteConfig, and select compares that string with each variant's name in turn. Unlike
 * the sibling configs here, the remote value decides the result, with v0 as the answer for
 * anything unmatched.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;

public class HomeScreenConfig {

    private static final HomeScreenConfig defaultConfig;
    private static final HomeScreenConfig variantOneConfig;
    private static final HomeScreenConfig variantTwoConfig;

    static {
        final Builder defaultConfigBuilder = builder();
        defaultConfigBuilder.setVariantName("v0");
        defaultConfigBuilder.setTabs(NavigationTab.PRIMARY_TABS);
        defaultConfigBuilder.setEnabled(false);
        defaultConfig = defaultConfigBuilder.build();

        final Builder variantOneConfigBuilder = builder();
        variantOneConfigBuilder.setVariantName("v1");
        variantOneConfigBuilder.setTabs(NavigationTab.PRIMARY_TABS);
        variantOneConfigBuilder.setEnabled(true);
        variantOneConfig = variantOneConfigBuilder.build();

        final Builder variantTwoConfigBuilder = builder();
        variantTwoConfigBuilder.setVariantName("v2");
        variantTwoConfigBuilder.setTabs(NavigationTab.HOME_TABS);
        variantTwoConfigBuilder.setEnabled(false);
        variantTwoConfig = variantTwoConfigBuilder.build();

    }


    public static HomeScreenConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("home_screen_split");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * Public and non-final, so reassigning it on a shared instance would change what select
     * matches against.
     */
    public String variantName;

    /**
     * True only in v1, so enabled is false unless the remote value is exactly "v1".
     */
    public boolean enabled;


    private HomeScreenConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.tabs = builder.tabs;
        this.enabled = builder.enabled;
    }

    /**
     * Calls equals on the stored name with the remote value as the argument, so a null value
     * simply fails each test rather than throwing. Example: "v2" returns variantTwoConfig
     * (HOME_TABS, enabled false), while "v3", "V1" or an empty string fall through to
     * defaultConfig.
     */
    private static HomeScreenConfig select(String variant) {
        if (defaultConfig.variantName.equals(variant)) {
            return defaultConfig;
        }
        if (variantOneConfig.variantName.equals(variant)) {
            return variantOneConfig;
        }
        if (variantTwoConfig.variantName.equals(variant)) {
            return variantTwoConfig;
        }
        return defaultConfig;
    }

    private NavigationTab[] tabs;

    public static final class Builder {

        private String variantName;
        private NavigationTab[] tabs;
        private boolean enabled;

        private Builder() {
        }

        Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        Builder setTabs(NavigationTab[] tabs) {
            this.tabs = tabs;
            return this;
        }

        Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public HomeScreenConfig build() {
            return new HomeScreenConfig(this);
        }
    }
}
