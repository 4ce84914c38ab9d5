/*
 * Carries six independent boolean switches for an onboarding split, plus a private variant name.
 * The static block builds eight variants through Builder and keeps v4 in fallbackConfig. fetch
 * reads rc_onboarding_splittest from FirebaseRemoteConfig and hands it to select, which returns
 * fallbackConfig regardless of the string. Callers therefore see fourthFlag true and every other
 * flag false.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class OnboardingSplitConfig {

    /**
     * Assigned the v4 instance midway through the static block. The variants built after it do not
     * replace it, because a static final field can be assigned only once.
     */
    private static final OnboardingSplitConfig fallbackConfig;

    static {
        // v0 sets all six flags false, v1 to v6 each set exactly the one flag matching their
        // number, and v7 sets all six true.
        final Builder fallbackConfigBuilder = builder();
        fallbackConfigBuilder.setVariantName("v0");
        fallbackConfigBuilder.setFirstFlag(false);
        fallbackConfigBuilder.setSecondFlag(false);
        fallbackConfigBuilder.setThirdFlag(false);
        fallbackConfigBuilder.setFourthFlag(false);
        fallbackConfigBuilder.setFifthFlag(false);
        fallbackConfigBuilder.setSixthFlag(false);
        fallbackConfigBuilder.build();

        final Builder splitGroupConfigBuilder = builder();
        splitGroupConfigBuilder.setVariantName("v1");
        splitGroupConfigBuilder.setFirstFlag(true);
        splitGroupConfigBuilder.setSecondFlag(false);
        splitGroupConfigBuilder.setThirdFlag(false);
        splitGroupConfigBuilder.setFourthFlag(false);
        splitGroupConfigBuilder.setFifthFlag(false);
        splitGroupConfigBuilder.setSixthFlag(false);
        splitGroupConfigBuilder.build();

        final Builder splitTwoGroupConfigBuilder = builder();
        splitTwoGroupConfigBuilder.setVariantName("v2");
        splitTwoGroupConfigBuilder.setFirstFlag(false);
        splitTwoGroupConfigBuilder.setSecondFlag(true);
        splitTwoGroupConfigBuilder.setThirdFlag(false);
        splitTwoGroupConfigBuilder.setFourthFlag(false);
        splitTwoGroupConfigBuilder.setFifthFlag(false);
        splitTwoGroupConfigBuilder.setSixthFlag(false);
        splitTwoGroupConfigBuilder.build();

        final Builder splitThreeGroupConfigBuilder = builder();
        splitThreeGroupConfigBuilder.setVariantName("v3");
        splitThreeGroupConfigBuilder.setFirstFlag(false);
        splitThreeGroupConfigBuilder.setSecondFlag(false);
        splitThreeGroupConfigBuilder.setThirdFlag(true);
        splitThreeGroupConfigBuilder.setFourthFlag(false);
        splitThreeGroupConfigBuilder.setFifthFlag(false);
        splitThreeGroupConfigBuilder.setSixthFlag(false);
        splitThreeGroupConfigBuilder.build();

        final Builder splitFourGroupConfigBuilder = builder();
        splitFourGroupConfigBuilder.setVariantName("v4");
        splitFourGroupConfigBuilder.setFirstFlag(false);
        splitFourGroupConfigBuilder.setSecondFlag(false);
        splitFourGroupConfigBuilder.setThirdFlag(false);
        splitFourGroupConfigBuilder.setFourthFlag(true);
        splitFourGroupConfigBuilder.setFifthFlag(false);
        splitFourGroupConfigBuilder.setSixthFlag(false);
        // fetch returns this v4 instance, with fourthFlag true and the other five flags false.
        fallbackConfig = splitFourGroupConfigBuilder.build();

        final Builder splitFiveGroupConfigBuilder = builder();
        splitFiveGroupConfigBuilder.setVariantName("v5");
        splitFiveGroupConfigBuilder.setFirstFlag(false);
        splitFiveGroupConfigBuilder.setSecondFlag(false);
        splitFiveGroupConfigBuilder.setThirdFlag(false);
        splitFiveGroupConfigBuilder.setFourthFlag(false);
        splitFiveGroupConfigBuilder.setFifthFlag(true);
        splitFiveGroupConfigBuilder.setSixthFlag(false);
        splitFiveGroupConfigBuilder.build();

        final Builder splitSixGroupConfigBuilder = builder();
        splitSixGroupConfigBuilder.setVariantName("v6");
        splitSixGroupConfigBuilder.setFirstFlag(false);
        splitSixGroupConfigBuilder.setSecondFlag(false);
        splitSixGroupConfigBuilder.setThirdFlag(false);
        splitSixGroupConfigBuilder.setFourthFlag(false);
        splitSixGroupConfigBuilder.setFifthFlag(false);
        splitSixGroupConfigBuilder.setSixthFlag(true);
        splitSixGroupConfigBuilder.build();

        final Builder splitSeventhGroupConfigBuilder = builder();
        splitSeventhGroupConfigBuilder.setVariantName("v7");
        splitSeventhGroupConfigBuilder.setFirstFlag(true);
        splitSeventhGroupConfigBuilder.setSecondFlag(true);
        splitSeventhGroupConfigBuilder.setThirdFlag(true);
        splitSeventhGroupConfigBuilder.setFourthFlag(true);
        splitSeventhGroupConfigBuilder.setFifthFlag(true);
        splitSeventhGroupConfigBuilder.setSixthFlag(true);
        // v7 is the only variant with more than one flag true.
        splitSeventhGroupConfigBuilder.build();
    }


    /**
     * Each call reads the remote key again but returns the same fallbackConfig object, so two
     * results compare equal with ==.
     */
    public static OnboardingSplitConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_onboarding_splittest");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * All six flags are public and non-final. Since fetch shares one instance, writing to any of
     * them changes the value every later caller reads.
     */
    public boolean firstFlag;

    public boolean secondFlag;

    public boolean thirdFlag;

    public boolean fourthFlag;

    public boolean fifthFlag;

    public boolean sixthFlag;


    /**
     * Copies the variant name and all six flags from the Builder, so later Builder setter calls do
     * not reach an already built object.
     */
    private OnboardingSplitConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.firstFlag = builder.firstFlag;
        this.secondFlag = builder.secondFlag;
        this.thirdFlag = builder.thirdFlag;
        this.fourthFlag = builder.fourthFlag;
        this.fifthFlag = builder.fifthFlag;
        this.sixthFlag = builder.sixthFlag;
    }

    private static OnboardingSplitConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return fallbackConfig;
    }

    /**
     * Private and set only through the constructor, so outside code cannot read which variant was
     * chosen.
     */
    private String variantName;

    /**
     * The setters return this but are package-private, so only code in com.privolor.feature.config can
     * set values. Each build call yields a new instance.
     */
    public static final class Builder {

        /**
         * Fields start as false and null, and build copies those values for any setter that was
         * not called.
         */
        private String variantName;
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;
        private boolean fourthFlag;
        private boolean fifthFlag;
        private boolean sixthFlag;

        private Builder() {
        }

        Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        Builder setSixthFlag(boolean sixthFlag) {
            this.sixthFlag = sixthFlag;
            return this;
        }

        Builder setSecondFlag(boolean secondFlag) {
            this.secondFlag = secondFlag;
            return this;
        }

        Builder setFifthFlag(boolean fifthFlag) {
            this.fifthFlag = fifthFlag;
            return this;
        }

        Builder setFourthFlag(boolean fourthFlag) {
            this.fourthFlag = fourthFlag;
            return this;
        }

        Builder setThirdFlag(boolean thirdFlag) {
            this.thirdFlag = thirdFlag;
            return this;
        }

        Builder setFirstFlag(boolean firstFlag) {
            this.firstFlag = firstFlag;
            return this;
        }

        /**
         * Public, so code outside the package can call build on a Builder from builder(). Because
         * the setters are package-private, such an instance has every flag false and a null
         * variant name.
         */
        public OnboardingSplitConfig build() {
            return new OnboardingSplitConfig(this);
        }
    }
}
