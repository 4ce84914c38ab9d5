package com.privolor.livewallpaper.onboarding.customization;

import io.reactivex.functions.BiFunction;

/**
 * Combines a stream of native ads with a stream of video states.
 * Returns the ad data.
 */
public final class AdStateCombiner implements BiFunction {

    /**
     * Holds no state, so one shared instance serves every subscription.
     */
    public static final AdStateCombiner INSTANCE = new AdStateCombiner();

    private AdStateCombiner() {

    }

    @Override
    public final Object apply(Object adData, Object videoState) {
        // Only the ad is passed on; the video state affects when it is emitted, not what.
        return adData;
    }
}
