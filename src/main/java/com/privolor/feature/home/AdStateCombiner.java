package com.privolor.feature.home;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ui.fragment.ExoPlayerFragment;

import io.reactivex.functions.BiFunction;

/**
 * Stateless singleton that adjusts the ad holder for the player state and returns that same
 * holder.
 */
public final class AdStateCombiner implements BiFunction<NativeAdHolder2, ExoPlayerFragment.State, NativeAdHolder2> {

    public static final AdStateCombiner INSTANCE = new AdStateCombiner();

    private AdStateCombiner() {}

    @Override
    public final NativeAdHolder2 apply(NativeAdHolder2 nativeAdHolder2, ExoPlayerFragment.State state) {
        // Mutates the holder in place; no copy is made.
        HomeApplyFragment.updateAdForPlayerState(nativeAdHolder2, state);
        return nativeAdHolder2;
    }
}
