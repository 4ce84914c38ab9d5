/*
 * Supplies a fixed set of switches (autoSwitch, wiggle, extraFlag) chosen by a remote config key.
 * The static block creates its variant instances through Builder and stores only the v2 instance
 * in defaultConfig. fetch reads the string under rc_split15_autoswitch_and_wiggle from
 * FirebaseRemoteConfig and passes it to select, which returns defaultConfig, so every call yields
 * the same shared object.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AutoSwitchWiggleConfig {

    private static final AutoSwitchWiggleConfig defaultConfig;

    static {
        final Builder v0Builder = builder();
        v0Builder.setVariantName("v0");
        v0Builder.setAutoSwitch(false);
        v0Builder.setWiggle(false);
        v0Builder.setExtraFlag(false);
        v0Builder.build();

        final Builder v1Builder = builder();
        v1Builder.setVariantName("v1");
        v1Builder.setAutoSwitch(true);
        v1Builder.setWiggle(false);
        v1Builder.setExtraFlag(false);
        v1Builder.build();

        final Builder v2Builder = builder();
        v2Builder.setVariantName("v2");
        v2Builder.setAutoSwitch(false);
        v2Builder.setWiggle(true);
        v2Builder.setExtraFlag(true);
        // This assignment fixes what fetch returns: the v2 instance, with autoSwitch false, wiggle
        // true and extraFlag true.
        defaultConfig = v2Builder.build();
    }


    public static AutoSwitchWiggleConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split15_autoswitch_and_wiggle");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * Public and mutable on a single shared instance, so a write here is seen by every later fetch
     * caller.
     */
    public boolean autoSwitch;

    public boolean wiggle;


    /**
     * Copies each Builder field into the instance, so setters called on the Builder after build
     * leave this object unchanged.
     */
    private AutoSwitchWiggleConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.autoSwitch = builder.autoSwitch;
        this.wiggle = builder.wiggle;
        this.extraFlag = builder.extraFlag;
    }

    private static AutoSwitchWiggleConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return defaultConfig;
    }

    private String variantName;

    private boolean extraFlag;

    public static final class Builder {

        private String variantName;
        private boolean autoSwitch;
        private boolean wiggle;
        private boolean extraFlag;

        private Builder() {
        }

        public Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setWiggle(boolean wiggle) {
            this.wiggle = wiggle;
            return this;
        }

        public Builder setAutoSwitch(boolean autoSwitch) {
            this.autoSwitch = autoSwitch;
            return this;
        }

        public Builder setExtraFlag(boolean extraFlag) {
            this.extraFlag = extraFlag;
            return this;
        }

        public AutoSwitchWiggleConfig build() {
            return new AutoSwitchWiggleConfig(this);
        }
    }
}
