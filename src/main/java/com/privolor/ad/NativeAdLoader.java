/*
 * Requests AdMob native ads in both app-install and content formats for one ad unit and fans the
 * outcome out over several channels. Each loaded ad is stored in a static NativeAdCache and
 * wrapped for publishing, while SDK callbacks feed a status stream with impressions and an event
 * stream with opens. An open also bumps click counters in AppPreferences, schedules the statistics
 * job and starts a timer that the close callback turns into a time-spent report. NativeAdQueue
 * subscribes to the ad and status streams to keep its queue filled.
 */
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
 * and to the ad stream, and a failure publishes NativeAdHolder2.EMPTY.
 */
public class NativeAdLoader extends androidx.lifecycle.MutableLiveData<NativeAdHolder2> {

    /**
     * Its ad stream completes without items, its status and event streams are null, and loadAd
     * sends nothing because it has no AdLoader.
     */
    public static final NativeAdLoader instance = new NativeAdLoader();

    private AdLoader adLoader;
    /**
     * Time of the last open in ms, or 0 when no open is pending; the close callback reads it and
     * then clears it.
     */
    private long lastOpenTime;
    private String adUnitId;
    private String tag;
    private boolean personalized;
    private boolean restricted;
    /**
     * Read once at construction, so turning ad-free on later does not stop loadAd for this loader.
     */
    private boolean adsDisabled;
    /**
     * True from the first ad after a loadAd until the next loadAd; a failure leaves it false, as
     * loadAd set it.
     */
    private boolean loaded;
    private AdAnalytics tracker;
    /**
     * Replays the latest ad to each new subscriber.
     */
    private Subject<NativeAdHolder2> adSubject = io.reactivex.subjects.BehaviorSubject.<NativeAdHolder2>create().toSerialized();
    private Subject<AdStatus> statusSubject;
    private Subject<AdEvent> eventSubject;

    /**
     * Overwritten by the public constructor; the default stays only on the shared instance.
     */
    private int choicesPlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT;

    /**
     * Static, so all loaders share one cache keyed by ad unit id, and a later ad for the same unit
     * replaces the earlier one.
     */
    private static final NativeAdCache adCache = new NativeAdCache();

    private NativeAdLoader() {
        adSubject.onComplete();
    }

    public NativeAdLoader(final Context context,
                          final String adUnitId,
                          final String tag,
                          final int choicesPlacement,
                          boolean personalized,
                          boolean limitDataProcessing) {

        statusSubject = io.reactivex.subjects.BehaviorSubject.<AdStatus>create().toSerialized();
        eventSubject = PublishSubject.<AdEvent>create().toSerialized();
        this.adUnitId = adUnitId;
        this.tag = tag;
        this.choicesPlacement = choicesPlacement;
        this.personalized = personalized;
        this.restricted = limitDataProcessing;
        adsDisabled = AdManager.isAdFreeEnabled(context);
        tracker = new AdAnalytics(context);
        // Both formats come from one loader. Either listener marks the load done, caches the raw
        // ad and publishes its wrapper.
        adLoader = new AdLoader.Builder(context, this.adUnitId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        loaded = true;
                        cacheAd(appInstallAd);
                        publishAd(NativeAdHolder2.fromAdMob(appInstallAd));
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        loaded = true;
                        cacheAd(contentAd);
                        publishAd(NativeAdHolder2.fromAdMob(contentAd));
                    }
                })
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        // Reports before lastOpenTime is reset, because the report is skipped once
                        // the value is 0.
                        reportAdDuration(context);
                        lastOpenTime = 0;
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Publishes the empty holder rather than a status, so ad-stream
                        // subscribers learn of the failure; NativeAdQueue clears its loading flag
                        // on any published ad.
                        publishAd(NativeAdHolder2.EMPTY);
                    }

                    @Override
                    public void onAdImpression() {
                        tracker.logAdmobNativeShow();
                        // NativeAdQueue takes this as the cue to move the shown ad out of its
                        // fresh queue and to load another.
                        statusSubject.onNext(AdStatus.IMPRESSION);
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
                        eventSubject.onNext(AdEvent.OPEN);
                        lastOpenTime = System.currentTimeMillis();
                        int clickTotal = 0;
                        // The native click count returned here is sent with the click log, while
                        // the total click count is bumped separately.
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

    public Observable<NativeAdHolder2> getAdStream() {
        return adSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<AdStatus> getStatusStream() {
        return statusSubject;
    }

    /**
     * Needs both a load since the last loadAd and a non-empty published value. getValue keeps the
     * last ad even after loaded is cleared, which is why the flag is checked first.
     */
    public boolean hasLoadedAd() {
        if (!loaded) {
            return false;
        }
        NativeAdHolder2 nativeAdData = getValue();
        return nativeAdData != null && !nativeAdData.isEmpty;
    }

    public boolean isLoading() {
        if (adLoader == null) {
            return false;
        } else {
            return adLoader.isLoading();
        }
    }

    public void loadAd() {
        // Returns before touching loaded when ads are disabled, so an earlier ad still counts as
        // loaded.
        if(adsDisabled) return;
        loaded = false;
        if(adLoader == null) return;
        adLoader.loadAd(buildRequest());
    }

    private void publishAd(final NativeAdHolder2 adData) {
        // LiveData.setValue must run on the main thread, so publishAd has to be reached from it.
        setValue(adData);
        adSubject.onNext(adData);
    }

    private void cacheAd(final NativeAd nativeAd) {
        adCache.put(adUnitId, nativeAd);
    }

    private void reportAdDuration(final Context context) {
        if(context == null) return;
        if(lastOpenTime <=0) return;
        // Whole seconds from open to close: 61,999 ms gives 61.
        final long timeSpent = System.currentTimeMillis() - lastOpenTime;
        final int totalClicks = AppPreferences.getAdsTotalClickCount(context);
        tracker.logAdTimeSpent(tag, TimeUnit.MILLISECONDS.toSeconds(timeSpent), totalClicks);
    }
}
