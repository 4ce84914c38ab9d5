/*
 * Describes a full-screen native ad during onboarding: how many ads, a fill string id, the ad and
 * footer layout ids, and the footer's View visibility. The static block builds v0 to v3 through
 * Builder and keeps v0 in defaultConfig. fetch reads onboarding_fullscreen_ad from
 * FirebaseRemoteConfig, and select returns defaultConfig for any value. Callers therefore always
 * get adCount 3, the v1 fullscreen ad layout and a visible footer.
 */
package com.privolor.feature.config;

import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaperpro.R;

public class OnboardingAdConfig {

    private static final OnboardingAdConfig defaultConfig;

    static {
        // v0 and v1 differ only in their fill string id. v2 and v3 reduce adCount to 2 and 1,
        // switch to their own ad and footer-less layouts, and hide the footer with View.GONE.
        final Builder defaultConfigBuilder = builder();
        defaultConfigBuilder.setVariantName("v0");
        defaultConfigBuilder.setAdCount(3);
        defaultConfigBuilder.setFillStringId(R.string.onb_admob_native_fullscreen_fill);
        defaultConfigBuilder.setAdLayoutId(R.layout.admob_native_fullscreen_v1);
        defaultConfigBuilder.setFooterLayoutId(R.layout.native_fullscreen_with_footer);
        defaultConfigBuilder.setFooterVisibility(View.VISIBLE);
        defaultConfig = defaultConfigBuilder.build();

        final Builder variantOneConfigBuilder = builder();
        variantOneConfigBuilder.setVariantName("v1");
        variantOneConfigBuilder.setAdCount(3);
        variantOneConfigBuilder.setFillStringId(R.string.onb_admob_native_fullscreen_fill_v1_old_ad_new_id);
        variantOneConfigBuilder.setAdLayoutId(R.layout.admob_native_fullscreen_v1);
        variantOneConfigBuilder.setFooterLayoutId(R.layout.native_fullscreen_with_footer);
        variantOneConfigBuilder.setFooterVisibility(View.VISIBLE);
        variantOneConfigBuilder.build();

        final Builder variantTwoConfigBuilder = builder();
        variantTwoConfigBuilder.setVariantName("v2");
        variantTwoConfigBuilder.setAdCount(2);
        variantTwoConfigBuilder.setFillStringId(R.string.onb_admob_native_fullscreen_fill_v2_new_ad_1);
        variantTwoConfigBuilder.setAdLayoutId(R.layout.admob_native_fullscreen_v2);
        variantTwoConfigBuilder.setFooterLayoutId(R.layout.native_fullscreen_without_footer_1);
        variantTwoConfigBuilder.setFooterVisibility(View.GONE);
        variantTwoConfigBuilder.build();

        final Builder variantThreeConfigBuilder = builder();
        variantThreeConfigBuilder.setVariantName("v3");
        variantThreeConfigBuilder.setAdCount(1);
        variantThreeConfigBuilder.setFillStringId(R.string.onb_admob_native_fullscreen_fill_v3_new_ad_2);
        variantThreeConfigBuilder.setAdLayoutId(R.layout.admob_native_fullscreen_v3);
        variantThreeConfigBuilder.setFooterLayoutId(R.layout.native_fullscreen_without_footer_2);
        variantThreeConfigBuilder.setFooterVisibility(View.GONE);
        variantThreeConfigBuilder.build();
    }


    public static OnboardingAdConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("onboarding_fullscreen_ad");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * Ranges from 1 to 3 across the shown variants; the fetched v0 instance has 3.
     */
    public int adCount;

    public int adLayoutId;

    public int footerLayoutId;

    /**
     * Holds an android.view.View visibility constant; VISIBLE accompanies the with-footer layout
     * and GONE the without-footer layouts.
     */
    public int footerVisibility;


    /**
     * Copies the six Builder fields, so later Builder calls cannot alter this instance.
     */
    private OnboardingAdConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.adCount = builder.adCount;
        this.fillStringId = builder.fillStringId;
        this.adLayoutId = builder.adLayoutId;
        this.footerLayoutId = builder.footerLayoutId;
        this.footerVisibility = builder.footerVisibility;
    }

    private static OnboardingAdConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return defaultConfig;
    }

    private String variantName;

    /**
     * Private, so the fill string id is readable only inside this class, while the count, layout
     * and visibility fields are public.
     */
    private int fillStringId;

    /**
     * Every setter is package-private and returns this, so only classes in
     * com.privolor.feature.config can configure a Builder. Any caller may still obtain one through
     * builder() and call build.
     */
    public static final class Builder {

        private String variantName;
        private int adCount;
        private int fillStringId;
        private int adLayoutId;
        private int footerLayoutId;
        private int footerVisibility;

        private Builder() {
        }

        Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        Builder setFillStringId(int fillStringId) {
            this.fillStringId = fillStringId;
            return this;
        }

        Builder setFooterVisibility(int footerVisibility) {
            this.footerVisibility = footerVisibility;
            return this;
        }

        Builder setAdLayoutId(int adLayoutId) {
            this.adLayoutId = adLayoutId;
            return this;
        }

        Builder setFooterLayoutId(int footerLayoutId) {
            this.footerLayoutId = footerLayoutId;
            return this;
        }

        Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public OnboardingAdConfig build() {
            return new OnboardingAdConfig(this);
        }
    }
}
