/*
 * Mutable reward record built through Builder, where each setter writes straight into the one
 * RewardItem2 the builder holds and returns the builder for chaining. build returns that same
 * instance rather than a copy, so setters called after build still change the built item.
 */
package com.privolor.livewallpaper.reward;

import com.privolor.data.AppAttrib;

/**
 * One reward of the onboarding rewards screen: a wallpaper (attrib) or the premium full-access
 * item. Stored as JSON by OnboardingPrefs, so the fields are plain and public.
 */
public class RewardItem2 {

    /**
     * Null for the premium full-access entry; RewardAdapter then shows no preview.
     */
    public AppAttrib attrib;
    public boolean premium;
    public boolean selected;
    public boolean unlocked;
    public boolean rewarded;
    public boolean claimable;
    public boolean claimed;
    /**
     * The builder has setters for every field except unlockTimeMillis, which can only be set by
     * direct field access.
     */
    public long claimTime;
    public long nextClaimTime;
    public long unlockTimeMillis;

    /**
     * builder and newBuilder are equivalent; both start from an item whose flags are false and
     * whose times are 0.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final RewardItem2 item = new RewardItem2();

        private Builder() {
        }

        public Builder setAttrib(AppAttrib attrib) {
            item.attrib = attrib;
            return this;
        }

        public Builder setAppAttrib(AppAttrib attrib) {
            return setAttrib(attrib);
        }

        public Builder setPremium(boolean premium) {
            item.premium = premium;
            return this;
        }

        public Builder setSelected(boolean selected) {
            item.selected = selected;
            return this;
        }

        public Builder setUnlocked(boolean unlocked) {
            item.unlocked = unlocked;
            return this;
        }

        public Builder setRewarded(boolean rewarded) {
            item.rewarded = rewarded;
            return this;
        }

        public Builder setClaimable(boolean claimable) {
            item.claimable = claimable;
            return this;
        }

        public Builder setClaimed(boolean claimed) {
            item.claimed = claimed;
            return this;
        }

        public Builder setClaimTime(long claimTime) {
            item.claimTime = claimTime;
            return this;
        }

        public Builder setNextClaimTime(long nextClaimTime) {
            item.nextClaimTime = nextClaimTime;
            return this;
        }

        public RewardItem2 build() {
            return item;
        }
    }
}
