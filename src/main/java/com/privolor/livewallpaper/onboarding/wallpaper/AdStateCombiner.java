package com.privolor.livewallpaper.onboarding.wallpaper;

import io.reactivex.functions.BiFunction;

/**
 * Combines an ad with a player state by returning the ad.
 */

public final class AdStateCombiner implements BiFunction {

  public static final AdStateCombiner instance = new AdStateCombiner();

  private AdStateCombiner() {
  }

  /**
   * Returns the ad; the player state only decides when it is emitted.
   */
  @Override public final Object apply(Object o1, Object o2) {
    return o1;
  }
}
