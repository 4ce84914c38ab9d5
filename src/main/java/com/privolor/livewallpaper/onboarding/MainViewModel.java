/*
 * Runs the onboarding main screen. Each click handler either shows an interstitial or the native
 * fullscreen ad, or sends its destination straight away; when an ad is shown, the destination
 * reaches getUserActions only once an ad reports CLOSED. loadAds has to run first: it takes the ad
 * objects from the shared OnboardingAdsLoader and wires their status streams into actionEvents,
 * and until it runs every click navigates without an ad. loadConfig fetches the theme config,
 * stores it in preferences, republishes it through a replaying subject and downloads a paired live
 * wallpaper when its theme is not valid. Subscriptions go into a CompositeDisposable that
 * onCleared releases.
 */
package com.privolor.livewallpaper.onboarding;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.privolor.ad.AdStatus;
import com.privolor.ad.InterstitialManager2;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.ad.NativeFullscreenAd;
import com.privolor.app.ThemeFolderManager;
import com.privolor.data.AppAttrib;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaper.helper.WallpaperDownloads;
import com.privolor.livewallpaper.onboarding.data.ConfigRepository;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardItem2;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;

public class MainViewModel extends AndroidViewModel {

    /**
     * Destinations posted to getUserActions; EXIT_APP is posted directly by onExitClick, without
     * any ad or pendingAction.
     */
    public enum UserAction {
        MAIN,
        KEYBOARD_DETAIL,
        WALLPAPER_DETAIL,
        MORE_THEMES,
        PREMIUM_APP,
        EXIT_APP
    }

    private io.reactivex.disposables.CompositeDisposable disposables;
    private OnboardingAdsLoader adsLoader;
    private InterstitialManager2 keyboardAd;
    private InterstitialManager2 wallpaperAd;
    private InterstitialManager2 moreThemesAd;
    private InterstitialManager2 premiumAd;
    private NativeFullscreenAd fullscreenAd;
    private NativeAdLoader nativeAd;
    private ConfigRepository configRepository;
    /**
     * Feeds shouldShowAd together with userInteracted and adShown; loadAds sets it to true and
     * every click handler clears it after deciding.
     */
    private boolean firstRun = true;
    private boolean userInteracted;
    /**
     * Set when a click shows an ad and cleared when a click navigates without one, so no two
     * consecutive click handlers both show an ad.
     */
    private boolean adShown;
    private boolean exitDialogShown;
    /**
     * Attached to every ad's status stream in loadAds; when any of them closes, it sends the
     * action saved before the ad was shown and clears the loading flag, using postValue so the
     * status may arrive on any thread.
     */
    private final Observer<AdStatus> closeListener = new Observer<AdStatus>() {

        @Override
        public void onChanged(AdStatus adStatus) {
            if (AdStatus.CLOSED.equals(adStatus)) {
                actionEvents.postValue(pendingAction);
                loadingState.postValue(false);
            }
        }
    };

    /**
     * Receives results from the NativeAdLoader; a null or empty holder is not forwarded, so
     * observers of getAdResult keep the ad they already had, and only a usable ad is posted.
     */
    private final Observer<NativeAdHolder2> nativeListener = new Observer<NativeAdHolder2>() {

        @Override
        public void onChanged(NativeAdHolder2 ad) {
            // check if native ad was not loaded
            if (ad == null || ad.isEmpty) {
                // request a new native ad
                if (nativeAd == null) {
                    adResult.addSource(getNativeAd(), this);
                }
            } else {
                adResult.postValue(ad);
            }
        }
    };
    /**
     * Destination saved before an ad is shown, so closeListener knows where to go when the ad
     * closes; MAIN until a click sets it.
     */
    private UserAction pendingAction = UserAction.MAIN;
    // listen for click events
    private MediatorLiveData<UserAction> actionEvents;

    /**
     * A behavior subject, so a subscriber that arrives after the config has loaded still receives
     * the latest value; it is serialized because onNext and onError are called from whatever
     * thread the repository chain runs on.
     */
    private Subject<ConfigResponse> configSubject;

    // NativeAdLoader LiveData
    private MediatorLiveData<NativeAdHolder2> adResult;

    /**
     * True while an ad is being shown; closeListener or updateState posts false again.
     */
    private MutableLiveData<Boolean> loadingState = new MutableLiveData<>();

    /**
     * Example: after loadAds and onUserInteraction, firstRun and userInteracted are both true, so
     * the first click shows no ad; once a click clears firstRun, an ad is allowed unless the
     * previous click showed one.
     */
    private boolean shouldShowAd() {
        return !(firstRun && userInteracted) && !adShown;
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public MainViewModel(Application application) {
        super(application);
        // Seeded so observers receive false as soon as they subscribe.
        loadingState.setValue(false);
        adsLoader = OnboardingAdsLoader.getInstance();
        actionEvents = new MediatorLiveData<>();
        adResult = new MediatorLiveData<>();
        configSubject = io.reactivex.subjects.BehaviorSubject.<ConfigResponse>create().toSerialized();
    }

    /**
     * Creates the native ad loader and starts loading it on the first call only; later calls
     * return the same loader, a LiveData whose value is the ad holder. The consent flags are read
     * once, at creation.
     */
    private NativeAdLoader getNativeAd() {
        if (nativeAd == null) {
            nativeAd = new NativeAdLoader(getApplication(),
                    getString(R.string.onb_admob_native_main),
                    "onb_admob_native_main",
                    1,
                    GDPRHelper.hasConsent(getApplication()),
                    GDPRHelper.isCcpaUser(getApplication()));
            nativeAd.loadAd();
        }
        return nativeAd;
    }

    private io.reactivex.disposables.CompositeDisposable getDisposables() {
        // A disposed CompositeDisposable disposes anything added to it at once, so a fresh one is
        // created after disposal.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        return disposables;
    }

    /**
     * Builds new ad objects through the shared loader on each call and registers the status of
     * each one with closeListener; clicks before this call find null ad fields and navigate
     * directly.
     */
    public void loadAds() {
        Application context = getApplication();
        // load ads
        adsLoader.init(context);
        keyboardAd = adsLoader.getKeyboardAd();
        wallpaperAd = adsLoader.getWallpaperAd();
        moreThemesAd = adsLoader.getMoreThemesAd();
        premiumAd = adsLoader.getPremiumAppAd();
        fullscreenAd = adsLoader.getNativeFullscreenAd();

        // MediatorLiveData observes these sources only while actionEvents has an active observer,
        // so close events are handled only while the UI observes getUserActions.
        actionEvents.addSource(keyboardAd.getStatusLiveData(), closeListener);
        actionEvents.addSource(wallpaperAd.getStatusLiveData(), closeListener);
        actionEvents.addSource(moreThemesAd.getStatusLiveData(), closeListener);
        actionEvents.addSource(premiumAd.getStatusLiveData(), closeListener);
        actionEvents.addSource(fullscreenAd.getStatus(), closeListener);

        // This local shadows the field, which getNativeAd has already set.
        NativeAdLoader nativeAd = getNativeAd();
        adResult.addSource(nativeAd, nativeListener);

        // Re-arms the first-run rule in shouldShowAd for this ad session.
        firstRun = true;
    }

    /**
     * callback when keyboard title was clicked
     */
    void onKeyboardClick() {
        showKeyboardDetail(true);
    }

    /**
     * callback when "more keyboard themes" button was clicked
     */
    void onMoreThemesClick() {
        // Saved first so that closeListener can navigate here after the ad closes.
        pendingAction = UserAction.MORE_THEMES;
        // The dedicated interstitial comes first and the native fullscreen ad is the fallback; if
        // neither is loaded, the action is posted at once.
        if (shouldShowAd() && moreThemesAd != null && moreThemesAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            moreThemesAd.showInterstitial();
        } else if (shouldShowAd() && fullscreenAd != null && fullscreenAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            fullscreenAd.show();
        } else {
            adShown = false;
            actionEvents.postValue(pendingAction);
        }
        // Cleared only after the decision, so the click itself is still judged with firstRun true.
        firstRun = false;
    }

    /**
     * callback when premium app walpaper app was clicked
     */
    void onPremiumAppClick() {
        // Never shows an ad; clearing adShown lets the next click show one.
        pendingAction = UserAction.PREMIUM_APP;
        adShown = false;
        actionEvents.postValue(pendingAction);
        firstRun = false;
    }

    /**
     * Callback when wallpaper card was clicked
     */
    public void onWallpaperClick() {
        showWallpaperDetail(true);
    }

    /**
     * Each call initializes the repository with the stored keyboard theme shortname and its
     * signature, then starts a new request; any error terminates configSubject for good.
     */
    public void loadConfig() {
        if (configRepository == null) {
            configRepository = new ConfigRepository();
        }

        Application context = getApplication();
        String shortname = OnboardingPrefs.getKeyboardThemeShortname(context);
        String signature = AppInstallUtils.getSignature(context, shortname);

        configRepository.init(context, shortname, signature);
        Disposable disposable = configRepository
                .getThemeConfig()
                .map(config -> {
                    applyConfig(config);
                    configSubject.onNext(config);
                    return config;
                })
                // if there is a paired wallpaper - download it
                .flatMapCompletable(config -> {
                    boolean hasPairedLw = config != null &&
                            config.pairedLW != null &&
                            StringUtils.isNotEmpty(config.pairedLW.shortname);
                    if (!hasPairedLw) {
                        return Completable.complete();
                    } else {
                        String lwName = config.pairedLW.shortname;
                        // A shortname of "ocean" becomes "com.privolor.livewallpaper.ocean".
                        String packageName = "com.privolor.livewallpaper." + lwName;
                        // The download starts only when ThemeFolderManager reports the theme as
                        // not valid; ignoreElements turns the download stream into a completion
                        // signal, so the chain finishes when the download does.
                        boolean themeValid = ThemeFolderManager.isThemeValid(getApplication(), packageName, lwName);
                        return themeValid
                                ? Completable.complete()
                                : WallpaperDownloads.downloadPackage(getApplication(), packageName)
                                .ignoreElements();
                    }
                })
                .subscribe(() -> {
                        },
                        error -> {
                            // forward the error to config subscribers
                            if (!configSubject.hasThrowable()) {
                                // A subject that has already failed cannot take a second error, so
                                // only the first failure reaches subscribers; download failures
                                // land here too, even after a config has been emitted.
                                configSubject.onError(error);
                            }
                        }
                );

        // Kept in the shared composite so that onCleared stops an unfinished request or download.
        getDisposables().add(disposable);
    }

    /**
     * Stays true once set; together with firstRun it blocks the ad on the first click after
     * loadAds.
     */
    public void onUserInteraction() {
        userInteracted = true;
    }

    /**
     * Clears the loading overlay when the screen is (re)built: the overlay belongs to an ad shown
     * before, and a new one sets it again.
     */
    public void updateState() {
        loadingState.postValue(false);
    }

    /**
     * Records whether an exit reminder dialog is on screen; the dialog clears it when it closes.
     */
    public void setExitDialogShown(boolean shown) {
        exitDialogShown = shown;
    }

    /**
     * Writes the config and the paired wallpaper shortname to preferences on every call, but
     * builds reward items only when none are stored, so unlocked or rewarded flags saved earlier
     * are kept.
     */
    private void applyConfig(ConfigResponse config) {
        if (config == null) {
            return;
        }

        Application context = getApplication();
        // set app config
        OnboardingPrefs.setThemeConfig(context, config);

        // set default live wallpaper for download
        boolean hasPairedLw = config.pairedLW != null && StringUtils.isNotEmpty(config.pairedLW.shortname);
        if (hasPairedLw) {
            OnboardingPrefs.setPairedWallpaperShortname(getApplication(), config.pairedLW.shortname);
        }

        // init rewards (only if not already initiated)
        List<RewardItem2> rewards = OnboardingPrefs.getRewardItems(context);
        if (rewards == null || rewards.size() <= 0) {
            List<RewardItem2> rewardItems = new ArrayList<>();
            // One locked, unrewarded reward item for each more_lw entry, in config order.
            for (AppAttrib item : config.more_lw) {
                RewardItem2.Builder builder = RewardItem2.builder();
                builder.setAppAttrib(item);
                builder.setUnlocked(false);
                builder.setRewarded(false);
                rewardItems.add(builder.build());
            }
            OnboardingPrefs.setRewardItems(context, rewardItems);
        }
    }

    /**
     * Call back when exit button was clicked
     */
    public void onExitClick() {
        actionEvents.postValue(UserAction.EXIT_APP);
    }

    // provides a config response when it arrives from backend
    public Observable<ConfigResponse> getConfigSubject() {
        return configSubject;
    }

    /**
     * Provides the native ad
     */
    public LiveData<NativeAdHolder2> getAdResult() {
        return adResult;
    }

    /**
     * Provides the user actions
     */
    public LiveData<UserAction> getUserActions() {
        return actionEvents;
    }

    /**
     * Callback when keyboard card was clicked
     */
    public void showKeyboardDetail(boolean withInterstitial) {
        // The click is recorded before the ad decision, whether or not an ad is then shown.
        OnboardingPrefs.setSetKeyboardClicked(getApplication());
        pendingAction = UserAction.KEYBOARD_DETAIL;
        // With withInterstitial false, both ad branches are skipped and the detail is posted at
        // once, which also clears adShown.
        if (withInterstitial && shouldShowAd() && keyboardAd != null && keyboardAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            keyboardAd.showInterstitial();
        } else if (withInterstitial && shouldShowAd() && fullscreenAd != null && fullscreenAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            fullscreenAd.show();
        } else {
            adShown = false;
            actionEvents.postValue(pendingAction);
        }
        firstRun = false;
    }

    /**
     * Same flow as showKeyboardDetail, using the wallpaper interstitial and the wallpaper-clicked
     * preference.
     */
    public void showWallpaperDetail(boolean withInterstitial) {
        OnboardingPrefs.setSetWallpaperClicked(getApplication());
        pendingAction = UserAction.WALLPAPER_DETAIL;

        if (withInterstitial && shouldShowAd() && wallpaperAd != null && wallpaperAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            wallpaperAd.showInterstitial();
        } else if (withInterstitial && shouldShowAd() && fullscreenAd != null && fullscreenAd.isLoaded()) {
            adShown = true;
            loadingState.postValue(true);
            fullscreenAd.show();
        } else {
            adShown = false;
            actionEvents.postValue(pendingAction);
        }
        firstRun = false;
    }


    private String getString(int resId) {
        return getApplication().getString(resId);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Null when loadConfig never ran, because getDisposables creates it lazily.
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
