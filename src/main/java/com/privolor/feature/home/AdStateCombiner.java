package com.privolor.feature.home;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ui.fragment.ExoPlayerFragment;

import io.reactivex.functions.BiFunction;

/**
 * Stateless singleton that pairs an ad with a player state and returns the ad holder as it is.
 */
public final class AdStateCombiner implements BiFunction<NativeAdHolder2, ExoPlayerFragment.State, NativeAdHolder2> {

    public static final AdStateCombiner INSTANCE = new AdStateCombiner();

    private AdStateCombiner() {}

    @Override
    public final NativeAdHolder2 apply(NativeAdHolder2 nativeAdHolder2, ExoPlayerFragment.State state) {
        // NativeAdHolder2 is immutable, so there is nothing to adjust: the state only decides when
        // combineLatest emits the pair.
        return nativeAdHolder2;
    }
}
