// Stand-in for Google Mobile Ads' rewarded.RewardedAdLoadCallback (play-services-ads, not served).
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}

    public void onRewardedAdFailedToLoad(int errorCode) {}
}
