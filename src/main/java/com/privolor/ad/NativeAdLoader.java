package com.privolor.ad;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.stats.StatisticsJobService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;

/**
 * Loads AdMob native ads for one ad unit. Each result is published both to its own inherited value
 * and to the ad stream, and a failure publishes NativeAdData.EMPTY.
 */
public class NativeAdLoader extends androidx.lifecycle.v<NativeAdData> {

    public static final NativeAdLoader instance = new NativeAdLoader();

    private AdLoader adLoader;
    private long lastOpenTime;
    private String adUnitId;
    private String tag;
    private boolean personalized;
    private boolean restricted;
    private boolean adsDisabled;
    private boolean loaded;
    private AdAnalytics tracker;
    private Subject<NativeAdData> adSubject = io.reactivex.subjects.a.<NativeAdData>n().l();
    private Subject<AdStatus> statusSubject;
    private Subject<AdEvent> eventSubject;

    private int choicesPlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;

    private static final NativeAdCache adCache = new NativeAdCache();

    /**
     * The shared instance's ad stream completes at once, and its status and event subjects stay
     * null.
     */
    private NativeAdLoader() {
        adSubject.onComplete();
    }

    public NativeAdLoader(final Context context,
                          final String adUnitId,
                          final String tag,
                          final int choicesPlacement,
                          boolean personalized,
                          boolean limitDataProcessing) {

        statusSubject = io.reactivex.subjects.a.<AdStatus>n().l();
        eventSubject = PublishSubject.<AdEvent>m().l();
        this.adUnitId = adUnitId;
        this.tag = tag;
        this.choicesPlacement = choicesPlacement;
        this.personalized = personalized;
        this.restricted = limitDataProcessing;
        // Read once at construction; turning ad-free on later does not stop loads from this
        // loader.
        adsDisabled = AdManager.isAdFreeEnabled(context);
        tracker = new AdAnalytics(context);
        adLoader = new AdLoader.Builder(context, this.adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        // Set before publishing, so hasLoadedAd is already true for observers
                        // reacting to this ad.
                        loaded = true;
                        cacheAd(appInstallAd);
                        publishAd(NativeAdData.fromAdMob(appInstallAd));
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        loaded = true;
                        cacheAd(contentAd);
                        publishAd(NativeAdData.fromAdMob(contentAd));
                    }
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        reportAdDuration(context);
                        // Cleared after reporting, so a second close without an open reports
                        // nothing.
                        lastOpenTime = 0;
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        final String tag = "onAdFailedToLoad - errorCode " + i;
                        // Publishing EMPTY rather than nothing lets listeners end their pending
                        // request; loaded stays false.
                        publishAd(NativeAdData.EMPTY);
                    }

                    @Override
                    public void onAdImpression() {
                        tracker.logAdmobNativeShow();
                        // NativeAdQueue consumes its head fresh ad on this status.
                        statusSubject.a(AdStatus.IMPRESSION);
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        eventSubject.a(AdEvent.OPEN);
                        // Marks the start of the time-spent window that is measured on close.
                        lastOpenTime = System.currentTimeMillis();
                        int clickTotal = 0;
                        // Uses the count returned by the increment, so the click event carries the
                        // new total.
                        clickTotal = AppPreferences.incrementNativeAdClickCount(context);
                        AppPreferences.incrementAdsTotalClickCount(context);
                        AppPreferences.initPrevInstallCount(context);
                        StatisticsJobService.scheduleJob(context);

                        tracker.logAdmobNativeClick(clickTotal);
                        super.onAdOpened();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setAdChoicesPlacement(this.choicesPlacement)
                        .build())
                .build();
    }

    private PublisherAdRequest buildRequest() {

        final PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        // Non-personalized requests send "rdp" when restricted, otherwise "npa", never both.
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

    public Observable<AdEvent> getEventStream() {
        return eventSubject;
    }

    public Observable<NativeAdData> getAdStream() {
        return adSubject.a(AndroidSchedulers.a());
    }

    public Observable<AdStatus> getStatusStream() {
        return statusSubject;
    }

    /**
     * False until a new ad arrives after the latest loadAd, and false when the current value is
     * empty.
     */
    public boolean hasLoadedAd() {
        if (!loaded) {
            return false;
        }
        NativeAdData nativeAdData = a();
        return nativeAdData != null && !nativeAdData.isEmpty;
    }

    public boolean isLoading() {
        if (adLoader == null) {
            return false;
        } else {
            return adLoader.isLoading();
        }
    }

    /**
     * With ads disabled nothing changes, including loaded. Otherwise loaded is cleared before the
     * request.
     */
    public void loadAd() {
        if(adsDisabled) return;
        loaded = false;
        if(adLoader == null) return;
        adLoader.loadAd(buildRequest());
    }

    private void publishAd(final NativeAdData adData) {
        b(adData);
        adSubject.a(adData);
    }

    private void cacheAd(final NativeAd nativeAd) {
        adCache.put(adUnitId, nativeAd);
    }

    /**
     * Seconds from open to close, truncated and tagged with this loader's tag; 3,900 ms gives 3 s.
     */
    private void reportAdDuration(final Context context) {
        if(context == null) return;
        if(lastOpenTime <=0) return;
        final long timeSpent = System.currentTimeMillis() - lastOpenTime;
        final int totalClicks = AppPreferences.getTotalAdClickCount(context);
        tracker.logAdTimeSpent(tag, TimeUnit.MILLISECONDS.toSeconds(timeSpent), totalClicks);
    }
}
