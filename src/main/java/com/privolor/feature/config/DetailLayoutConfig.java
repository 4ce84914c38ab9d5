/*
 * Bundles settings for a detail screen: boolean flags, a limit, a NavigationTab array, layout and
 * color resource ids, an action bar choice and a mode. The static block builds variants v0 to v3
 * through Builder and keeps the first one, v0, in fallbackConfig. fetch reads rc_split12_clw from
 * FirebaseRemoteConfig and passes it to select, which returns fallbackConfig for any value. Only
 * flagK, flagL, priority, limit, flagE and layoutId are public; the remaining fields are private.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionBarConfig;

public class DetailLayoutConfig {

    /**
     * Holds v0, so fetch returns limit 100, flagE true, CUSTOM_TABS, flagL true and the
     * colorTextPrimary color id.
     */
    private static final DetailLayoutConfig fallbackConfig;

    static {
        final Builder fallbackConfigBuilder = builder();
        fallbackConfigBuilder.setVariantName("v0");
        // All four variants set flagB true, flagC false, limit 100, the same two layout ids, a
        // back button, mode 1 and flagK false. They differ only in flagE, tabs, flagL and the
        // color.
        fallbackConfigBuilder.setFlagB(true);
        fallbackConfigBuilder.setFlagC(false);
        fallbackConfigBuilder.setLimit(100);
        fallbackConfigBuilder.setFlagE(true);
        fallbackConfigBuilder.setTabs(NavigationTab.CUSTOM_TABS);
        // optionCount holds the fragment_detail_video_like_playstor layout resource id, the same
        // in every variant.
        fallbackConfigBuilder.setOptionCount(R.layout.fragment_detail_video_like_playstor);
        fallbackConfigBuilder.setLayoutId(R.layout.admob_native_detail);
        fallbackConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        fallbackConfigBuilder.setMode(1);
        fallbackConfigBuilder.setFlagK(false);
        fallbackConfigBuilder.setFlagL(true);
        // priority holds a color resource id; the variants pair colorTextPrimary with flagL true
        // and light_blue_600 with flagL false.
        fallbackConfigBuilder.setPriority(R.color.colorTextPrimary);
        fallbackConfig = fallbackConfigBuilder.build();

        final Builder splitGroupConfigBuilder = builder();
        splitGroupConfigBuilder.setVariantName("v1");
        splitGroupConfigBuilder.setFlagB(true);
        splitGroupConfigBuilder.setFlagC(false);
        splitGroupConfigBuilder.setLimit(100);
        splitGroupConfigBuilder.setFlagE(false);
        // flagE and tabs move together: in every variant, flagE true goes with CUSTOM_TABS and
        // false goes with FILTERED_TABS.
        splitGroupConfigBuilder.setTabs(NavigationTab.FILTERED_TABS);
        splitGroupConfigBuilder.setOptionCount(R.layout.fragment_detail_video_like_playstor);
        splitGroupConfigBuilder.setLayoutId(R.layout.admob_native_detail);
        splitGroupConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        splitGroupConfigBuilder.setMode(1);
        splitGroupConfigBuilder.setFlagK(false);
        splitGroupConfigBuilder.setFlagL(false);
        splitGroupConfigBuilder.setPriority(R.color.light_blue_600);
        splitGroupConfigBuilder.build();

        final Builder splitTwoGroupConfigBuilder = builder();
        splitTwoGroupConfigBuilder.setVariantName("v2");
        splitTwoGroupConfigBuilder.setFlagB(true);
        splitTwoGroupConfigBuilder.setFlagC(false);
        splitTwoGroupConfigBuilder.setLimit(100);
        splitTwoGroupConfigBuilder.setFlagE(true);
        splitTwoGroupConfigBuilder.setTabs(NavigationTab.CUSTOM_TABS);
        splitTwoGroupConfigBuilder.setOptionCount(R.layout.fragment_detail_video_like_playstor);
        splitTwoGroupConfigBuilder.setLayoutId(R.layout.admob_native_detail);
        splitTwoGroupConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        splitTwoGroupConfigBuilder.setMode(1);
        splitTwoGroupConfigBuilder.setFlagK(false);
        splitTwoGroupConfigBuilder.setFlagL(false);
        splitTwoGroupConfigBuilder.setPriority(R.color.light_blue_600);
        splitTwoGroupConfigBuilder.build();

        final Builder splitThreeGroupConfigBuilder = builder();
        splitThreeGroupConfigBuilder.setVariantName("v3");
        splitThreeGroupConfigBuilder.setFlagB(true);
        splitThreeGroupConfigBuilder.setFlagC(false);
        splitThreeGroupConfigBuilder.setLimit(100);
        splitThreeGroupConfigBuilder.setFlagE(false);
        splitThreeGroupConfigBuilder.setTabs(NavigationTab.FILTERED_TABS);
        splitThreeGroupConfigBuilder.setOptionCount(R.layout.fragment_detail_video_like_playstor);
        splitThreeGroupConfigBuilder.setLayoutId(R.layout.admob_native_detail);
        splitThreeGroupConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        splitThreeGroupConfigBuilder.setMode(1);
        splitThreeGroupConfigBuilder.setFlagK(false);
        splitThreeGroupConfigBuilder.setFlagL(true);
        splitThreeGroupConfigBuilder.setPriority(R.color.colorTextPrimary);
        splitThreeGroupConfigBuilder.build();
    }


    /**
     * Each call queries FirebaseRemoteConfig.getInstance() but returns the one fallbackConfig
     * object, so writes to its public fields by one caller are seen by all others.
     */
    public static DetailLayoutConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split12_clw");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * False in every variant, so the fetched instance has it false.
     */
    public boolean flagK;

    public boolean flagL;

    public int priority;


    /**
     * Copies all thirteen Builder fields. The tabs array is stored by reference, so the built
     * object and whoever passed the array to setTabs share one array.
     */
    private DetailLayoutConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.flagB = builder.flagB;
        this.flagC = builder.flagC;
        this.limit = builder.limit;
        this.flagE = builder.flagE;
        this.tabs = builder.tabs;
        this.optionCount = builder.optionCount;
        this.layoutId = builder.layoutId;
        this.actionBarConfig = builder.actionBarConfig;
        this.mode = builder.mode;
        this.flagK = builder.flagK;
        this.flagL = builder.flagL;
        this.priority = builder.priority;
    }

    private static DetailLayoutConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return fallbackConfig;
    }

    private String variantName;

    private boolean flagB;

    private boolean flagC;

    /**
     * Set to 100 in every variant.
     */
    public int limit;

    public boolean flagE;

    /**
     * Private, so the NavigationTab array is reachable only from inside this class.
     */
    private NavigationTab[] tabs;

    private int optionCount;

    /**
     * Holds the admob_native_detail layout id in every variant.
     */
    public int layoutId;

    /**
     * Every variant uses ActionBarConfig.BACK_BUTTON.
     */
    private ActionBarConfig actionBarConfig;

    /**
     * Set to 1 in every variant.
     */
    private int mode;

    /**
     * Setters return this for chaining, and each build call constructs a new DetailLayoutConfig;
     * setVariantName alone is package-private.
     */
    public static final class Builder {

        private String variantName;
        private boolean flagB;
        private boolean flagC;
        private int limit;
        private boolean flagE;
        private NavigationTab[] tabs;
        private int optionCount;
        private int layoutId;
        private ActionBarConfig actionBarConfig;
        private int mode;
        private boolean flagK;
        private boolean flagL;
        private int priority;

        private Builder() {
        }

        Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setFlagB(boolean flagB) {
            this.flagB = flagB;
            return this;
        }

        public Builder setOptionCount(int optionCount) {
            this.optionCount = optionCount;
            return this;
        }

        public Builder setFlagC(boolean flagC) {
            this.flagC = flagC;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setFlagE(boolean flagE) {
            this.flagE = flagE;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setFlagK(boolean flagK) {
            this.flagK = flagK;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setFlagL(boolean flagL) {
            this.flagL = flagL;
            return this;
        }

        public Builder setTabs(NavigationTab[] tabs) {
            this.tabs = tabs;
            return this;
        }

        public Builder setActionBarConfig(ActionBarConfig actionBarConfig) {
            this.actionBarConfig = actionBarConfig;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public DetailLayoutConfig build() {
            return new DetailLayoutConfig(this);
        }
    }
}
