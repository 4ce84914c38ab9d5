/*
 * Wraps a WheelDateTracker stored under daily_reward and gives the free-spin state reward names.
 * isFreeAvailable asks whether the wheel time has expired, clearClaims records a spin, and
 * getLastClaimTime feeds the 24-hour countdown.
 */
package com.privolor.daily;

import android.content.Context;

import com.privolor.utils.WheelDateTracker;

public class RewardPrefs {

    private static RewardPrefs instance;
    private WheelDateTracker store;

    public RewardPrefs(Context context) {
        store = new WheelDateTracker(context, "daily_reward");
    }

    /**
     * Created on the first call and reused after that; contexts passed later are ignored.
     */
    public static RewardPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new RewardPrefs(context);
        }
        return instance;
    }

    public void clearClaims() {
        store.markWheelSpun();
    }

    public long getLastClaimTime() {
        return store.getLastWheelTime();
    }

    public boolean isNeverClaimed() {
        return store.getRemainingSpins() == 0;
    }

    public boolean isFreeAvailable() {
        return store.isWheelExpired();
    }

    public void resetClaim() {
        store.consumeSpin();
    }
}
