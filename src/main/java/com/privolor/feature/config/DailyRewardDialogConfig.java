/*
 * Describes how a daily reward dialog is laid out and behaves: layout resource ids for the dialog,
 * the chest view and the spin wheel, a View visibility constant, a numeric reward type and five
 * boolean flags. The static block builds seven variants, v0 to v6, through Builder and keeps the
 * v2 instance in defaultConfig. fetch reads the rc_split22 string from FirebaseRemoteConfig and
 * passes it to select, which returns defaultConfig for any value. All callers therefore receive
 * the same v2 object and read its public fields.
 */
package com.privolor.feature.config;

import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.livewallpaperpro.R;

public class DailyRewardDialogConfig {

    /**
     * Set once in the static block when the class initializes, before fetch can be called, and
     * never reassigned because it is final.
     */
    private static final DailyRewardDialogConfig defaultConfig;

    static {
        // Each variant sets all eleven Builder fields explicitly, so no variant depends on Java's
        // default values of 0 and false.
        final Builder v0Builder = builder();
        v0Builder.setVariantName("v0");
        v0Builder.setRewardType(1);
        v0Builder.setFlagOne(true);
        v0Builder.setFlagTwo(false);
        v0Builder.setDialogLayoutId(R.layout.dialog_reward_no_tabs_only_daily);
        v0Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests_no_bg);
        v0Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel);
        v0Builder.setVisibility(View.VISIBLE);
        v0Builder.setFlagThree(false);
        v0Builder.setFlagFour(false);
        v0Builder.setFlagFive(false);
        v0Builder.build();

        final Builder v1Builder = builder();
        v1Builder.setVariantName("v1");
        v1Builder.setRewardType(0);
        v1Builder.setFlagOne(false);
        v1Builder.setFlagTwo(true);
        v1Builder.setDialogLayoutId(R.layout.dialog_reward);
        v1Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests);
        v1Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel);
        v1Builder.setVisibility(View.VISIBLE);
        v1Builder.setFlagThree(false);
        v1Builder.setFlagFour(false);
        v1Builder.setFlagFive(false);
        v1Builder.build();

        final Builder v2Builder = builder();
        v2Builder.setVariantName("v2");
        v2Builder.setRewardType(0);
        v2Builder.setFlagOne(false);
        v2Builder.setFlagTwo(true);
        v2Builder.setDialogLayoutId(R.layout.dialog_reward);
        v2Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests);
        v2Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel_ad_above);
        v2Builder.setVisibility(View.VISIBLE);
        v2Builder.setFlagThree(false);
        v2Builder.setFlagFour(false);
        v2Builder.setFlagFive(false);
        // fetch returns this v2 instance: rewardType 0, flagTwo true, the dialog_reward layout
        // with multiple chests, the spin wheel layout with the ad above, and View.VISIBLE.
        defaultConfig = v2Builder.build();

        final Builder v3Builder = builder();
        v3Builder.setVariantName("v3");
        v3Builder.setRewardType(0);
        v3Builder.setFlagOne(false);
        v3Builder.setFlagTwo(true);
        v3Builder.setDialogLayoutId(R.layout.dialog_reward);
        v3Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests);
        v3Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel_no_ad);
        // v3 is the only variant whose visibility is View.GONE; every other variant uses
        // View.VISIBLE.
        v3Builder.setVisibility(View.GONE);
        v3Builder.setFlagThree(false);
        v3Builder.setFlagFour(false);
        v3Builder.setFlagFive(false);
        v3Builder.build();

        final Builder v4Builder = builder();
        v4Builder.setVariantName("v4");
        v4Builder.setRewardType(0);
        v4Builder.setFlagOne(false);
        v4Builder.setFlagTwo(true);
        v4Builder.setDialogLayoutId(R.layout.dialog_reward);
        v4Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests);
        v4Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel_no_btn);
        v4Builder.setVisibility(View.VISIBLE);
        // v4 is the only variant with flagThree and flagFour set, and it pairs them with the spin
        // wheel layout that has no button.
        v4Builder.setFlagThree(true);
        v4Builder.setFlagFour(true);
        v4Builder.setFlagFive(false);
        v4Builder.build();

        final Builder v5Builder = builder();
        v5Builder.setVariantName("v5");
        v5Builder.setRewardType(1);
        v5Builder.setFlagOne(true);
        v5Builder.setFlagTwo(false);
        v5Builder.setDialogLayoutId(R.layout.dialog_reward_no_tabs_only_daily);
        v5Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests_no_bg);
        v5Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel);
        v5Builder.setVisibility(View.VISIBLE);
        v5Builder.setFlagThree(false);
        v5Builder.setFlagFour(false);
        // v5 is the only variant with flagFive set; otherwise it matches v0.
        v5Builder.setFlagFive(true);
        v5Builder.build();

        final Builder v6Builder = builder();
        v6Builder.setVariantName("v6");
        v6Builder.setRewardType(1);
        // v6 matches v0 except that flagOne is false and flagTwo is true.
        v6Builder.setFlagOne(false);
        v6Builder.setFlagTwo(true);
        v6Builder.setDialogLayoutId(R.layout.dialog_reward_no_tabs_only_daily);
        v6Builder.setChestLayoutId(R.layout.dialog_daily_reward_multiple_chests_no_bg);
        v6Builder.setSpinWheelLayoutId(R.layout.dialog_daily_spin_wheel);
        v6Builder.setVisibility(View.VISIBLE);
        v6Builder.setFlagThree(false);
        v6Builder.setFlagFour(false);
        v6Builder.setFlagFive(false);
        v6Builder.build();
    }


    /**
     * Each call queries FirebaseRemoteConfig.getInstance() afresh, yet returns the same
     * defaultConfig object, so comparing two results with == yields true.
     */
    public static DailyRewardDialogConfig fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String variant = remoteConfig.getString("rc_split22");
        return select(variant);
    }


    public static Builder builder() {
        return new Builder();
    }



    public int dialogLayoutId;

    public int chestLayoutId;

    public int spinWheelLayoutId;

    /**
     * Holds an android.view.View visibility constant as passed to setVisibility; the shown
     * variants use only View.VISIBLE and View.GONE.
     */
    public int visibility;

    /**
     * An int chosen per variant; the shown variants use 1 (v0, v5, v6) or 0 (v1 to v4).
     */
    public int rewardType;

    public boolean flagOne;

    public boolean flagFour;

    /**
     * Private, so only code inside this class can read it; the other four flags are public.
     */
    private boolean flagFive;


    /**
     * Copies each of the eleven Builder fields, so changing the Builder after build does not
     * affect the built object.
     */
    private DailyRewardDialogConfig(Builder builder) {
        this.variantName = builder.variantName;
        this.flagOne = builder.flagOne;
        this.flagTwo = builder.flagTwo;
        this.dialogLayoutId = builder.dialogLayoutId;
        this.chestLayoutId = builder.chestLayoutId;
        this.spinWheelLayoutId = builder.spinWheelLayoutId;
        this.visibility = builder.visibility;
        this.rewardType = builder.rewardType;
        this.flagThree = builder.flagThree;
        this.flagFour = builder.flagFour;
        this.flagFive = builder.flagFive;
    }

    private static DailyRewardDialogConfig select(String variant) {
        // The remote value is ignored; the fixed variant is always used.
        return defaultConfig;
    }

    private String variantName;

    public boolean flagTwo;

    public boolean flagThree;

    /**
     * Accumulates values through chained setters, each returning this. The private constructor
     * means a Builder comes only from builder(), and each build call makes a new config.
     */
    public static final class Builder {

        private String variantName;
        private boolean flagOne;
        private boolean flagTwo;
        private int dialogLayoutId;
        private int chestLayoutId;
        private int spinWheelLayoutId;
        private int visibility;
        private int rewardType;
        private boolean flagThree;
        private boolean flagFour;
        private boolean flagFive;

        private Builder() {
        }

        public Builder setVariantName(String variantName) {
            this.variantName = variantName;
            return this;
        }

        public Builder setRewardType(int rewardType) {
            this.rewardType = rewardType;
            return this;
        }

        public Builder setDialogLayoutId(int dialogLayoutId) {
            this.dialogLayoutId = dialogLayoutId;
            return this;
        }

        public Builder setFlagTwo(boolean flagTwo) {
            this.flagTwo = flagTwo;
            return this;
        }

        public Builder setSpinWheelLayoutId(int spinWheelLayoutId) {
            this.spinWheelLayoutId = spinWheelLayoutId;
            return this;
        }

        public Builder setFlagOne(boolean flagOne) {
            this.flagOne = flagOne;
            return this;
        }

        public Builder setFlagFour(boolean flagFour) {
            this.flagFour = flagFour;
            return this;
        }

        public Builder setFlagThree(boolean flagThree) {
            this.flagThree = flagThree;
            return this;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setFlagFive(boolean flagFive) {
            this.flagFive = flagFive;
            return this;
        }

        public Builder setChestLayoutId(int chestLayoutId) {
            this.chestLayoutId = chestLayoutId;
            return this;
        }

        public DailyRewardDialogConfig build() {
            return new DailyRewardDialogConfig(this);
        }
    }
}
