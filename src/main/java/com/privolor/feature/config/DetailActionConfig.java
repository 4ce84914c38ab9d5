/*
 * Chooses the label, layout and action bar treatment of a detail screen. The static block builds
 * variants v0 to v3 through Builder and keeps v2 in defaultConfig. fetch reads rc_split13_detail
 * from FirebaseRemoteConfig, and select returns defaultConfig whatever that string is. Callers
 * read layoutId, mode and actionBarConfig from the public fields, while variantName and labelId
 * stay private.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionBarConfig;

public class DetailActionConfig {

    private static final DetailActionConfig defaultConfig;

    static {
        // v0, v2 and v3 share the playstore-like video layout, mode 1 and a back button, and
        // differ only in their label string. v1 alone uses the zoomed white layout, mode 2 and no
        // action bar.
        final Builder defaultConfigBuilder = builder();
        defaultConfigBuilder.setVariantName("v0");
        defaultConfigBuilder.setLabelId(R.string.download);
        defaultConfigBuilder.setLayoutId(R.layout.fragment_detail_video_like_playstor);
        defaultConfigBuilder.setMode(1);
        defaultConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        defaultConfigBuilder.build();

        final Builder variantOneConfigBuilder = builder();
        variantOneConfigBuilder.setVariantName("v1");
        variantOneConfigBuilder.setLabelId(R.string.download);
        variantOneConfigBuilder.setLayoutId(R.layout.fragment_detail_white_zoomed);
        variantOneConfigBuilder.setMode(2);
        variantOneConfigBuilder.setActionBarConfig(ActionBarConfig.NONE);
        variantOneConfigBuilder.build();

        final Builder variantTwoConfigBuilder = builder();
        variantTwoConfigBuilder.setVariantName("v2");
        variantTwoConfigBuilder.setLabelId(R.string.btn_unlock);
        variantTwoConfigBuilder.setLayoutId(R.layout.fragment_detail_video_like_playstor);
        variantTwoConfigBuilder.setMode(1);
        variantTwoConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        // fetch returns this instance: the btn_unlock label, mode 1 and
        // ActionBarConfig.BACK_BUTTON.
        defaultConfig = variantTwoConfigBuilder.build();

        final Builder variantThreeConfigBuilder = builder();
        variantThreeConfigBuilder.setVariantName("v3");
        variantThreeConfigBuilder.setLabelId(R.string.btn_get_it_now);
        variantThreeConfigBuilder.setLayoutId(R.layout.fragment_detail_video_like_playstor);
        variantThreeConfigBuilder.setMode(1);
        variantThreeConfigBuilder.setActionBarConfig(ActionBarConfig.BACK_BUTTON);
        variantThreeConfigBuilder.build();
    }


    public static DetailActionConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split13_detail");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    public int layoutId;

    /**
     * An int set per variant; the shown variants use 1 with the playstore-like layout and 2 with
     * the zoomed white layout.
     */
    public int mode;

    public ActionBarConfig actionBarConfig;


    /**
     * Copies the five Builder fields, including the actionBarConfig reference, so later Builder
     * setter calls leave this instance unchanged.
     */
    private DetailActionConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.labelId = builder.labelId;
        this.layoutId = builder.layoutId;
        this.mode = builder.mode;
        this.actionBarConfig = builder.actionBarConfig;
    }

    private static DetailActionConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return defaultConfig;
    }

    private String variantName;

    private int labelId;

    /**
     * Each build call creates a separate DetailActionConfig; because the Builder constructor is
     * private, builder() is the only way to obtain a Builder.
     */
    public static final class Builder {

        private String variantName;
        private int labelId;
        private int layoutId;
        private int mode;
        private ActionBarConfig actionBarConfig;

        private Builder() {
        }

        /**
         * Package-private, unlike the other setters, so only classes in
         * com.privolor.feature.config can name a variant.
         */
        Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setLabelId(int labelId) {
            this.labelId = labelId;
            return this;
        }

        public Builder setActionBarConfig(ActionBarConfig actionBarConfig) {
            this.actionBarConfig = actionBarConfig;
            return this;
        }

        public DetailActionConfig build() {
            return new DetailActionConfig(this);
        }
    }
}
