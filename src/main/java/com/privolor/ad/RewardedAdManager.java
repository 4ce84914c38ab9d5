/*
 * Loads and shows one AdMob rewarded ad for an ad unit. Its life cycle is reported through a
 * status LiveData and earned rewards through a separate LiveData. Status runs CREATED, LOADING,
 * then READY or ERROR, then OPENED and CLOSED once the ad is shown, with ERROR also on a failed
 * show. A close clears the ad and starts the next load. show does nothing until isLoaded is true,
 * so callers load first and show after READY.
 */
package com.privolor.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privolor.utils.SingleLiveEvent;
import com.privolor.utils.StringUtils;

import java.lang.ref.WeakReference;

public class RewardedAdManager {

    private String adUnitId;
    /**
     * Held weakly, so once the context is collected loadAd returns without loading.
     */
    private WeakReference<Context> contextRef;
    private RewardedAd rewardedAd;
    private SingleLiveEvent<AdStatus> statusSource;
    private SingleLiveEvent<RewardItem> rewardSource;
    private boolean personalized;
    private boolean restricted;
    /**
     * Read once in the constructor; when true, loadAd never sends a request.
     */
    private boolean adsDisabled;
    private boolean immersive;

    static {
        new RewardedAdManager();
    }

    private final RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            statusSource.setValue(AdStatus.CLOSED);
            // The shown ad is dropped and a new RewardedAd is created, rather than reloading the
            // one just shown.
            resetAndLoad();
        }

        @Override
        public void onRewardedAdFailedToShow(int i) {
            statusSource.setValue(AdStatus.ERROR);
        }

        @Override
        public void onRewardedAdOpened() {
            statusSource.setValue(AdStatus.OPENED);
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            // Rewards go to their own LiveData, separate from status updates.
            rewardSource.setValue(rewardItem);
        }
    };

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdFailedToLoad(int i) {
            super.onRewardedAdFailedToLoad(i);
            // A failed load posts ERROR and leaves rewardedAd set, so the next loadAd retries with
            // the same object.
            statusSource.setValue(AdStatus.ERROR);
        }

        @Override
        public void onRewardedAdLoaded() {
            super.onRewardedAdLoaded();
            statusSource.setValue(AdStatus.READY);
        }
    };

    public RewardedAdManager(final Context context,
                             String adUnitId,
                             boolean personalized,
                             boolean limitDataProcessing,
                             final boolean immersive) {

        this.contextRef = new WeakReference<>(context);
        this.personalized = personalized;
        this.restricted = limitDataProcessing;
        adsDisabled = AdManager.isAdFreeEnabled(context);
        this.immersive = immersive;
        this.adUnitId = adUnitId;
        initSources();
    }

    /**
     * Leaves the ad unit, context and flags unset; only the LiveData sources are created.
     */
    public RewardedAdManager() {
        initSources();
    }

    /**
     * A non-personalized request carries one AdMob extra: rdp when restricted, otherwise npa.
     */
    private PublisherAdRequest buildRequest() {
        final PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        if(!personalized) {
            Bundle extras = new Bundle();
            if(restricted) {
                extras.putInt("rdp", 1);
            } else {
                extras.putString("npa", "1");
            }
            requestBuilder
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return requestBuilder.build();
    }

    private void initSources() {
        statusSource = new SingleLiveEvent<>();
        statusSource.setValue(AdStatus.CREATED);
        rewardSource = new SingleLiveEvent<>();
    }

    private void resetAndLoad() {
        rewardedAd = null;
        loadAd();
    }

    public void loadAd() {
        // Returns without a status change when ads are disabled, no ad unit is set or the context
        // is gone.
        if(adsDisabled) return;
        if(StringUtils.isEmpty(adUnitId)) return;
        final Context context = contextRef.get();
        if(context == null) return;
        if(rewardedAd == null) {
            rewardedAd = new RewardedAd(context, adUnitId);
        }
        // An already loaded ad is kept, so repeated calls neither reload it nor post LOADING.
        if(rewardedAd.isLoaded()) return;

        statusSource.setValue(AdStatus.LOADING);

        rewardedAd.loadAd(buildRequest(), loadCallback);
    }

    public void show(final Activity activity) {
        if(rewardedAd == null) return;
        if(!rewardedAd.isLoaded()) return;
        // immersive turns on the SDK's immersive mode for the ad's full-screen display.
        rewardedAd.show(activity, rewardedCallback, immersive);
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return statusSource;
    }

    public boolean isLoaded() {
        if(rewardedAd == null) return false;
        return rewardedAd.isLoaded();
    }

    public LiveData<RewardItem> getRewardLiveData() {
        return rewardSource;
    }

}
