/*
 * Defines the fixed kinds of reward as shared instances, each holding a texture path, a name, a
 * scale and an icon resource. A private builder creates them, so no other kind can be made
 * elsewhere. fromName maps a stored name back to one of these instances.
 */
package com.privolor.livewallpaper.reward;

import com.privolor.livewallpaperpro.R;

public class RewardType {

    public String texturePath;
    public String name;
    public float scale;
    public int iconRes;
    /**
     * Only BELL sets an icon resource; the other three keep iconRes at the builder's default of 0.
     */
    public static final RewardType BELL = RewardType
            .newBuilder()
            .setName("bell")
            .setTexturePath("textures/rewards/bell.txt")
            .setScale(0.3f)
            .setIconRes(R.drawable.claim_bell)
            .build();

    public static final RewardType CLOUD = RewardType
            .newBuilder()
            .setName("cloud")
            .setTexturePath("textures/rewards/cloud.txt")
            .setScale(0.3f).build();

    public static final RewardType LOCK = RewardType
            .newBuilder()
            .setName("lock")
            .setTexturePath("textures/rewards/lock.txt")
            .setScale(0.4f).build();

    public static final RewardType CHEST = RewardType
            .newBuilder()
            .setName("chest")
            .setTexturePath("textures/rewards/chest.txt")
            .setScale(0.3f).build();

    /**
     * Private, so only the constants declared in this class can be built.
     */
    private static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each check calls equals on the constant's name, so a null or unknown argument does not throw
     * and falls through to CHEST. The match is case-sensitive: "cloud" returns CLOUD, but "Cloud"
     * returns CHEST.
     */
    public static RewardType fromName(String name) {
        if (CHEST.name.equals(name)) return CHEST;
        if (BELL.name.equals(name)) return BELL;
        if (CLOUD.name.equals(name)) return CLOUD;
        if (LOCK.name.equals(name)) return LOCK;

        return CHEST;
    }

    /**
     * Copies every builder field, so a field never set keeps the Java default: null for strings,
     * 0f for scale and 0 for the icon.
     */
    private RewardType(Builder builder) {
        name = builder.name;
        texturePath = builder.texturePath;
        scale = builder.scale;
        iconRes = builder.iconRes;
    }

    public static final class Builder {
        private String texturePath;
        private String name;
        private float scale;
        private int iconRes;

        private Builder() {
        }

        public Builder setTexturePath(String texturePath) {
            this.texturePath = texturePath;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * Each call returns a new instance; the four constants are the only shared ones.
         */
        public RewardType build() {
            return new RewardType(this);
        }
    }
}
