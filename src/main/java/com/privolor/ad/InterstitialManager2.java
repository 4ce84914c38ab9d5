/*
 * Wraps one AdMob interstitial ad unit. loadAd sends a request, the shared listener turns SDK
 * callbacks into AdStatus values, and showInterstitial displays the ad once it is loaded. Each
 * status goes to a posted LiveData, which any thread may call, and to a serialized BehaviorSubject
 * that replays the latest status to new subscribers. Closing an ad starts the next load at once
 * and, if the ad was clicked, reports how long passed between the click and the close. The
 * personalization flags fixed at construction shape every request.
 */
package com.privolor.ad;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.stats.StatisticsJobService;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class InterstitialManager2 {

    private WeakReference<Context> contextRef;
    private AdAnalytics tracker;
    private InterstitialAd interstitialAd;
    private Subject<AdStatus> statusSubject;
    private String adUnitId;
    private String placement;
    private boolean personalized;
    private boolean restrictedDataProcessing;
    /**
     * Time of the last click in ms, or 0 when there has been no click since the last close;
     * reportAdDuration skips its report at 0.
     */
    private long clickTime;

    private androidx.lifecycle.MutableLiveData<AdStatus> statusLiveData;

    /**
     * Built with the private constructor, so only its status holders are set; its context, tracker
     * and ad stay null.
     */
    public static final InterstitialManager2 instance = new InterstitialManager2();
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            final Context context = contextRef.get();
            if (context != null) {
                AppPreferences.incrementInterstitialClickCount(context);
                AppPreferences.incrementAdsTotalClickCount(context);
                AppPreferences.initPrevInstallCount(context);
                StatisticsJobService.scheduleJob(context);
            }
            tracker.logAdmobInterstitialClick();
            // Stamped so that the close callback can measure the time from this click to the
            // close.
            clickTime = System.currentTimeMillis();
            super.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            // The next load starts before CLOSED goes out, so subject subscribers see LOADING then
            // CLOSED. The LiveData may deliver only CLOSED if both posts land before the main
            // thread runs.
            loadAd(); // Load next ad
            statusLiveData.postValue(AdStatus.CLOSED);
            statusSubject.onNext(AdStatus.CLOSED);
            // Must run before clickTime is cleared below, or the duration report would always be
            // skipped.
            reportAdDuration(contextRef.get());
            clickTime = 0;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            statusLiveData.postValue(AdStatus.ERROR);
            statusSubject.onNext(AdStatus.ERROR);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            statusLiveData.postValue(AdStatus.READY);
            statusSubject.onNext(AdStatus.READY);

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    };

    /**
     * Sets up only the status holders, starting at CREATED; the shared instance is built this way.
     */
    private InterstitialManager2() {
        statusLiveData = new androidx.lifecycle.MutableLiveData<>();
        statusLiveData.setValue(AdStatus.CREATED);
        statusSubject = BehaviorSubject.<AdStatus>create().toSerialized();
    }

    /**
     * Binds the listener to a new InterstitialAd for adUnitId; no request is sent until loadAd is
     * called. The context is held weakly, so click counting and duration reports stop once it is
     * collected.
     */
    public InterstitialManager2(final Context context, final String adUnitId, final String placement, boolean personalized, boolean limitDataProcessing) {
        contextRef = new WeakReference<>(context);
        tracker = new AdAnalytics(context);
        interstitialAd = new InterstitialAd(context);
        this.adUnitId = adUnitId;
        this.placement = placement;
        interstitialAd.setAdUnitId(this.adUnitId);
        interstitialAd.setAdListener(adListener);

        statusLiveData = new androidx.lifecycle.MutableLiveData<>();
        statusLiveData.setValue(AdStatus.CREATED);
        statusSubject = BehaviorSubject.<AdStatus>create().toSerialized();
        this.personalized = personalized;
        this.restrictedDataProcessing = limitDataProcessing;
    }

    /**
     * Shows the ad only if it is loaded, but logs a show either way.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        tracker.logAdmobInterstitialShow();
    }

    public Observable<AdStatus> getStatusStream() {
        return statusSubject;
    }

    public boolean isLoaded() {
        if (interstitialAd == null) {
            return false;
        } else {
            return interstitialAd.isLoaded();
        }
    }

    public void loadAd() {
        statusLiveData.postValue(AdStatus.LOADING);
        statusSubject.onNext(AdStatus.LOADING);
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // A non-personalized request carries exactly one AdMob extra: the rdp flag when
        // limitDataProcessing was set, otherwise npa.
        if(!personalized) {
            Bundle extras = new Bundle();
            if(restrictedDataProcessing) {
                extras.putInt("rdp", 1);
            } else {
                extras.putString("npa", "1");
            }
            requestBuilder
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        final AdRequest request = requestBuilder.build();
        interstitialAd.loadAd(request);
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return statusLiveData;
    }

    private void reportAdDuration(final Context context) {
        if(context == null) return;
        if(clickTime<=0) return;
        // Truncated to whole seconds, so a close 4,700 ms after the click logs 4.
        final long timeSpent = System.currentTimeMillis() - clickTime;
        final int totalClicks = AppPreferences.getAdsTotalClickCount(context);
        tracker.logAdTimeSpent(placement, TimeUnit.MILLISECONDS.toSeconds(timeSpent), totalClicks);
    }

}
