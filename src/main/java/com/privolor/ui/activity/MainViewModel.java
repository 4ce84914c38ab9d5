/*
 * Runs the main screen's startup sequence and exposes its progress as one merged stream of UI
 * states. start() subscribes a single chain. GDPR consent runs first. Then a progress ticker runs
 * alongside an ordered series of steps: loading deadline, ad setup, analytics, remote and server
 * config, billing connection, a subscriber or non-subscriber purchase flow, action bar setup and
 * final progress. Steps and UI callbacks push partial MainUiState events into uiStateSubject, and
 * uiStateMerger folds them into a full state that is replayed to subscribers and mirrored into the
 * uiState LiveData. Several subjects act as gates that hold the chain until a UI callback such as
 * closeSubscribeOffer or onFullscreenAdClosed pushes a closing value.
 */
package com.privolor.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.privolor.ad.AdManager;
import com.privolor.ad.AdStatus;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.app.ThemeFolderManager;
import com.privolor.billing.BillingHelper;
import com.privolor.billing.BillingManager;
import com.privolor.billing.SkuCatalog;
import com.privolor.caller.CallerPermissions;
import com.privolor.caller.CallerSettings;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.daily.RewardPrefs;
import com.privolor.data.ConfigResponse;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.BooleanToggleConfig;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.feature.config.WizardOnboardingConfig;
import com.privolor.feature.state.ComponentStore;
import com.privolor.helper.EventLogger;
import com.privolor.helper.FirebaseEventLogger;
import com.privolor.helper.StartupTimings;
import com.privolor.iap.GemManager;
import com.privolor.iap.ShopRegister;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaper.helper.DownloadState;
import com.privolor.livewallpaper.helper.WallpaperDownloads;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaper.onboarding.OnboardingAdsLoader;
import com.privolor.livewallpaper.onboarding.data.ConfigRepository;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.ActionBarConfig;
import com.privolor.navigation.Screen;
import com.privolor.navigation.events.WallpaperAppliedEvent;
import com.privolor.network.RetrofitFactory;
import com.privolor.receiver.Catcher;
import com.privolor.statistics.SessionStats;
import com.privolor.statistics.UserActivity;
import com.privolor.utils.AppHelper;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;
import com.privolor.wallpaper.premium.DailyPremiumChecker;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import io.reactivex.Completable;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Only start receives an Activity: its intent is read and it is handed to billing setup. Every
 * preference, helper and ad loader otherwise gets the Application from getApplication().
 */
public class MainViewModel extends AndroidViewModel {
    /**
     * Assigned in connectBilling during start. The purchase, consume and acknowledge methods
     * dereference it, so they rely on startup having reached the billing step.
     */
    BillingManager billingWrapper;

    /**
     * Subscription to the whole startup chain. start disposes any previous one before subscribing
     * again, and onCleared disposes it.
     */
    private Disposable startupDisposable;
    /**
     * Start of the step currently being timed, reset by markStartTime when a timed step is
     * subscribed. Steps that run at the same time, such as the merged remote config and server
     * config steps, reset this same value.
     */
    private long startTime;
    /**
     * In-app SKUs to query. initServerConfig replaces this list, and in the startup order it runs
     * before queryBillingInApps reads it.
     */
    private List<String> skuList = new ArrayList<>();
    HashMap<String, String> extras = new HashMap<>();
    /**
     * Both this and nativeAd are bound lazily from NativeAdLoader.instance rather than built here,
     * unlike topNativeAd.
     */
    private NativeAdLoader interstitialAd;
    private NativeAdLoader nativeAd;
    /**
     * Own loader instance, created and told to load on the first call to getTopNativeAd.
     */
    private NativeAdLoader topNativeAd;
    /**
     * Pending wallpaper handoff: setPendingWallpaper fills it, and onScreenChanged posts it once
     * when the main pager appears.
     */
    private boolean hasPendingWallpaper = false;
    private LiveWallpaper pendingWallpaper;
    /**
     * Subscription product details; filled by queryBillingSubscriptions and setPurchases and
     * searched by findPurchase.
     */
    private MutableLiveData<List<SkuDetails>> purchasesLiveData = new MutableLiveData<>();
    private MutableLiveData<List<SkuDetails>> inAppProducts;
    MutableLiveData<List<Purchase>> subscriptionProducts;
    /**
     * Set to true only by handleIntent. isPremiumUser treats an unset value as false, and the ad
     * waits and theme config step return early when it is true.
     */
    private MutableLiveData<Boolean> premiumActive;
    /**
     * Last accepted server config. getCachedConfig, runSubscriberFlow and registerShopItems read
     * it.
     */
    private MutableLiveData<ConfigResponse> serverConfig;
    /**
     * The merged and replayed UI state stream, built once in the constructor and handed out by
     * getUiStateStream.
     */
    private Observable<MainUiState> uiStateStream;
    /**
     * Entry point for partial UI events. It is serialized because steps push from computation, io
     * and main threads.
     */
    private Subject<MainUiState> uiStateSubject;
    private MutableLiveData<MainUiState> uiState;
    /**
     * Replays every ComponentStore pushed so far to each new subscriber, not only the latest one.
     */
    private Subject<ComponentStore> screenStateSubject;
    /**
     * Completed at start for returning users; no other shown code reads it.
     */
    private Subject<Boolean> premiumOfferShown;
    /**
     * Gate for the caller offer in startInterstitialFlow; a false value ends the wait.
     */
    private Subject<Boolean> fullscreenAdFlag;
    /**
     * Gate for the custom offer in startNativeAdFlow; a false value ends the wait.
     */
    private Subject<Boolean> nativeAdFlag;
    private Subject<PremiumOfferState> premiumOfferSubject;
    private Subject<PremiumOfferState> premiumOfferCloseSubject;
    /**
     * Holds waitSubscribeOffer until closeSubscribeOffer pushes CLOSED, which also completes this
     * subject.
     */
    private Subject<SubscribeOfferState> subscribeOfferSubject;
    private Subject<Boolean> dailyRewardSubject;
    /**
     * Becomes true when the consent check ends; uiStateMerger uses it as a fallback for
     * gdprComplete.
     */
    private MutableLiveData<Boolean> gdprCompleted;
    private CompositeDisposable disposables;
    private GDPRHelper gdprHelper;
    private FirebaseEventLogger eventTracker;
    private EventLogger startupReporter;
    /**
     * Once set by setSplashDismissed, both fullscreen ad waits complete at once without waiting.
     */
    private boolean splashDismissed = false;
    /**
     * loadingStartTime and loadingDeadline stay 0 until startLoadingTimer runs. Before that,
     * remainingLoadingTime falls to its 200 ms floor.
     */
    private long loadingStartTime = 0;
    private long loadingDeadline = 0;
    /**
     * Collects per-step durations. logStartupDuration sends them only when startup exceeds 8000
     * ms.
     */
    private StartupTimings startupProfile = new StartupTimings();

    public Observable<ComponentStore> getScreenStateStream() {
        return this.screenStateSubject;
    }

    public Observable<Boolean> getDailyRewardStream() {
        return this.dailyRewardSubject;
    }

    /**
     * Field initializers, including uiStateMerger, run after super and before this body, so the
     * merger already exists when createUiStateStream is called at the end.
     */
    public MainViewModel(Application application) {
        super(application);

        // postValue is delivered on the main thread later, so getValue can still return null right
        // after construction.
        this.purchasesLiveData.postValue(new ArrayList());

        this.inAppProducts = new MutableLiveData<>();
        this.inAppProducts.postValue(new ArrayList());

        this.subscriptionProducts = new MutableLiveData<>();
        this.subscriptionProducts.postValue(new ArrayList());

        this.premiumActive = new MutableLiveData<>();

        this.serverConfig = new MutableLiveData<>();

        this.uiState = new MutableLiveData<>();

        // A PublishSubject drops events that arrive with no subscriber. createUiStateStream
        // connects at once through autoConnect(0), so events pushed after construction reach the
        // merger.
        this.uiStateSubject = PublishSubject.<MainUiState>create().toSerialized();

        this.screenStateSubject = ReplaySubject.<ComponentStore>create().toSerialized();

        this.premiumOfferShown = BehaviorSubject.<Boolean>create().toSerialized();
        this.fullscreenAdFlag = BehaviorSubject.<Boolean>create().toSerialized();
        this.nativeAdFlag = BehaviorSubject.<Boolean>create().toSerialized();

        // Default NONE means a subscriber always gets a first value before any close is pushed.
        this.premiumOfferSubject = BehaviorSubject.createDefault(PremiumOfferState.NONE).toSerialized();

        this.premiumOfferCloseSubject = BehaviorSubject.createDefault(PremiumOfferState.NONE).toSerialized();

        // Starting at NONE makes waitSubscribeOffer show the offer as soon as it subscribes.
        this.subscribeOfferSubject = BehaviorSubject.createDefault(SubscribeOfferState.NONE).toSerialized();

        this.dailyRewardSubject = BehaviorSubject.<Boolean>create().toSerialized();

        this.gdprCompleted = new MutableLiveData<>();
        // gdprCompleted starts false and becomes true in connectGdpr when the consent check
        // terminates.
        this.gdprCompleted.postValue(false);

        this.gdprHelper = new GDPRHelper(application);
        this.eventTracker = new FirebaseEventLogger(application);
        this.startupReporter = new EventLogger(application);

        // Creates the split-install manager with the application context; the returned instance is
        // not kept.
        com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(application);

        // Built last because it needs uiStateSubject and uiState, which are assigned above.
        this.uiStateStream = createUiStateStream();
    }

    /**
     * Folds each partial event (uiState2) into the accumulated state (uiState1). Most fields come
     * from the newer event alone, so an event that does not set a flag clears it. progress,
     * hideOnComplete, gdprComplete, fullscreenNativeAdComplete and
     * isNotifyLoadingAlmostCompleteCalled are sticky. It runs on the main thread because the
     * stream observes there before scan, which is what allows setValue at the end.
     */
    private BiFunction<MainUiState, MainUiState, MainUiState> uiStateMerger = (uiState1, uiState2) -> {
        // The current LiveData value, which this merger updates on every event; the screen check
        // compares against it rather than against uiState1.
        MainUiState oldState = this.uiState.getValue();

        int progress;
        // Progress never goes back except on error. With an accumulated 40 and an event of
        // withProgress(30), the result is 40. An error event resets it to 0.
        if (uiState2.isError) {
            progress = 0;
        } else {
            progress = Math.max(uiState1.progress, uiState2.progress);
        }

        boolean hideOnComplete = uiState1.hideOnComplete || uiState2.hideOnComplete;
        MainUiState newState = new MainUiState(progress, hideOnComplete);
        newState.showSubscriptionPlans = uiState2.showSubscriptionPlans;
        newState.showPremiumOffer = uiState2.showPremiumOffer;
        newState.proPremiumOfferState = uiState2.proPremiumOfferState;
        newState.showContinueOnCompleteLoading = uiState2.showContinueOnCompleteLoading;
        newState.showMainTabs = uiState2.showMainTabs;
        newState.applyWallpaperAfterSubscribe = uiState2.applyWallpaperAfterSubscribe;
        newState.errorMessage = uiState2.errorMessage;
        newState.showRetryButton = uiState2.showRetryButton;
        newState.showOnboarding = uiState2.showOnboarding;
        newState.showGdpr = uiState2.showGdpr;
        newState.showCallerOffer = uiState2.showCallerOffer;
        newState.showCustomOffer = uiState2.showCustomOffer;
        newState.fullscreenNativeAdComplete = uiState2.fullscreenNativeAdComplete || uiState1.fullscreenNativeAdComplete;
        // While fullscreenNativeAdComplete is unset, a fullscreen ad that was shown stays shown
        // across later events. Once it is set, only the newer event decides.
        newState.showFullscreenNativeAd = newState.fullscreenNativeAdComplete
                ? uiState2.showFullscreenNativeAd
                : uiState2.showFullscreenNativeAd || uiState1.showFullscreenNativeAd;

        newState.showSubscribeOffer = uiState2.showSubscribeOffer;

        // An event that leaves showSubscribeOffer null keeps the previous offer state, so progress
        // ticks do not wipe out an open or closed offer.
        if (uiState1.showSubscribeOffer != null && uiState2.showSubscribeOffer == null) {
            newState.showSubscribeOffer = uiState1.showSubscribeOffer;
        }

        newState.isNotifyLoadingAlmostCompleteCalled = uiState2.isNotifyLoadingAlmostCompleteCalled
                || uiState1.isNotifyLoadingAlmostCompleteCalled;
        // Same pattern as the fullscreen ad flag: until isNotifyLoadingAlmostCompleteCalled is
        // set, justBeforeLoadingComplete stays true once any event sets it.
        newState.justBeforeLoadingComplete = newState.isNotifyLoadingAlmostCompleteCalled
                ? uiState2.justBeforeLoadingComplete
                : uiState2.justBeforeLoadingComplete || uiState1.justBeforeLoadingComplete;
        newState.subscriptionsLoaded = uiState2.subscriptionsLoaded;

        // When neither state has it, the flag falls back to the gdprCompleted LiveData, which
        // connectGdpr sets when consent handling ends.
        newState.gdprComplete = uiState1.gdprComplete || uiState2.gdprComplete;
        if (!newState.gdprComplete) {
            Boolean gdprDone = this.gdprCompleted.getValue();
            if (gdprDone != null) {
                newState.gdprComplete = gdprDone;
            }
        }

        // A screen passes through only when it differs from the current LiveData screen; otherwise
        // newState.screen stays null. Example: navigateTo(A) twice gives A in the first merged
        // state, then null in the second because A equals A, so each request is delivered once.
        // With no prior LiveData value, the screen is dropped.
        if (oldState != null) {
            Screen screen = uiState2.screen;
            if (screen != null && !screen.equals(oldState.screen)) {
                newState.screen = uiState2.screen;
            }
        }

        // setValue is allowed only on the main thread, which observeOn(mainThread) in
        // createUiStateStream provides.
        this.uiState.setValue(newState);
        return newState;
    };

    /**
     * Measures from startTime, which the calling step set through markStartTime on subscription.
     * It writes the result to logcat and the crash log and returns it so callers can store it in
     * startupProfile.
     */
    private long elapsedSince(String milestone) {
        long timeSpent = System.currentTimeMillis() - this.startTime;
        Log.i("MainViewModel", "Profiler (startup) > " + milestone + " duration: " + timeSpent + " ms");
        CrashReporter.log(milestone, timeSpent + " ms");
        return timeSpent;
    }

    /**
     * Time left until loadingDeadline, never below 200 ms. With the deadline at start+7000, a call
     * at start+5000 gives 2000. A call at start+6950 gives 50, raised to 200.
     */
    private long remainingLoadingTime() {
        long currentTime = System.currentTimeMillis();
        long remainingTime = this.loadingDeadline - currentTime;
        return Math.max(remainingTime, 200L);
    }

    private void markStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Reports a subscription purchase to both the Facebook app events logger and the Firebase
     * event logger.
     */
    final void trackEvent(String eventName) {
        this.logPurchaseEvent(eventName);
        this.eventTracker.logSubscriptionPurchase(eventName);
    }

    private Completable initFirebaseAnalytics() {
        // Deferred so first-session data is read when the step runs, not when start builds the
        // chain. The timing hooks log the duration but do not store it in startupProfile.
        return Completable.defer((Callable<CompletableSource>) () -> {
            Application context = this.getApplication();

            boolean firstSession = SessionStats.isFirstSession(context);
            long firstOpen = AppPreferences.getFirstOpenTime(context);
            // The first open time is saved once: only when none is stored (0 or less) and this is
            // the first session. A later session with nothing stored keeps 0.
            if (firstOpen <= 0L && firstSession) {
                firstOpen = System.currentTimeMillis();
                AppPreferences.setFirstOpenTime(context, firstOpen);
            }

            if (firstSession) {
                FirebaseAnalytics firebaseAnalytics1 = FirebaseAnalytics.getInstance(context);
                // User properties are strings, and the stored milliseconds are sent as whole
                // seconds: 90500 becomes "90".
                firebaseAnalytics1.setUserProperty("custom_first_open_time", String.valueOf(firstOpen / 1000L));
                if (StringUtils.isNotEmpty(AppPreferences.getDeeplinkShortname(context))) {
                    firebaseAnalytics1.setUserProperty("custom_with_deeplink", "1");
                }
                // The same split label is passed to logVariant in configureScreenActionBars.
                firebaseAnalytics1.setUserProperty("custom_split_name", "rc_split34");
            }

            return Completable.complete();
        }).doOnSubscribe((Consumer<Disposable>) disposable -> this.markStartTime()).doOnTerminate(() -> this.elapsedSince("initFirebaseAnalytics"));
    }

    private Completable initAds() {
        return Completable.defer((Callable<CompletableSource>) () -> {
            // Runs at subscription, so ad setup happens after startLoadingTimer has set the
            // deadline in the chain order.
            OnboardingAdsLoader.getInstance().init(this.getApplication());
            return Completable.complete();
        }).doOnSubscribe((Consumer<Disposable>) disposable -> {});
    }

    private Completable initRemoteConfig() {
        // This step never fails the chain. Any fetch outcome completes it, and a 4000 ms timeout
        // or an error becomes completion through onErrorComplete. The duration is stored in
        // startupProfile.initRemoteConfig.
        return Completable.create((CompletableOnSubscribe) emitter -> {
            // 60 minutes gives a 3600 s minimum fetch interval; within that window
            // fetchAndActivate serves the cached values.
            long cacheExpiration = TimeUnit.MINUTES.toSeconds(60L);
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setMinimumFetchIntervalInSeconds(cacheExpiration);
            remoteConfig.setConfigSettingsAsync(configSettings.build());
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                String configMessage;
                if (task.isSuccessful()) {
                    // A true result means newly fetched values were activated; false means the
                    // values already active were kept.
                    if (task.getResult().booleanValue()) {
                        configMessage = "Remote config fetched from Firebase";
                    } else {
                        configMessage = "Remote config fetched from cache";
                    }
                } else {
                    configMessage = "Remote config fetch failed";
                }

                this.logMessage(configMessage);
                // Checked because the timeout may already have disposed the emitter when the
                // listener fires late.
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            });
        }).timeout(4000L, TimeUnit.MILLISECONDS, Schedulers.computation()).doOnError((Consumer<Throwable>) e -> {}).onErrorComplete()
                .doOnSubscribe((Consumer<Disposable>) disposable -> this.markStartTime())
                .doOnTerminate(() -> this.startupProfile.initRemoteConfig = this.elapsedSince("initRemoteConfig"));
    }

    private Observable<ConfigResponse> fetchConfigFromApi() {
        // Builds the ShareApi service on the live wallpaper root URL from ServerUrls and requests
        // the config.
        return RetrofitFactory.createService(RetrofitFactory.ShareApi.class, ServerUrls.getLiveWallpaperRoot()).getConfig();
    }

    private Observable<ConfigResponse> getCachedConfig() {
        // Emits the current serverConfig or completes empty, so concat in getConfigOrFallback goes
        // on to the network only when nothing is cached.
        return this.serverConfig != null && this.serverConfig.getValue() != null
                ? Maybe.just(this.serverConfig.getValue()).toObservable()
                : Maybe.<ConfigResponse>empty().toObservable();
    }

    private Observable<ConfigResponse> getConfigOrFallback() {
        // Built-in config used when neither the cached nor the server config arrives in time
        String CONFIG_JSON = "{\"categs\":[\"Nature\",\"Animals\",\"Girls\",\"Manly\",\"Space\",\"Colors\",\"Love\",\"Abstract\",\"Sports\",\"Funny\",\"Flowers\",\"Fantasy\",\"Places\"],\"shop\":[{\"sku\":\"gem_package_200_0_99\",\"no_ads\":\"0\",\"label\":\"none\"},{\"sku\":\"gem_package_600_2_99\",\"no_ads\":\"1\",\"label\":\"best_buy\"},{\"sku\":\"gem_package_2200_9_99\",\"no_ads\":\"1\",\"label\":\"none\"},{\"sku\":\"gem_package_4400_19_99\",\"no_ads\":\"1\",\"label\":\"none\"},{\"sku\":\"gem_package_11000_49_99\",\"no_ads\":\"1\",\"label\":\"none\"}],\"shop_gems\":[{\"sku\":\"gems_pack1_200\",\"no_ads\":\"0\",\"label\":\"none\",\"value\":\"200\",\"discount_percent\":\"0\"},{\"sku\":\"gems_pack1_600\",\"no_ads\":\"1\",\"label\":\"best_buy\",\"value\":\"600\",\"discount_percent\":\"40\"},{\"sku\":\"gems_pack1_2200\",\"no_ads\":\"1\",\"label\":\"best_buy\",\"value\":\"2200\",\"discount_percent\":\"0\"},{\"sku\":\"gems_pack1_4400\",\"no_ads\":\"1\",\"label\":\"none\",\"value\":\"4400\",\"discount_percent\":\"0\"},{\"sku\":\"gems_pack1_11000\",\"no_ads\":\"1\",\"label\":\"none\",\"value\":\"11000\",\"discount_percent\":\"0\"}],\"shop_gems_3options\":[{\"sku\":\"gems_pack1_600\",\"no_ads\":\"0\",\"label\":\"none\",\"value\":\"600\",\"discount_percent\":\"0\"},{\"sku\":\"gems_pack1_15000\",\"no_ads\":\"1\",\"label\":\"best_buy\",\"value\":\"15000\",\"discount_percent\":\"75\"},{\"sku\":\"gems_pack1_3000\",\"no_ads\":\"1\",\"label\":\"none\",\"value\":\"3000\",\"discount_percent\":\"40\"}],\"subscriptionPacks\":[{\"sku\":[\"com.privolor.livewallpaper.7day_test\",\"com.privolor.livewallpaper.30days_test\",\"com.privolor.livewallpaper.1year_test\"]},{\"sku\":[\"com.privolor.livewallpaper.1week_cheap\",\"com.privolor.livewallpaper.30days_test\",\"com.privolor.livewallpaper.1year_test\"]},{\"sku\":[\"com.privolor.livewallpaper.1week_expensive\",\"com.privolor.livewallpaper.30days_test\",\"com.privolor.livewallpaper.1year_test\"]}],\"sale_title_percent\":\"0\",\"initialReward\":\"500\",\"tryKeyboardReward\":\"100\",\"cdn\":\"https:\\/\\/cdn.example\\/\",\"adRatios\":[{\"provider\":\"jellybear\",\"chance\":\"0\"},{\"provider\":\"admob\",\"chance\":\"10000\"},{\"provider\":\"inmobi\",\"chance\":\"0\"},{\"provider\":\"pubnative\",\"chance\":\"0\"},{\"provider\":\"avocarrot\",\"chance\":\"0\"},{\"provider\":\"waveNatives\",\"chance\":\"1\"}],\"waveNatives\":[{\"packageName\":\"com.privolor.keyboard.theme.wavesplashanimatedkeyboard\",\"app_type\":\"keyboard\",\"path\":\"images\\/\",\"title\":\"Splash Animated Keyboard\",\"icon\":\"wavesplashanimatedkeyboard_icon_1034.png\",\"preview\":\"wavesplashanimatedkeyboard_preview_img_270.jpg\",\"preview_por\":\"\",\"cover\":\"wavesplashanimatedkeyboard_cover_388.png\",\"cta\":\"install now\"},{\"packageName\":\"com.privolor.keyboard.theme.firelionanimatedkeyboard\",\"app_type\":\"keyboard\",\"path\":\"images\\/\",\"title\":\"Fire Lion Animated Keyboard\",\"icon\":\"firelionanimatedkeyboard_icon_1010.png\",\"preview\":\"firelionanimatedkeyboard_preview_img_246.jpg\",\"preview_por\":\"\",\"cover\":\"firelionanimatedkeyboard_cover_364.png\",\"cta\":\"install now\"}],\"allowSubscription\":\"0\"}";
        // The cached value wins, because concat subscribes to the API only when the cache
        // completes empty, and firstElement keeps a single config. If nothing arrives within 4000
        // ms, or any error occurs, the built-in JSON is parsed with Gson instead, so a timeout or
        // network failure still yields a config.
        return Observable.concat(this.getCachedConfig(), this.fetchConfigFromApi()).firstElement()
                .toObservable().timeout(4000L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onErrorResumeNext((Function<Throwable, Observable<ConfigResponse>>) e -> Observable.just(new Gson().fromJson(CONFIG_JSON, ConfigResponse.class)));
    }

    private Single<Boolean> premiumCheck() {
        // Reads whether subscriptions are allowed for this user, which initServerConfig sets once.
        // It does not read premium status. Single.create reads it at subscription, after the
        // server config step.
        return Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            emitter.onSuccess(SubscriptionPrefs.isAllowSubscription(this.getApplication()));
        });
    }

    private Completable runPurchaseFlow() {
        // true runs the subscriber flow; false runs the non-subscriber flow.
        return this.premiumCheck().flatMapCompletable(isSubscriber -> isSubscriber.booleanValue() ? this.runSubscriberFlow() : this.runNonSubscriberFlow());
    }

    private boolean isPremiumUser() {
        Boolean isPremiumUser = this.premiumActive.getValue();
        return isPremiumUser != null && isPremiumUser;
    }

    private Completable startInterstitialFlow() {
        // This check happens when the flow is built, inside runPurchaseFlow's flatMapCompletable,
        // not when start is called.
        if (AppPreferences.isPremiumPurchased(this.getApplication())) {
            return Completable.complete();
        }
        return Completable.defer((Callable<CompletableSource>) () -> {
            // The offer is needed only when caller permissions are missing and the caller feature
            // is not marked unsupported.
            boolean flow = !CallerPermissions.hasCallerPermissions(this.getApplication()) && !CallerSettings.isUnsupported(this.getApplication());
            // The BehaviorSubject keeps this value, so the subscription below gets it at once.
            // Completing it on false means the subscriber sees only completion and the gate passes
            // immediately.
            this.fullscreenAdFlag.onNext(Boolean.valueOf(flow));
            if (!flow) {
                this.fullscreenAdFlag.onComplete();
            }

            // takeUntil passes the value that matches and then completes. A true value shows the
            // caller offer and keeps waiting; a later false from onFullscreenAdClosed ends the
            // wait.
            return this.fullscreenAdFlag.takeUntil((Predicate<Boolean>) shown -> {
                return !shown;
            }).doOnNext((Consumer<Boolean>) shown -> {
                if (shown) {
                    MainUiState uiState = MainUiState.withProgress(0L);
                    uiState.showCallerOffer = true;
                    this.uiStateSubject.onNext(uiState);
                }
            }).doOnSubscribe((Consumer<Disposable>) disposable -> {}).doOnComplete(() -> {}).ignoreElements();
        });
    }

    private Completable startNativeAdFlow() {
        return Completable.defer((Callable<CompletableSource>) () -> {
            // The custom offer is needed only when caller permissions are not fully granted, the
            // caller is enabled and the primary flag of CustomMainConfig is on. It is released by
            // onNativeAdClosed.
            boolean flow = !CallerPermissions.isFullyGranted(this.getApplication())
                    && CallerSettings.isCallerEnabled(this.getApplication())
                    && CustomMainConfig.load().primary;
            this.nativeAdFlag.onNext(Boolean.valueOf(flow));
            if (!flow) {
                this.nativeAdFlag.onComplete();
            }

            // Same gate pattern as startInterstitialFlow: true shows the custom offer and waits,
            // false completes.
            return this.nativeAdFlag.takeUntil((Predicate<Boolean>) shown -> {
                return !shown;
            }).doOnNext((Consumer<Boolean>) shown -> {
                if (shown) {
                    MainUiState uiState = MainUiState.withProgress(0L);
                    uiState.showCustomOffer = true;
                    this.uiStateSubject.onNext(uiState);
                }
            }).doOnSubscribe((Consumer<Disposable>) disposable -> {}).doOnComplete(() -> {}).ignoreElements();
        });
    }

    private Completable runNonSubscriberFlow() {
        CrashReporter.log("MainViewModel", "finishInAppPurchasesSetup - Non subscriber flow.");
        // The native and interstitial first-ad waits run in parallel with the subscription SKU
        // query. The in-app query starts separately at subscription with its errors swallowed, so
        // it neither holds up nor fails the chain. Then the steps run strictly in sequence: theme
        // config with the subscribe offer, the fullscreen ad wait, the caller offer gate, then the
        // custom offer gate.
        return this.getNativeLoad().mergeWith(this.getInterstitialLoad())
                .doOnSubscribe((Consumer<Disposable>) disposable -> this.queryBillingInApps().subscribe(() -> {}, e -> {}))
                .mergeWith(this.queryBillingSubscriptions()).andThen(this.loadThemeConfig()).andThen(this.runAdFlow())
                .andThen(this.startInterstitialFlow()).andThen(this.startNativeAdFlow());
    }

    private Completable runSubscriberFlow() {
        CrashReporter.log("MainViewModel", "getServerConfig - Subscriber flow.");
        // Remote config is fetched first so that subscriptionPackId reflects current values when
        // the pack is chosen.
        return this.initRemoteConfig().andThen(Observable.defer(() -> {
            long packId = FirebaseRemoteConfig.getInstance().getLong("subscriptionPackId");
            ConfigResponse config = this.serverConfig.getValue();
            List<ConfigResponse.SubscriptionPack> subscriptionPacks;
            List<String> skus;
            // The pack is chosen by remote index. For example, packId 1 with three packs uses
            // packs.get(1).sku. An index out of range throws inside get; the exception is logged
            // and skus stays null for the query. With no config or no packs, the test SKUs are
            // used.
            if (config != null && (subscriptionPacks = config.subscriptionPacks) != null
                    && !subscriptionPacks.isEmpty()) {
                int packIndex = (int) packId;
                try {
                    skus = config.subscriptionPacks.get(packIndex).sku;
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    skus = null;
                }
            } else {
                skus = SkuCatalog.getTestSkus();
            }
            return BillingHelper.querySubscriptions(this.billingWrapper, skus).toObservable();
        }).observeOn(AndroidSchedulers.mainThread()).map(details -> {
            new DailyPremiumChecker().onDailyAlarm(this.getApplication(), null);
            try {
                AdManager.setAdFree(this.getApplication(), true);
            } catch (Exception e) {}
            this.setPurchases(details);
            MainUiState uiState = MainUiState.withProgress(30L);
            uiState.subscriptionsLoaded = true;
            this.uiStateSubject.onNext(uiState);
            return details;
        }).observeOn(Schedulers.io()).flatMap(this.downloadThemeIfNeeded()).map(this.handleServerConfigState()).ignoreElements());
    }

    private NativeAdLoader getInterstitialAd() {
        // Bound on first use and reused after.
        if (this.interstitialAd == null) {
            this.interstitialAd = NativeAdLoader.instance;
        }

        return this.interstitialAd;
    }

    private NativeAdLoader getTopNativeAd() {
        if (this.topNativeAd == null) {
            // Consent and CCPA status are read when the loader is created, and loadAd starts a
            // request at once. The first getTopNativeAdStream call therefore triggers loading.
            this.topNativeAd = new NativeAdLoader(this.getApplication(), this.getString(R.string.admob_native_main_top),
                    "admob_native_main_top", 0, GDPRHelper.hasConsent(this.getApplication()),
                    GDPRHelper.isCcpaUser(this.getApplication()));
            this.topNativeAd.loadAd();
        }

        return this.topNativeAd;
    }

    private NativeAdLoader getNativeAd() {
        if (this.nativeAd == null) {
            this.nativeAd = NativeAdLoader.instance;
        }

        return this.nativeAd;
    }

    private Completable queryBillingSubscriptions() {
        // A BillingQueryException becomes an empty list, so a failed query does not stop startup.
        // Any other error propagates to getSetupError. The result is published to
        // purchasesLiveData from the main thread.
        return BillingHelper.querySubscriptions(this.billingWrapper, SkuCatalog.getDefaultSubscriptionSkus()).onErrorResumeNext(throwable -> {
            if (throwable instanceof BillingHelper.BillingQueryException) {
                return Single.just(new ArrayList<>());
            }
            return Single.error(throwable);
        }).observeOn(AndroidSchedulers.mainThread()).map(details -> {
            this.purchasesLiveData.postValue(details);
            return details;
        }).doOnSubscribe((Consumer<Disposable>) disposable -> {}).ignoreElement().doOnComplete(() -> {});
    }

    private Completable queryBillingInApps() {
        // Uses the skuList built by initServerConfig. Errors are handled as in
        // queryBillingSubscriptions. Results are published and registered in the shop.
        return BillingHelper.queryInAppProducts(this.billingWrapper, this.skuList).onErrorResumeNext(throwable -> {
            if (throwable instanceof BillingHelper.BillingQueryException) {
                return Single.just(new ArrayList<>());
            }
            return Single.error(throwable);
        }).observeOn(AndroidSchedulers.mainThread()).map(details -> {
            this.inAppProducts.postValue(details);
            this.registerShopItems(details);
            return details;
        }).ignoreElement().doOnComplete(() -> {});
    }

    public void saveState(Bundle outState) {
        // Nothing is written while the LiveData has no value. Otherwise the latest merged state is
        // stored as a Serializable under key_saved_state_ui.
        if (this.uiState.getValue() == null) {
            return;
        }
        outState.putSerializable("key_saved_state_ui", this.uiState.getValue());
    }

    private Completable runFullscreenNativeAd() {
        // Waits for the startup ad up to the remaining loading time. It shows the ad when it is
        // ready and holds the chain until the ad closes. Premium users, purchased users and a
        // dismissed splash skip the wait entirely.
        return Completable.defer((Callable<CompletableSource>) () -> {
            if (this.isPremiumUser()) {
                return Completable.complete();
            }
            if (AppPreferences.isPremiumPurchased(this.getApplication())) {
                return Completable.complete();
            }
            if (this.splashDismissed) {
                return Completable.complete();
            }
            // Computed at subscription, so the wait shrinks when earlier steps run long. If the
            // steps took 5000 ms of the 7000 ms budget, this wait gets 2000 ms.
            long loadingDelayMs = this.remainingLoadingTime();
            return OnboardingAdsLoader.getInstance().getStartupAd().getStatusStream()
                    .filter((Predicate<AdStatus>) adStatus -> {
                        // LOADING and CREATED are transient and neither start nor end the wait.
                        return !AdStatus.LOADING.equals(adStatus) && !AdStatus.CREATED.equals(adStatus);
                    }).observeOn(Schedulers.computation())
                    .timeout(Observable.empty().delay(loadingDelayMs, TimeUnit.MILLISECONDS), adStatus -> {
                        return Observable.never();
                    }).onErrorResumeNext(Observable.just(AdStatus.ERROR)).observeOn(AndroidSchedulers.mainThread())
                    .takeUntil((Predicate<AdStatus>) adStatus -> {
                        return AdStatus.CLOSED.equals(adStatus) || AdStatus.ERROR.equals(adStatus);
                    }).doOnNext((Consumer<AdStatus>) adStatus -> {
                        // The wait duration is recorded at the first decisive status, READY or
                        // ERROR, and the total startup time is checked then.
                        if (AdStatus.READY.equals(adStatus) || AdStatus.ERROR.equals(adStatus)) {
                            this.startupProfile.waitFSInterstitial = this.elapsedSince("waitFSInterstitial");
                            this.logStartupDuration();
                        }
                    }).flatMap((Function) ((Function<AdStatus, ObservableSource>) adState -> {
                        if (AdStatus.ERROR.equals(adState)) {
                            return Observable.empty();
                        }
                        if (AdStatus.CLOSED.equals(adState)) {
                            return Observable.empty();
                        }
                        // A READY status asks the UI to show the fullscreen ad. The stream stays
                        // subscribed until CLOSED arrives.
                        if (AdStatus.READY.equals(adState)) {
                            MainUiState uiState = MainUiState.withProgress(0L);
                            uiState.showFullscreenNativeAd = true;
                            this.uiStateSubject.onNext(uiState);
                        }
                        return Observable.just(adState);
                    })).doOnSubscribe((Consumer<Disposable>) disposable -> {
                        this.markStartTime();
                    }).doOnComplete(() -> {}).ignoreElements();
        });
    }

    /**
     * Total time since startLoadingTimer. Only a strict excess over 8000 ms is reported: 8500 is
     * reported with total 8500, while exactly 8000 is not.
     */
    private void logStartupDuration() {
        long endTime = System.currentTimeMillis() - this.loadingStartTime;
        CrashReporter.log("StartupDuration", endTime + " ms");
        if (endTime > 8000L) {
            CrashReporter.logException(new Exception("Startup took more than 8s"));
            StartupTimings timings = this.startupProfile;
            timings.total = endTime;
            this.startupReporter.logStartupTimings(timings);
        }
    }

    private Completable runNativeAdWait() {
        // Same wait as runFullscreenNativeAd, driven by the native fullscreen ad's status stream
        // and recorded as waitFSNative.
        return Completable.defer((Callable<CompletableSource>) () -> {
            if (this.isPremiumUser()) {
                return Completable.complete();
            }
            if (AppPreferences.isPremiumPurchased(this.getApplication())) {
                return Completable.complete();
            }
            if (this.splashDismissed) {
                return Completable.complete();
            }
            long loadingDelayMs = this.remainingLoadingTime();
            // Same filter, timeout and takeUntil rules as the startup ad wait, with the same
            // loading deadline.
            return OnboardingAdsLoader.getInstance().getNativeFullscreenAd().getStatusRx()
                    .filter((Predicate<AdStatus>) adStatus -> {
                        return !AdStatus.LOADING.equals(adStatus) && !AdStatus.CREATED.equals(adStatus);
                    }).observeOn(Schedulers.computation())
                    .timeout(Observable.empty().delay(loadingDelayMs, TimeUnit.MILLISECONDS), adStatus -> {
                        return Observable.never();
                    }).onErrorResumeNext(Observable.just(AdStatus.ERROR)).observeOn(AndroidSchedulers.mainThread())
                    .takeUntil((Predicate<AdStatus>) adStatus -> {
                        return AdStatus.CLOSED.equals(adStatus) || AdStatus.ERROR.equals(adStatus);
                    }).doOnNext((Consumer<AdStatus>) adStatus -> {
                        if (AdStatus.READY.equals(adStatus) || AdStatus.ERROR.equals(adStatus)) {
                            this.startupProfile.waitFSNative = this.elapsedSince("waitFSNative");
                            this.logStartupDuration();
                        }
                    }).flatMap((Function) ((Function<AdStatus, ObservableSource>) adState -> {
                        if (AdStatus.ERROR.equals(adState)) {
                            return Observable.empty();
                        }
                        if (AdStatus.CLOSED.equals(adState)) {
                            return Observable.empty();
                        }
                        if (AdStatus.READY.equals(adState)) {
                            MainUiState uiState = MainUiState.withProgress(0L);
                            uiState.showFullscreenNativeAd = true;
                            this.uiStateSubject.onNext(uiState);
                        }
                        return Observable.just(adState);
                    })).doOnSubscribe((Consumer<Disposable>) disposable -> {
                        this.markStartTime();
                    }).doOnComplete(() -> {}).ignoreElements();
        });
    }

    private Completable runAdFlow() {
        // Only one of the two fullscreen ad waits runs per startup, chosen by the
        // BooleanToggleConfig flag.
        return BooleanToggleConfig.load().enabled ? this.runFullscreenNativeAd() : this.runNativeAdWait();
    }

    private Completable loadThemeConfig() {
        // Skipped for premium or purchased users and while onboarding is not complete. Otherwise
        // the theme config is saved before the subscribe offer is shown and waited on.
        return Completable.defer((Callable<CompletableSource>) () -> {
            if (this.isPremiumUser()) {
                return Completable.complete();
            }
            if (AppPreferences.isPremiumPurchased(this.getApplication())) {
                return Completable.complete();
            }
            if (!AppPreferences.isOnboardingComplete(this.getApplication())) {
                return Completable.complete();
            }
            return this.loadThemeRepository().andThen(this.waitSubscribeOffer());
        });
    }

    // Shows the subscribe offer and completes once it has been closed
    private Completable waitSubscribeOffer() {
        // The subject starts at NONE, so subscribing emits a show event at once. CLOSED completes
        // the subject and therefore this Completable. After that, any later subscription completes
        // immediately without showing the offer again.
        return this.subscribeOfferSubject.flatMap((Function) ((Function<SubscribeOfferState, ObservableSource>) state -> {
            if (SubscribeOfferState.CLOSED.equals(state)) {
                this.subscribeOfferSubject.onComplete();
            } else {
                MainUiState uiState = MainUiState.withProgress(0L);
                uiState.showSubscribeOffer = SubscribeOfferState.SHOW;
                this.uiStateSubject.onNext(uiState);
            }
            return Observable.just(state);
        })).ignoreElements().doOnSubscribe((Consumer<Disposable>) disposable -> {}).doOnComplete(() -> {});
    }

    private Completable updateLoadingProgress() {
        // Ticks from 1 to 100 every 70 ms, starting without delay, so it reaches 100 about 6930 ms
        // after start. It stops early once the merged progress reaches 100.
        return Observable.intervalRange(1L, 100L, 0L, 70L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .takeUntil((Predicate<Long>) tick -> {
                    LiveData<MainUiState> state = this.uiState;
                    if (state == null) {
                        return false;
                    }
                    if (state.getValue() == null) {
                        return false;
                    }
                    // Reads the LiveData from the computation thread. getValue only reads, and the
                    // merger writes it on the main thread.
                    return this.uiState.getValue().progress >= 100;
                }).map(tick -> {
                    Observer<MainUiState> subject = this.uiStateSubject;
                    if (subject != null) {
                        // Because the merger keeps the maximum, a tick of 20 does not lower
                        // progress that another step already raised to 50.
                        subject.onNext(MainUiState.withProgress(tick.longValue()));
                    }
                    return tick;
                }).doOnSubscribe((Consumer<Disposable>) disposable -> {}).ignoreElements().doOnComplete(() -> {});
    }

    private Completable completeProgress() {
        // Pushes 100 so the merged progress completes, and the ticker stops at its next check. The
        // outer mergeWith in start then completes too.
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Observer<MainUiState> subject = this.uiStateSubject;
            if (subject != null) {
                subject.onNext(MainUiState.withProgress(100L));
            }

            emitter.onComplete();
        });
    }

    private Completable getInterstitialLoad() {
        // Ad-free users skip the wait; this is checked when the flow is built. Otherwise the chain
        // waits for the shared loader's first ad.
        if (AdManager.isAdFreeEnabled(this.getApplication())) {
            return Completable.complete();
        }
        return this.getInterstitialAd().getAdStream().firstElement().ignoreElement();
    }

    private Completable getNativeLoad() {
        if (AdManager.isAdFreeEnabled(this.getApplication())) {
            return Completable.complete();
        }
        return this.getNativeAd().getAdStream().firstElement().ignoreElement();
    }

    private Completable loadThemeRepository() {
        // The theme alias is the deeplink shortname saved in preferences. The loaded config is
        // stored through saveWaveConfig.
        Application context = this.getApplication();
        String themeAlias = AppPreferences.getDeeplinkShortname(context);
        String themeUrl = AppInstallUtils.getThemeConfigUrl(context, themeAlias);
        ConfigRepository repository = new ConfigRepository();
        repository.init(context, themeAlias, themeUrl);
        return repository.getThemeConfig().flatMapCompletable(ConfigRepository.saveWaveConfig(context));
    }

    private Consumer<Throwable> getSetupError() {
        // Only billing setup or query failures produce an error state, with progress 0, a retry
        // button and the loading error text. Any other failure pushes nothing, so the UI state
        // stays as it was.
        return throwable -> {
            MainUiState errorUiState;
            if (!(throwable instanceof BillingHelper.BillingSetupException)
                    && !(throwable instanceof BillingHelper.BillingQueryException)) {
                errorUiState = null;
            } else {
                errorUiState = MainUiState.error(this.getString(R.string.loading_error_message));
            }

            if (errorUiState != null) {
                this.uiStateSubject.onNext(errorUiState);
            }
        };
    }

    private Function<Object, ?> handleServerConfigState() {
        // Ends the subscriber flow. A premium user gets a hidden, complete loader with the main
        // tabs. Others get a complete loader that still shows, with the subscription plans.
        return it -> {
            MainUiState state;
            if (SubscriptionPrefs.isPremiumUser(this.getApplication())) {
                CrashReporter.log("MainViewModel", "getServerConfig - user is premium completeAndHide splash screen");
                state = MainUiState.completeAndHide();
                state.showMainTabs = true;
            } else {
                CrashReporter.log("MainViewModel", "getServerConfig - user not premium show subscription plans");
                state = MainUiState.complete();
                state.showSubscriptionPlans = true;
            }

            // Sets the LiveData directly as well as sending the event through the merger.
            this.uiState.postValue(state);
            this.uiStateSubject.onNext(state);
            return it;
        };
    }

    private Observable<MainUiState> createUiStateStream() {
        // The seed is computed now, while uiState is still empty, so it is a fresh (0, false)
        // state. replay(1) gives late subscribers the latest merged state, and autoConnect(0)
        // subscribes immediately so scan runs even before any UI observes.
        return this.uiStateSubject.observeOn(AndroidSchedulers.mainThread()).scan(this.getCurrentUiState(), this.uiStateMerger).replay(1).autoConnect(0);
    }

    private MainUiState getCurrentUiState() {
        if (this.uiState.getValue() == null) {
            return new MainUiState(0, false);
        }
        return this.uiState.getValue();
    }

    public Observable<MainUiState> getUiStateStream() {
        return this.uiStateStream;
    }

    private Function<List<SkuDetails>, ObservableSource<?>> downloadThemeIfNeeded() {
        // Runs when the subscriber flow is built, not when details arrive, so progress 50 is
        // pushed early.
        this.uiStateSubject.onNext(MainUiState.withProgress(50L));
        return details1 -> {
            String shortname = SubscriptionPrefs.getSubscribeScreenWallpaper(this.getApplication());
            // With no wallpaper chosen for the subscribe screen, or with that theme already valid
            // on disk, the details pass through once and nothing is downloaded.
            if (StringUtils.isEmpty(shortname)) {
                return Observable.just(details1);
            }
            String packageName = "com.privolor.livewallpaper." + shortname;
            if (ThemeFolderManager.isThemeValid(this.getApplication(), packageName, shortname)) {
                return Observable.just(details1);
            }
            return WallpaperDownloads.downloadPackage(this.getApplication(), packageName).map(state -> {
                if (state.isInProgress()) {
                    // Download progress maps onto the upper half of the bar: 0 becomes 50, 40
                    // becomes 70 and 100 becomes 100.
                    float progress = (state.progress - 0.0F) * 0.5F + 50.0F;
                    this.uiStateSubject.onNext(MainUiState.withProgress((long) progress));
                }
                return state;
            }).filter((Predicate<DownloadState>) state -> {
                // Only the final complete or error state goes on to handleServerConfigState, so it
                // runs once per download.
                return state.isComplete() || state.isError();
            });
        };
    }

    private Completable initServerConfig() {
        // Pushes progress 5 once the config arrives. Progress only rises in the merger, so this
        // does not undo later progress.
        return this.getConfigOrFallback().doOnSubscribe((Consumer<Disposable>) disposable -> {}).map(config -> {
            this.uiStateSubject.onNext(MainUiState.withProgress(5L));
            Application application = this.getApplication();
            Object currentConfig = this.serverConfig.getValue();
            // Identity check: a config served from the cache is already the posted object and was
            // already changed, so only a newly fetched or built-in config is changed and posted.
            if (config != currentConfig) {
                ConfigResponse.Package premiumPack = new ConfigResponse.Package();
                premiumPack.sku = "wavelwpro_3000gems";
                premiumPack.no_ads = "1";
                premiumPack.label = "none";
                premiumPack.value = "3000";
                premiumPack.discount_percent = "0";
                // The 3-option shop list is replaced by a single package, so registerShopItems
                // later registers only that one product.
                config.shop_gems_3options = new ConfigResponse.Package[1];
                config.shop_gems_3options[0] = premiumPack;
                this.serverConfig.postValue(config);
            }

            // The in-app query list comes from the 3-option packages plus the gem package SKUs,
            // and the unlimited premium SKU is appended.
            this.skuList = ConfigResponse.Package.getSkuList(config.shop_gems_3options, GemManager.GEM_PACKAGE_SKUS);
            this.skuList.add("premium_unlimited_version");
            // Decided once per install, only while no value is stored. A user is allowed when the
            // config permits subscriptions and the session cooldown is at most 1. Cooldown 1 gives
            // true, cooldown 2 gives false, and the stored result is kept afterwards.
            if (!SubscriptionPrefs.hasAllowSubscriptionSet(application)) {
                boolean newUser = UserActivity.getInstance(application).getSessionCounter().getCooldown() <= 1;
                SubscriptionPrefs.setAllowSubscription(application, config.isSubscriptionAllowed() && newUser);
            }

            // ServerUrls decides whether the config's CDN value is applied.
            ServerUrls.applyCdnIfValid(application, config.cdn);
            return config;
        }).ignoreElements().doOnSubscribe((Consumer<Disposable>) disposable -> this.markStartTime())
                .doOnTerminate(() -> this.startupProfile.initServerConfig = this.elapsedSince("initServerConfig"));
    }

    private Action getSetupAction() {
        // Runs when the whole startup chain completes. It checks in priority order: onboarding
        // first, then caller activation, then the wizard, and otherwise the main tabs.
        return () -> {
            this.updateDailyReward();
            boolean isCallerFlow = CallerSettings.isActivationStartup(this.getApplication());
            boolean isOnboardingNeeded = !AppPreferences.isOnboardingComplete(this.getApplication());
            boolean showWizard = WizardOnboardingConfig.fetch().firstFlag
                    && !AppPreferences.isClwOnboardingComplete(this.getApplication());
            // The default hides the loader. The onboarding case switches to a complete loader that
            // stays visible, with no continue button.
            MainUiState uiState = MainUiState.completeAndHide();
            if (isOnboardingNeeded) {
                uiState = MainUiState.complete();
                uiState.showOnboarding = true;
                uiState.showContinueOnCompleteLoading = false;
            } else if (isCallerFlow) {
                uiState.screen = Screen.CallerActivation;
            } else if (showWizard) {
                uiState.showMainTabs = true;
                uiState.screen = Screen.CustomWizardOnboarding;
            } else {
                uiState.showMainTabs = true;
            }

            this.uiState.postValue(uiState);
            this.uiStateSubject.onNext(uiState);
        };
    }

    private void logMessage(String message) {
    }

    public LiveData<List<SkuDetails>> getPurchasesLiveData() {
        return this.purchasesLiveData;
    }

    public void setPurchases(List<SkuDetails> details) {
        // postValue means findPurchase may not see the new list until the main thread handles it.
        this.purchasesLiveData.postValue(details);
    }

    public void emitScreenState(ComponentStore state) {
        // A null state is dropped. Every other state is replayed to all current and future screen
        // state subscribers.
        if (state == null) {
            return;
        }

        this.screenStateSubject.onNext(state);
    }

    public void navigateTo(Screen screen) {
        // The current state is copied so its flags carry over. The merger still passes the screen
        // through only when it differs from the current one.
        MainUiState uiState = this.uiState.getValue();
        MainUiState newState;
        if (uiState == null) {
            newState = MainUiState.withProgress(0L);
        } else {
            newState = new MainUiState(uiState);
        }

        newState.screen = screen;
        this.uiStateSubject.onNext(newState);
    }

    private void configureScreenActionBars() {
        // Besides recoloring, this schedules the daily and reminder notifications and logs the
        // config variant under the split label.
        LocalNotifications.scheduleDailyNotification(this.getApplication());
        LocalNotifications.scheduleReminderNotification(this.getApplication());
        this.startupReporter.logVariant("rc_split34", CustomMainConfig.load().variant);
        DetailLayoutConfig overrides = DetailLayoutConfig.fetch();
        // The DetailLayoutConfig flag picks between two color sets for the video, slideshow and
        // parallax screens.
        int videoActionBar = overrides.flagE ? R.color.custom_type_video : R.color.custom_video_color;
        int slideshowActionBar = overrides.flagE ? R.color.custom_type_slideshow : R.color.custom_slideshow_color;
        int parallaxActionBar = overrides.flagE ? R.color.custom_type_parallax : R.color.custom_parallax_color;
        Screen s = Screen.CustomVideoAddFile;
        // setActionBarConfig stores the new config on these Screen values, so it applies wherever
        // the ten screens are used later: three video, three slideshow and four parallax.
        ActionBarConfig.ActionBarConfigBuilder b = s.getActionBarConfig().toBuilder();
        b.color(videoActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomVideoEditor;
        b = s.getActionBarConfig().toBuilder();
        b.color(videoActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomVideoProcessing;
        b = s.getActionBarConfig().toBuilder();
        b.color(videoActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomVideoSlideshowAddImages;
        b = s.getActionBarConfig().toBuilder();
        b.color(slideshowActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomVideoSlideshowEditor;
        b = s.getActionBarConfig().toBuilder();
        b.color(slideshowActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomSlideshowProcessing;
        b = s.getActionBarConfig().toBuilder();
        b.color(slideshowActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomParallaxAddBackground;
        b = s.getActionBarConfig().toBuilder();
        b.color(parallaxActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomParallaxGallery;
        b = s.getActionBarConfig().toBuilder();
        b.color(parallaxActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomParallaxEditor;
        b = s.getActionBarConfig().toBuilder();
        b.color(parallaxActionBar);
        s.setActionBarConfig(b.build());
        s = Screen.CustomParallaxProcessing;
        b = s.getActionBarConfig().toBuilder();
        b.color(parallaxActionBar);
        s.setActionBarConfig(b.build());
    }

    private Completable finishSetupState() {
        // Progress 0 does not lower the merged value. The event only raises
        // justBeforeLoadingComplete after the action bars are configured.
        return Completable.defer((Callable<CompletableSource>) () -> {
            this.configureScreenActionBars();
            MainUiState uiState = MainUiState.withProgress(0L);
            uiState.justBeforeLoadingComplete = true;
            this.uiStateSubject.onNext(uiState);
            return Completable.complete();
        });
    }

    private Completable setupBilling(Activity activity) {
        // A BillingSetupException is tolerated unless subscriptions are allowed and the user is
        // not premium. In that case a new setup exception fails the chain, and getSetupError shows
        // the retry state. Other errors propagate unchanged.
        return this.connectBilling(activity).ignoreElement().onErrorResumeNext((Function<Throwable, CompletableSource>) e -> {
            if (e instanceof BillingHelper.BillingSetupException) {
                if (SubscriptionPrefs.isAllowSubscription(this.getApplication()) && !SubscriptionPrefs.isPremiumUser(this.getApplication())) {
                    return Completable.error(new BillingHelper.BillingSetupException());
                }
                return Completable.complete();
            }
            return Completable.error(e);
        }).doOnSubscribe((Consumer<Disposable>) disposable -> this.markStartTime())
                .doOnTerminate(() -> this.startupProfile.setupBilling = this.elapsedSince("setupBilling"));
    }

    /**
     * Nothing here resolves the emitter; that is left to MainBillingListener. billingWrapper
     * stays null until this runs.
     */
    private Single<Boolean> connectBilling(Activity activity) {
        // subscribeOn the main thread makes the BillingManager get created there, whatever thread
        // subscribes.
        return Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            this.billingWrapper = new BillingManager(activity, new MainBillingListener(this, emitter));
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public void launchPurchase(String sku, String skuType) {
        // Requires billingWrapper, which exists only after the billing step of start has run.
        this.billingWrapper.launchPurchase(sku, skuType);
    }

    public void onScreenChanged(Screen screen) {
        // The pending wallpaper is posted once, on the first switch to the main pager after it is
        // set.
        if (Screen.MainPager.equals(screen) && this.hasPendingWallpaper) {
            BusUtils.getBus().post(new WallpaperAppliedEvent(this.pendingWallpaper));
            this.hasPendingWallpaper = false;
        }
    }

    public void setPendingWallpaper(LiveWallpaper wallpaper) {
        // A second call before the main pager appears replaces the earlier wallpaper.
        this.hasPendingWallpaper = true;
        this.pendingWallpaper = wallpaper;
    }

    public void setGdprConsent(boolean nonPersonalizedOnly) {
        // Delegates the non-personalized choice to the static GDPRHelper.
        GDPRHelper.setNonPersonalizedAds(this.getApplication(), nonPersonalizedOnly);
    }

    public void acceptGdpr() {
        GDPRHelper.setConsentAccepted(this.getApplication(), true);
    }

    public void onFullscreenAdClosed() {
        // Releases the caller offer wait in startInterstitialFlow. Once that subject has
        // completed, this value is ignored.
        this.fullscreenAdFlag.onNext(false);
    }

    public void onNativeAdClosed() {
        // Releases the custom offer wait in startNativeAdFlow in the same way.
        this.nativeAdFlag.onNext(false);
    }

    public void hideLoading() {
        // Non-sticky flags such as showMainTabs are cleared by the merger, because this event
        // leaves them false.
        this.uiStateSubject.onNext(MainUiState.completeAndHide());
    }

    public void showMainScreen() {
        // Same event as hideLoading: a complete, hidden loader with no other flags set.
        MainUiState uiState = MainUiState.completeAndHide();
        this.uiStateSubject.onNext(uiState);
    }

    public void refreshAppWidgets() {
        Application context = this.getApplication();
        // Enables premium through AppHelper, then opens the main screen without an ad.
        AppHelper.enablePremium(context);
        AppHelper.openMainWithoutAd(context);
    }

    public void closeSubscribeOffer() {
        // The UI event goes first, so the merged state records CLOSED before the subject completes
        // waitSubscribeOffer.
        MainUiState uiState = MainUiState.withProgress(0L);
        uiState.showSubscribeOffer = SubscribeOfferState.CLOSED;
        this.uiStateSubject.onNext(uiState);
        this.subscribeOfferSubject.onNext(SubscribeOfferState.CLOSED);
    }

    public void closePremiumOffer() {
        // Records CLOSED in showPremiumOffer and pushes CLOSED to premiumOfferSubject.
        MainUiState uiState = MainUiState.withProgress(0L);
        uiState.showPremiumOffer = PremiumOfferState.CLOSED;
        this.uiStateSubject.onNext(uiState);
        this.premiumOfferSubject.onNext(PremiumOfferState.CLOSED);
    }

    public void dismissPremiumOffer() {
        // Records CLOSED in proPremiumOfferState and pushes CLOSED to premiumOfferCloseSubject.
        MainUiState uiState = MainUiState.withProgress(0L);
        uiState.proPremiumOfferState = PremiumOfferState.CLOSED;
        this.uiStateSubject.onNext(uiState);
        this.premiumOfferCloseSubject.onNext(PremiumOfferState.CLOSED);
    }

    public void buyPremiumUnlimited() {
        // Nothing happens while billing is not ready. billingWrapper must already exist, because
        // isReady is called on it.
        if (this.billingWrapper.isReady()) {
            this.billingWrapper.launchPurchase("premium_unlimited_version", "inapp");
        }
    }

    public void buyPremiumUnlimitedRetry() {
        // Same guarded launch of the unlimited premium in-app product as buyPremiumUnlimited.
        if (this.billingWrapper.isReady()) {
            this.billingWrapper.launchPurchase("premium_unlimited_version", "inapp");
        }
    }

    public void buySubscriptionMonthly() {
        // Launched as a subscription purchase, and only once billing reports ready.
        if (!this.billingWrapper.isReady()) {
            return;
        }
        this.billingWrapper.launchPurchase("monthly_subscription_0_99", "subs");
    }

    public void updateDailyReward() {
        Application context = this.getApplication();
        boolean showReward = false;
        // The reward is offered only to users who have neither purchased premium nor been allowed
        // subscriptions, and only while it has never been claimed. Everyone else gets false.
        if (!AppPreferences.isPremiumPurchased(context) && !SubscriptionPrefs.isAllowSubscription(context)) {
            showReward = RewardPrefs.getInstance(this.getApplication()).isNeverClaimed();
        }

        this.dailyRewardSubject.onNext(Boolean.valueOf(showReward));
    }

    public void onOnboardingDismissed() {
        // Ends onboarding with the loader hidden and the main tabs shown.
        MainUiState uiState = MainUiState.completeAndHide();
        uiState.showMainTabs = true;
        String customTheme = SubscriptionPrefs.getSubscribeScreenWallpaper(this.getApplication());
        String packageName = "com.privolor.livewallpaper." + customTheme;
        // The theme chosen on the subscribe screen is applied only if its folder is valid and the
        // apply-after-subscribe flag is set. The flag is then cleared so it is applied once.
        // Shortname abc gives package com.privolor.livewallpaper.abc.
        if (StringUtils.isNotEmpty(customTheme)) {
            boolean ready = ThemeFolderManager.isThemeValid(this.getApplication(), packageName, customTheme);
            boolean canApplyAfterClaim = SubscriptionPrefs.isApplyWallpaperAfterSubscribe(this.getApplication());
            if (ready && canApplyAfterClaim) {
                SubscriptionPrefs.setApplyWallpaperAfterSubscribe(this.getApplication(), false);
                uiState.applyWallpaperAfterSubscribe = packageName;
            }
        }

        this.uiState.postValue(uiState);
        this.uiStateSubject.onNext(uiState);
    }

    void fetchInstallReferrer() {
        Context context = this.getApplication();
        // Once a referrer has been processed, later calls return without connecting.
        if (AppPreferences.isInstallReferrerRead(context)) {
            return;
        }
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String messageSuffix = "";
                boolean supported = false;
                // These codes follow the Install Referrer library's response constants; only 0
                // (OK) reads the referrer.
                switch (responseCode) {
                    case -1:
                        messageSuffix = "SERVICE_DISCONNECTED";
                        break;
                    case 0:
                        supported = true;
                        break;
                    case 1:
                        messageSuffix = "SERVICE_UNAVAILABLE";
                        break;
                    case 2:
                        messageSuffix = "FEATURE_NOT_SUPPORTED";
                        break;
                    case 3:
                        messageSuffix = "DEVELOPER_ERROR";
                        break;
                }

                if (supported) {
                    try {
                        String referrer = client.getInstallReferrer().getInstallReferrer();
                        new Catcher().processReferrer(context, referrer);
                        // The referrer is marked read only after processing succeeds, so a failure
                        // leaves it unread and the next call tries again.
                        AppPreferences.setInstallReferrerRead(context);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                } else {
                    String message = "onInstallReferrerSetupFinished - error code: " + messageSuffix;
                }

                // The connection is closed after every response code, success or not.
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private void handleIntent(Intent data) {
        // A null intent leaves premiumActive unset.
        if (data == null) {
            return;
        }

        if (data.hasExtra("extra_skip_startup_ad")) {
            // The extra's presence alone counts, whatever its value. setValue requires the main
            // thread, and premiumActive true later skips the ad waits and theme config.
            this.premiumActive.setValue(true);
        }
    }

    private Completable startLoadingTimer() {
        // Deferred so the 7000 ms budget starts when this step runs in the chain, not when start
        // builds it. Both fullscreen ad waits draw on this budget.
        return Completable.defer((Callable<CompletableSource>) () -> {
            this.logMessage("updateRemainingLoadingTime");
            this.loadingStartTime = System.currentTimeMillis();
            this.loadingDeadline = this.loadingStartTime + 7000L;
            return Completable.complete();
        });
    }

    private void logPurchaseEvent(String sku) {
        AppEventsLogger logger = AppEventsLogger.newLogger(this.getApplication());

        try {
            Bundle parameters = new Bundle();
            parameters.putString("sku", sku);
            Double price = SkuCatalog.getPrice(sku);
            // The valued purchase event is logged only when the SKU catalog knows a price.
            if (price != null) {
                logger.logEvent("Subscription_Purchased", price.doubleValue(), parameters);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // Kept in its own try so a failure in the first event does not stop this one.
        try {
            Bundle wavePurchaseParams = new Bundle();
            wavePurchaseParams.putString("fb_description", "Subscription_Purchased");
            logger.logEvent("fb_mobile_achievement_unlocked", wavePurchaseParams);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void setSplashDismissed() {
        this.splashDismissed = true;
    }

    public void consumePurchase(String sku) {
        // Finds the first purchase whose SKU matches and consumes it by token. An empty or unset
        // list, or no match, does nothing.
        List<Purchase> productPurchases = this.subscriptionProducts.getValue();
        if (productPurchases != null && !productPurchases.isEmpty()) {
            Iterator<Purchase> iterator = productPurchases.iterator();
            Purchase purchase;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                purchase = iterator.next();
            } while (!purchase.getSku().equals(sku));

            this.billingWrapper.consumePurchase(purchase.getPurchaseToken());
        }
    }

    void acknowledgePurchase(Purchase purchase) {
        // 1 is the PURCHASED state in Play Billing. Pending purchases and purchases already
        // acknowledged are left alone.
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            this.billingWrapper.acknowledgePurchase(purchase.getPurchaseToken());
        }
    }

    private String getString(int resId) {
        return this.getApplication().getString(resId);
    }

    public Observable<NativeAdHolder2> getInterstitialAdStream() {
        return this.getInterstitialAd().getAdStream();
    }

    public Observable<NativeAdHolder2> getNativeAdStream() {
        return this.getNativeAd().getAdStream();
    }

    public Observable<NativeAdHolder2> getTopNativeAdStream() {
        return this.getTopNativeAd().getAdStream();
    }

    @Override
    protected void onCleared() {
        // Stops the startup chain and releases the GDPR helper. The field null checks guard
        // against a missing value.
        Disposable startup = this.startupDisposable;
        if (startup != null) {
            startup.dispose();
        }

        GDPRHelper helper = this.gdprHelper;
        if (helper != null) {
            helper.release();
        }

        CompositeDisposable composite = this.disposables;
        if (composite != null) {
            composite.dispose();
        }
    }

    public SkuDetails findInAppPurchase(String sku) {
        // Linear search of the in-app product details; returns null when the list is empty or
        // unset, or when no SKU matches.
        List<SkuDetails> inApps = this.inAppProducts.getValue();
        if (inApps != null && !inApps.isEmpty()) {
            for (SkuDetails inApp : inApps) {
                if (inApp.getSku().equals(sku)) {
                    return inApp;
                }
            }
        }

        return null;
    }

    public SkuDetails findPurchase(String sku) {
        // Same search over the subscription details in purchasesLiveData.
        List<SkuDetails> inApps = this.purchasesLiveData.getValue();
        if (inApps != null && !inApps.isEmpty()) {
            for (SkuDetails inApp : inApps) {
                if (inApp.getSku().equals(sku)) {
                    return inApp;
                }
            }
        }

        return null;
    }

    private Completable connectGdpr() {
        // ASK_USER asks the UI to show the consent screen, at progress 5.
        return this.gdprHelper.checkConsent().doOnNext((Consumer<GDPRHelper.GdprStatus>) status -> {
            if (GDPRHelper.GdprStatus.ASK_USER.equals(status)) {
                MainUiState uiState = MainUiState.withProgress(5L);
                uiState.showGdpr = true;
                this.uiStateSubject.onNext(uiState);
            }
        }).doOnError((Consumer<Throwable>) error -> {}).doOnTerminate(() -> {
            this.gdprCompleted.postValue(true);
            MainUiState uiState = MainUiState.withProgress(5L);
            uiState.gdprComplete = true;
            this.uiStateSubject.onNext(uiState);
        }).ignoreElements();
    }

    public void start(Activity activity) {
        Application context = this.getApplication();
        // Calling start again cancels the earlier chain before a new one is built.
        Disposable previous = this.startupDisposable;
        if (previous != null) {
            previous.dispose();
        }

        // For returning users, premiumOfferShown is given false and completed at once.
        if (!SessionStats.isFirstSession(context)) {
            this.premiumOfferShown.onNext(false);
            this.premiumOfferShown.onComplete();
        }

        MainUiState uiState = MainUiState.withProgress(5L);
        this.uiState.postValue(uiState);
        this.uiStateSubject.onNext(uiState);
        // Read before the chain so premiumActive is set by the time the ad waits check it.
        this.handleIntent(activity.getIntent());
        // GDPR runs first. The ticker then runs alongside the ordered steps. Remote and server
        // config run together. Billing must come before the purchase flow, which uses
        // billingWrapper and the skuList set by the server config step. Success and error handlers
        // run on the main thread.
        this.startupDisposable = this.connectGdpr().andThen(this.updateLoadingProgress().mergeWith(this.startLoadingTimer()
                .andThen(this.initAds()).andThen(this.initFirebaseAnalytics())
                .andThen(Completable.mergeArray(this.initRemoteConfig(), this.initServerConfig()))
                .andThen(this.setupBilling(activity)).andThen(this.runPurchaseFlow()).andThen(this.finishSetupState())
                .andThen(this.completeProgress())))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this.getSetupAction(), this.getSetupError());
    }

    private void registerShopItems(List<SkuDetails> iabProducts) {
        // With products and a config, the registry is rebuilt from the 3-option packages.
        // Otherwise the shop is only marked SetupFinished.
        if (iabProducts != null && iabProducts.size() > 0 && this.serverConfig.getValue() != null) {
            ShopRegister.getInstance().clear();
            HashMap skuDetailsMap = new HashMap<>();
            for (SkuDetails detail : iabProducts) {
                Log.i("MainViewModel", "Adding sku: " + detail);
                skuDetailsMap.put(detail.getSku(), detail);
            }

            for (ConfigResponse.Package pack : this.serverConfig.getValue().shop_gems_3options) {
                // A package with no matching store details is still added, with a null SkuDetails.
                SkuDetails skuDetail = (SkuDetails) skuDetailsMap.get(pack.sku);
                ShopRegister.getInstance().addProduct(skuDetail, pack);
            }

            ShopRegister.getInstance().setState(ShopRegister.ShopState.ItemsLoaded);
            return;
        }

        ShopRegister.getInstance().setState(ShopRegister.ShopState.SetupFinished);
    }

    /**
     * NONE is the start value, SHOW asks the UI for the offer, and CLOSED releases
     * waitSubscribeOffer.
     */
    enum SubscribeOfferState {
        NONE,
        SHOW,
        CLOSED;

        boolean isShown() {
            return equals(SHOW);
        }
    }

    enum PremiumOfferState {
        NONE,
        SHOW,
        CLOSED
    }

    /**
     * Serves both as a partial event pushed into uiStateSubject and as the merged full state. It
     * is Serializable so saveState can put it into a Bundle.
     */
    public static class MainUiState implements Serializable {
        boolean isError;
        boolean reserved;
        /**
         * Percentage of the loading bar; the merger keeps the highest value seen, and only an
         * error resets it.
         */
        final int progress;
        final boolean hideOnComplete;
        String errorMessage;
        boolean showSubscriptionPlans;
        PremiumOfferState showPremiumOffer;
        PremiumOfferState proPremiumOfferState;
        SubscribeOfferState showSubscribeOffer;
        boolean showMainTabs;
        boolean showContinueOnCompleteLoading;
        String applyWallpaperAfterSubscribe;
        boolean showRetryButton;
        Screen screen;
        boolean showOnboarding;
        boolean showGdpr;
        boolean gdprComplete;
        boolean showCallerOffer;
        boolean showCustomOffer;
        boolean fullscreenNativeAdComplete;
        boolean showFullscreenNativeAd;
        boolean isNotifyLoadingAlmostCompleteCalled;
        boolean justBeforeLoadingComplete;
        boolean subscriptionsLoaded;

        /**
         * errorMessage starts non-null, so merged states and the copy constructor carry a string,
         * not null.
         */
        MainUiState(int progress, boolean hideOnComplete) {
            this.progress = progress;
            this.hideOnComplete = hideOnComplete;
            this.errorMessage = "";
        }

        public static MainUiState withProgress(long progress) {
            // The long tick or progress value is narrowed to int; callers pass values up to 100.
            return new MainUiState((int) progress, false);
        }

        static MainUiState completeAndHide() {
            return new MainUiState(100, true);
        }

        static MainUiState complete() {
            return new MainUiState(100, false);
        }

        @Override
        public String toString() {
            return String.valueOf("progress " + this.progress + " hideOnComplete " + this.hideOnComplete
                    + " showSubscriptionPlans " + this.showSubscriptionPlans
                    + " showPremiumOffer " + this.showPremiumOffer + " proPremiumOfferState " + this.proPremiumOfferState
                    + " showSubscribeOffer " + this.showSubscribeOffer
                    + " showContinueOnCompleteLoading " + this.showContinueOnCompleteLoading
                    + " showMainTabs " + this.showMainTabs
                    + " applyWallpaperAfterSubscribe " + this.applyWallpaperAfterSubscribe
                    + " errorMessage " + this.errorMessage + " showRetryButton " + this.showRetryButton
                    + " showOnboarding " + this.showOnboarding + " showGdpr " + this.showGdpr
                    + " fullscreenNativeAdComplete " + this.fullscreenNativeAdComplete
                    + " showFullscreenNativeAd " + this.showFullscreenNativeAd
                    + " isNotifyLoadingAlmostCompleteCalled " + this.isNotifyLoadingAlmostCompleteCalled
                    + " justBeforeLoadingComplete " + this.justBeforeLoadingComplete
                    + " hashCode " + this.hashCode());
        }

        static MainUiState error(String error) {
            // Progress 0 together with isError makes the merger reset the bar, and the retry
            // button is switched on.
            MainUiState emissionState = new MainUiState(0, false);
            emissionState.isError = true;
            emissionState.showRetryButton = true;
            emissionState.errorMessage = error;
            return emissionState;
        }

        /**
         * Copies every field except isError and reserved, so a copy such as the one in navigateTo
         * is never an error state.
         */
        MainUiState(MainUiState ui) {
            this.progress = ui.progress;
            this.hideOnComplete = ui.hideOnComplete;
            this.showSubscriptionPlans = ui.showSubscriptionPlans;
            this.showPremiumOffer = ui.showPremiumOffer;
            this.proPremiumOfferState = ui.proPremiumOfferState;
            this.showSubscribeOffer = ui.showSubscribeOffer;
            this.showMainTabs = ui.showMainTabs;
            this.showContinueOnCompleteLoading = ui.showContinueOnCompleteLoading;
            this.applyWallpaperAfterSubscribe = ui.applyWallpaperAfterSubscribe;
            this.errorMessage = ui.errorMessage;
            this.showRetryButton = ui.showRetryButton;
            this.screen = ui.screen;
            this.showOnboarding = ui.showOnboarding;
            this.showGdpr = ui.showGdpr;
            this.gdprComplete = ui.gdprComplete;
            this.showCallerOffer = ui.showCallerOffer;
            this.showCustomOffer = ui.showCustomOffer;
            this.fullscreenNativeAdComplete = ui.fullscreenNativeAdComplete;
            this.showFullscreenNativeAd = ui.showFullscreenNativeAd;
            this.isNotifyLoadingAlmostCompleteCalled = ui.isNotifyLoadingAlmostCompleteCalled;
            this.justBeforeLoadingComplete = ui.justBeforeLoadingComplete;
            this.subscriptionsLoaded = ui.subscriptionsLoaded;
        }

        boolean isComplete() {
            // A state counts as complete from 99 upwards, so 99 already qualifies.
            return this.progress >= 99;
        }
    }
}
