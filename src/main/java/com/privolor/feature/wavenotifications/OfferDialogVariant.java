/*
 * Holds three fixed offer-dialog variants, each pairing a name with a layout, and picks one by
 * matching a Remote Config string against those names. The constants are built once in the static
 * initializer through the builder. findVariant then compares against them and returns the shared
 * instances.
 */
package com.privolor.feature.wavenotifications;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaperpro.R;

/**
 * Offer dialog variants selected based on Remote Config.
 */
public class OfferDialogVariant {

    public static final OfferDialogVariant VARIANT_V1;
    public static final OfferDialogVariant VARIANT_V2;
    public static final OfferDialogVariant VARIANT_V3;

    static {
        VariantBuilder vBuilder = builder();
        vBuilder.setVariantName("v1");
        vBuilder.setLayoutResId(R.layout.offer_dialog_fragment_layout_v1);
        VARIANT_V1 = vBuilder.build();

        // A fresh builder per variant keeps the previous variant's name and layout from carrying
        // over.
        vBuilder = builder();
        vBuilder.setVariantName("v2");
        vBuilder.setLayoutResId(R.layout.offer_dialog_fragment_layout_v2);
        VARIANT_V2 = vBuilder.build();

        vBuilder = builder();
        vBuilder.setVariantName("v3");
        vBuilder.setLayoutResId(R.layout.offer_dialog_fragment_layout_v3);
        VARIANT_V3 = vBuilder.build();
    }

    /**
     * Picks the variant named in remote config, falling back to v1.
     */
    public static OfferDialogVariant fromRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String key = "split_offer_dialog";
        String variantName = firebaseRemoteConfig.getString(key);
        return findVariant(variantName);
    }

    public static VariantBuilder builder() {
        return new VariantBuilder();
    }

    public String variantName;

    public int layoutResId;

    private OfferDialogVariant(VariantBuilder vBuilder) {
        this.variantName = vBuilder.variantName;
        this.layoutResId = vBuilder.layoutResId;
    }

    private static OfferDialogVariant findVariant(String remoteVariantName) {
        // equals is called on the constant's name, so a null remote value fails every match and
        // yields v1 instead of throwing. Matching is case-sensitive, so "V2" also falls back to
        // v1.
        if (VARIANT_V1.variantName.equals(remoteVariantName)) {
            return VARIANT_V1;
        }
        if (VARIANT_V2.variantName.equals(remoteVariantName)) {
            return VARIANT_V2;
        }
        if (VARIANT_V3.variantName.equals(remoteVariantName)) {
            return VARIANT_V3;
        }
        return VARIANT_V1;
    }

    public static final class VariantBuilder {
        private String variantName;
        private int layoutResId;

        private VariantBuilder() {
        }

        public VariantBuilder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public VariantBuilder setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        /**
         * Copies the builder's current fields, so later setter calls on the same builder do not
         * change a variant already built.
         */
        public OfferDialogVariant build() {
            return new OfferDialogVariant(this);
        }
    }
}
