/*
 * Holds four boolean flags for a split test keyed rc_split18, of which only flagTwo is public. The
 * static block builds v0 to v4 through Builder and keeps v0 in defaultConfig. fetch reads the key
 * from FirebaseRemoteConfig, and select returns defaultConfig for any value. Callers therefore
 * receive one shared instance with every flag false.
 */
package com.privolor.feature.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class Split18Config {

    private static final Split18Config defaultConfig;

    static {
        final Builder v0Builder = builder();
        v0Builder.setVariantName("v0");
        // v0 has all four flags false, and v1 to v4 each set only the flag matching their number.
        v0Builder.setFlagOne(false);
        v0Builder.setFlagTwo(false);
        v0Builder.setFlagThree(false);
        v0Builder.setFlagFour(false);
        defaultConfig = v0Builder.build();

        final Builder v1Builder = builder();
        v1Builder.setVariantName("v1");
        v1Builder.setFlagOne(true);
        v1Builder.setFlagTwo(false);
        v1Builder.setFlagThree(false);
        v1Builder.setFlagFour(false);
        v1Builder.build();

        final Builder v2Builder = builder();
        v2Builder.setVariantName("v2");
        v2Builder.setFlagOne(false);
        v2Builder.setFlagTwo(true);
        v2Builder.setFlagThree(false);
        v2Builder.setFlagFour(false);
        v2Builder.build();

        final Builder v3Builder = builder();
        v3Builder.setVariantName("v3");
        v3Builder.setFlagOne(false);
        v3Builder.setFlagTwo(false);
        v3Builder.setFlagThree(true);
        v3Builder.setFlagFour(false);
        v3Builder.build();

        final Builder v4Builder = builder();
        v4Builder.setVariantName("v4");
        v4Builder.setFlagOne(false);
        v4Builder.setFlagTwo(false);
        v4Builder.setFlagThree(false);
        v4Builder.setFlagFour(true);
        v4Builder.build();
    }


    /**
     * Each call rereads the remote key, yet the result is always the same defaultConfig object.
     */
    public static Split18Config fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split18");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * The single public flag; it is false on the instance fetch returns and true only in v2.
     */
    public boolean flagTwo;


    /**
     * Copies the variant name and four flags, so Builder changes after build do not reach this
     * instance.
     */
    private Split18Config(Builder builder) {
        this.variantName = builder.variantName;
        this.flagOne = builder.flagOne;
        this.flagTwo = builder.flagTwo;
        this.flagThree = builder.flagThree;
        this.flagFour = builder.flagFour;
    }

    private static Split18Config select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return defaultConfig;
    }

    private String variantName;

    /**
     * flagOne, flagThree and flagFour are private, so only code inside this class can read them.
     */
    private boolean flagOne;

    private boolean flagThree;

    private boolean flagFour;

    /**
     * Unlike several sibling builders here, every setter is public, so code outside the package
     * can build a fully specified Split18Config.
     */
    public static final class Builder {

        private String variantName;
        private boolean flagOne;
        private boolean flagTwo;
        private boolean flagThree;
        private boolean flagFour;

        private Builder() {
        }

        public Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setFlagTwo(boolean flagTwo) {
            this.flagTwo = flagTwo;
            return this;
        }

        public Builder setFlagFour(boolean flagFour) {
            this.flagFour = flagFour;
            return this;
        }

        public Builder setFlagOne(boolean flagOne) {
            this.flagOne = flagOne;
            return this;
        }

        public Builder setFlagThree(boolean flagThree) {
            this.flagThree = flagThree;
            return this;
        }

        public Split18Config build() {
            return new Split18Config(this);
        }
    }
}
