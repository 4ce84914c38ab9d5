// Stand-in for Google Mobile Ads' rewarded.RewardedAd (play-services-ads, not served): a load
// completes at once (or fails when AdRequest.failLoadsForTest is set); show() reports opened, the
// reward (type "reward", amount 1), then closed. No network.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public final class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {}

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) { load(callback); }

    public void loadAd(PublisherAdRequest request, RewardedAdLoadCallback callback) { load(callback); }

    /**
     * Calls back at once; the real ad loads over the network first.
     */
    private void load(RewardedAdLoadCallback callback) {
        loaded = !AdRequest.failLoadsForTest;
        if (callback == null) return;
        if (loaded) callback.onRewardedAdLoaded();
        else callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() { return loaded; }

    public void show(Activity activity, RewardedAdCallback callback) { show(activity, callback, false); }

    public void show(Activity activity, RewardedAdCallback callback, boolean immersiveModeEnabled) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        // Grants at once with nothing shown; the real ad waits until the user has watched.
        callback.onUserEarnedReward(new RewardItem() {
            @Override public String getType() { return "reward"; }
            @Override public int getAmount() { return 1; }
        });
        callback.onRewardedAdClosed();
    }
}
