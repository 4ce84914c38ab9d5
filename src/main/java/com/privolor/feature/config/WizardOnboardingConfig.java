/*
 * Configures a wizard-style onboarding: a NavigationTab array, three flags, a count and a layout
 * id. The static block builds v0 to v4 through Builder, publishes v3 as variantThreeConfig and
 * keeps v4 in fallbackConfig. fetch reads rc_split14_clw from FirebaseRemoteConfig, and select
 * returns fallbackConfig for any value. Callers therefore get ALT_TABS, secondFlag and thirdFlag
 * true, count 1 and layoutId 0.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;

public class WizardOnboardingConfig {

    /**
     * Holds v4, which never calls setLayoutId, so its layoutId keeps the Java default of 0.
     */
    private static final WizardOnboardingConfig fallbackConfig;

    static {
        final Builder defaultConfigBuilder = builder();
        defaultConfigBuilder.setVariantName("v0");
        // v0, v1 and v4 skip setLayoutId and so carry layoutId 0. Only v2 and v3 set a layout,
        // each a different wizard onboarding fragment.
        defaultConfigBuilder.setTabs(NavigationTab.ALT_TABS);
        defaultConfigBuilder.setFirstFlag(false);
        defaultConfigBuilder.setSecondFlag(false);
        defaultConfigBuilder.setCount(0);
        defaultConfigBuilder.setThirdFlag(false);
        defaultConfigBuilder.build();

        final Builder variantOneConfigBuilder = builder();
        variantOneConfigBuilder.setVariantName("v1");
        variantOneConfigBuilder.setTabs(NavigationTab.WIZARD_TABS);
        variantOneConfigBuilder.setFirstFlag(false);
        variantOneConfigBuilder.setSecondFlag(false);
        variantOneConfigBuilder.setCount(0);
        variantOneConfigBuilder.setThirdFlag(false);
        variantOneConfigBuilder.build();

        final Builder variantTwoConfigBuilder = builder();
        variantTwoConfigBuilder.setVariantName("v2");
        variantTwoConfigBuilder.setTabs(NavigationTab.WIZARD_TABS);
        // v2 and v3 are the only variants with firstFlag true, and they differ only in layout id.
        variantTwoConfigBuilder.setFirstFlag(true);
        variantTwoConfigBuilder.setSecondFlag(false);
        variantTwoConfigBuilder.setCount(0);
        variantTwoConfigBuilder.setThirdFlag(false);
        variantTwoConfigBuilder.setLayoutId(R.layout.fragment_custom_wizard_onboarding);
        variantTwoConfigBuilder.build();

        final Builder variantThreeConfigBuilder = builder();
        variantThreeConfigBuilder.setVariantName("v3");
        variantThreeConfigBuilder.setTabs(NavigationTab.WIZARD_TABS);
        variantThreeConfigBuilder.setFirstFlag(true);
        variantThreeConfigBuilder.setSecondFlag(false);
        variantThreeConfigBuilder.setCount(0);
        variantThreeConfigBuilder.setThirdFlag(false);
        variantThreeConfigBuilder.setLayoutId(R.layout.fragment_custom_wizard_onboarding2);
        variantThreeConfig = variantThreeConfigBuilder.build();

        final Builder variantFourConfigBuilder = builder();
        variantFourConfigBuilder.setVariantName("v4");
        variantFourConfigBuilder.setTabs(NavigationTab.ALT_TABS);
        variantFourConfigBuilder.setFirstFlag(false);
        variantFourConfigBuilder.setSecondFlag(true);
        // v4 is the only variant with a nonzero count and with secondFlag and thirdFlag set.
        variantFourConfigBuilder.setCount(1);
        variantFourConfigBuilder.setThirdFlag(true);
        fallbackConfig = variantFourConfigBuilder.build();
    }


    public static WizardOnboardingConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split14_clw");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    public boolean firstFlag;

    public int count;

    /**
     * A layout resource id, or 0 when the variant did not call setLayoutId, as in the fetched v4
     * instance.
     */
    public int layoutId;


    /**
     * Copies all seven Builder fields; the tabs array is kept by reference, not copied.
     */
    private WizardOnboardingConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.tabs = builder.tabs;
        this.firstFlag = builder.firstFlag;
        this.secondFlag = builder.secondFlag;
        this.count = builder.count;
        this.thirdFlag = builder.thirdFlag;
        this.layoutId = builder.layoutId;
    }

    private static WizardOnboardingConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return fallbackConfig;
    }

    private String variantName;

    /**
     * Private, so the tab array chosen by the variant is reachable only inside this class.
     */
    private NavigationTab[] tabs;

    /**
     * Assigned the v3 instance in the static block above, which Java allows for a simple-name
     * assignment before the declaration. Because it is public, callers can reach v3 directly
     * without going through fetch.
     */
    public static final WizardOnboardingConfig variantThreeConfig;

    private boolean secondFlag;

    private boolean thirdFlag;

    /**
     * All setters are public and return this. Fields that are not set keep Java defaults (null,
     * false, 0), and build copies them as they are.
     */
    public static final class Builder {

        private String variantName;
        private NavigationTab[] tabs;
        private boolean firstFlag;
        private boolean secondFlag;
        private int count;
        private boolean thirdFlag;
        private int layoutId;

        private Builder() {
        }

        public Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setFirstFlag(boolean firstFlag) {
            this.firstFlag = firstFlag;
            return this;
        }

        public Builder setThirdFlag(boolean thirdFlag) {
            this.thirdFlag = thirdFlag;
            return this;
        }

        public Builder setTabs(NavigationTab[] tabs) {
            this.tabs = tabs;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setSecondFlag(boolean secondFlag) {
            this.secondFlag = secondFlag;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public WizardOnboardingConfig build() {
            return new WizardOnboardingConfig(this);
        }
    }
}
