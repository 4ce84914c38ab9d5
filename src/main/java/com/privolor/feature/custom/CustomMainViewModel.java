/*
 * Backs the custom wallpaper creator menu. It is shared through the activity: the parallax and
 * slideshow creators cost a one-time 30 gems, recorded in preferences, while the video creator
 * unlocks free on its first request. Every prompt and result reaches the UI through
 * actionLiveData, which init() must create before any call that posts. unlockTypeLiveData carries
 * the unlock being offered through to onUnlockConfirmed. The process hooks store pendingAction and
 * either show a loaded interstitial, whose CLOSED status is relayed as that action, or post it at
 * once. The load-and-open methods fetch the native ad loader on first use and wait two seconds
 * before opening a screen.
 */
package com.privolor.feature.custom;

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
import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.EventLogger;
import com.privolor.iap.GemManager;
import com.privolor.navigation.Screen;
import com.privolor.utils.BusUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CustomMainViewModel extends AndroidViewModel {

    private InterstitialManager2 adManager;
    /**
     * Single outgoing event stream. It is a MediatorLiveData so the interstitial status can feed
     * it as a source while methods also post to it directly.
     */
    private MediatorLiveData<UserAction> actionLiveData;
    /**
     * Which creator the pending unlock prompt is for: 1 for slideshow, 2 for parallax. It is
     * written with postValue, so the value lands on the main thread on a later pass.
     */
    private MutableLiveData<Integer> unlockTypeLiveData;

    /**
     * Action to emit once an interstitial closes; it stays IDLE until a process hook sets it.
     */
    private UserAction pendingAction = UserAction.IDLE;
    /**
     * Null until the matching getter runs; the load-and-open methods read that null to decide
     * whether to wait for ads.
     */
    private NativeAdLoader videoAds;
    private NativeAdLoader slideshowAds;
    private NativeAdLoader parallaxAds;

    public CustomMainViewModel(Application application) {
        super(application);
    }

    /**
     * Parallax background unlocking
     */

    private void unlockParallax() {
        // The balance is checked before anything changes, so a short balance only posts
        // RESULT_NOT_ENOUGH_GEMS. On success the order is spend, persist, notify, then
        // requestParallax, which now finds the flag set and opens the screen. With 45 gems the
        // balance drops to 15.
        if (!hasEnoughGems(30)) {
            actionLiveData.postValue(UserAction.RESULT_NOT_ENOUGH_GEMS);
            return;
        }
        spendGems(30, GemManager.SpentCreditsContentType.UNLOCK_PARALLAX);
        AppPreferences.setCreateParallaxUnlocked(getApplication(), true);
        actionLiveData.postValue(UserAction.RESULT_CREATOR_UNLOCKED);
        requestParallax();
    }

    /**
     * Slideshow unlocking
     */

    private void unlockSlideshow() {
        // Same flow as the parallax unlock, with its own preference flag and spend type.
        if (!hasEnoughGems(30)) {
            actionLiveData.postValue(UserAction.RESULT_NOT_ENOUGH_GEMS);
            return;
        }
        spendGems(30, GemManager.SpentCreditsContentType.UNLOCK_SLIDESHOW);
        AppPreferences.setCreateSlideshowUnlocked(getApplication(), true);
        actionLiveData.postValue(UserAction.RESULT_CREATOR_UNLOCKED);
        requestSlideshow();
    }

    /**
     * Ads & preload
     */


    private NativeAdLoader getVideoAds() {
        // All three loaders hold the same instance. The field being non-null only marks that this
        // view model has used it before.
        if (videoAds == null)
            videoAds = NativeAdLoader.instance;
        return videoAds;
    }

    private NativeAdLoader getSlideshowAds() {
        if (slideshowAds == null)
            slideshowAds = NativeAdLoader.instance;
        return slideshowAds;
    }

    private NativeAdLoader getParallaxAds() {
        if (parallaxAds == null)
            parallaxAds = NativeAdLoader.instance;
        return parallaxAds;
    }

    /**
     * Read-only view of the event stream; null until init() has run.
     */
    LiveData<UserAction> getActionLiveData() {
        return actionLiveData;
    }

    /**
     * Fetching the stream also caches the loader in videoAds, which turns off the first-use wait
     * in loadParallaxAndOpen.
     */
    Observable<NativeAdHolder2> getVideoAdObservable() {
        return getVideoAds().getAdStream();
    }

    Observable<NativeAdHolder2> getSlideshowAdObservable() {
        return getSlideshowAds().getAdStream();
    }

    /**
     * Caches the loader in parallaxAds, so after this call loadVideoAndOpen opens without waiting.
     */
    Observable<NativeAdHolder2> getParallaxAdObservable() {
        return getParallaxAds().getAdStream();
    }

    /**
     * Meant to run once before the other methods. A second call replaces both LiveData objects,
     * and observers of the old ones receive nothing further.
     */
    public void init() {
        adManager = InterstitialManager2.instance;

        // return values for the Activity/fragment to be aware of events
        actionLiveData = new MediatorLiveData<>();

        // Links the interstitial status to the event stream through adStatusObserver; a mediator
        // only listens to its sources while it has an active observer.
        actionLiveData.addSource(adManager.getStatusLiveData(), adStatusObserver);

        unlockTypeLiveData = new MutableLiveData<>();

    }

    /**
     * Built by a field initializer, so it exists from construction, before init() hands it to
     * addSource.
     */
    private final Observer<AdStatus> adStatusObserver = new Observer<AdStatus>() {
        @Override
        public void onChanged(AdStatus adStatus) {
            // Statuses other than CLOSED are ignored. The value sent is whatever pendingAction
            // holds at close time, so it is IDLE if resetAction ran while the ad was showing.
            if (AdStatus.CLOSED.equals(adStatus)) actionLiveData.postValue(pendingAction);
        }
    };

    /**
     * Parallax
     */

    void requestParallax() {
        // If already unlocked, the parallax screen opens directly. Otherwise type 2 is stored for
        // onUnlockConfirmed and the UI is asked to confirm.
        if (AppPreferences.isCreateParallaxUnlocked(getApplication())) {
            openParallaxAdd();
        } else {
            unlockTypeLiveData.postValue(2);
            actionLiveData.postValue(UserAction.ASK_PARALLAX_UNLOCK);
        }
    }

    /**
     * Slideshow
     */

    void requestSlideshow() {
        // Same as parallax, with unlock type 1.
        if (AppPreferences.isCreateSlideshowUnlocked(getApplication())) {
            openSlideshowAdd();
        } else {
            unlockTypeLiveData.postValue(1);
            actionLiveData.postValue(UserAction.ASK_SLIDESHOW_UNLOCK);
        }
    }

    /**
     * Video
     */

    void requestVideo() {
        // Video has no gem cost: the first request sets the flag and posts RESULT_CREATOR_UNLOCKED
        // once, and every request opens the screen.
        if (!AppPreferences.isCreateVideoUnlocked(getApplication())) {
            AppPreferences.setCreateVideoUnlocked(getApplication(), true);
            actionLiveData.postValue(UserAction.RESULT_CREATOR_UNLOCKED);
        }
        openVideoAdd();
    }

    /**
     * Handling choice click
     */

    void onUnlockConfirmed() {

        // Null means no prompt has been recorded yet, and any value other than 1 or 2 is ignored,
        // so a stray confirm does nothing.
        Integer unlockType = unlockTypeLiveData.getValue();

        if (unlockType == null) return;

        if (1 == unlockType) {
            unlockSlideshow();
        } else if (2 == unlockType) {
            unlockParallax();
        }
    }

    /**
     * Reset to IDLE
     */

    void resetAction() {
        // Clears the action so an interstitial that closes later relays IDLE rather than an old
        // request.
        pendingAction = UserAction.IDLE;
        actionLiveData.postValue(pendingAction);
    }

    /**
     * HOOKS TO SHOW AD BEFORE ACTION
     */


    void processParallax() {
        // pendingAction is stored before the ad is shown because adStatusObserver posts it when
        // the ad closes; with no loaded ad the action is posted straight away. The slideshow and
        // video hooks follow the same pattern.
        pendingAction = UserAction.PROCESS_PARALLAX;
        if (adManager.isLoaded()) {
            adManager.showInterstitial();
        } else {
            actionLiveData.postValue(pendingAction);
        }
    }

    void processSlideshow() {
        pendingAction = UserAction.PROCESS_SLIDESHOW;
        if (adManager.isLoaded()) {
            adManager.showInterstitial();
        } else {
            actionLiveData.postValue(pendingAction);
        }
    }

    void processVideo() {
        pendingAction = UserAction.PROCESS_VIDEO;
        if (adManager.isLoaded()) {
            adManager.showInterstitial();
        } else {
            actionLiveData.postValue(pendingAction);
        }
    }

    /**
     * OPEN SCREENS
     */

    public void openImagePicker() {
        // Each open method logs the chosen option and posts its Screen on the shared bus.
        EventLogger.logCtOptionClick("image");
        BusUtils.getBus().post(Screen.CustomImageAdd);
    }

    public void openParallaxAdd() {
        EventLogger.logCtOptionClick("parallax");
        BusUtils.getBus().post(Screen.CustomParallaxAddBackground);
    }

    void loadParallaxAndOpen() {
        // The wait depends on videoAds, not parallaxAds. The first call, made before the video
        // stream was ever requested, waits two seconds; later calls open at once.
        boolean delay = videoAds == null;
        if (delay) getVideoAds();
        runWithAdDelay(delay, this::openParallaxAdd);
    }

    public void openSlideshowAdd() {
        EventLogger.logCtOptionClick("slideshow");
        BusUtils.getBus().post(Screen.CustomVideoSlideshowAddImages);
    }

    /**
     * Loads the ads on first use and delays opening the screen so they have time to load.
     */
    void loadSlideshowAndOpen() {
        boolean delay = slideshowAds == null;
        if (delay) getSlideshowAds();
        runWithAdDelay(delay, this::openSlideshowAdd);
    }

    public void openVideoAdd() {
        EventLogger.logCtOptionClick("video");
        BusUtils.getBus().post(Screen.CustomVideoAddFile);
    }

    void loadVideoAndOpen() {
        // Keyed on parallaxAds in the same way, so the wait is skipped once any parallax stream
        // has been requested.
        boolean delay = parallaxAds == null;
        if (delay) getParallaxAds();
        runWithAdDelay(delay, this::openVideoAdd);
    }

    private boolean hasEnoughGems(int actionGems) {
        // The comparison is inclusive, so a balance of exactly 30 pays for a 30-gem unlock and
        // leaves 0.
        return GemManager.getInstance(getApplication()).getBalance() >= actionGems;
    }

    private void spendGems(int gems, GemManager.SpentCreditsContentType contentType) {
        // The cost is added as a negative amount, so 30 becomes changeBalance(-30).
        GemManager.getInstance(getApplication()).changeBalance(-1 * gems, contentType);
    }

    /**
     * With b true, BEGIN_AD_LOADING is posted and the chain waits 2000 ms on the computation
     * scheduler. It then emits FINISH_AD_LOADING and IDLE on the main thread before running the
     * action. With b false there is no event and no wait, but the action still runs later on the
     * main thread rather than inline. Errors are swallowed by the empty handler.
     */
    private void runWithAdDelay(boolean b, Action action) {
        long delay = b ? 2000 : 0;
        Observable.just(b)
                .doOnNext(shouldLoadAds -> {
                    if (shouldLoadAds)
                        actionLiveData.postValue(UserAction.BEGIN_AD_LOADING);
                })
                .delay(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> {
                    if (result) {
                        // setValue delivers each value synchronously, so observers see
                        // FINISH_AD_LOADING before IDLE; two postValue calls in a row could
                        // collapse into the last one.
                        actionLiveData.setValue(UserAction.FINISH_AD_LOADING);
                        actionLiveData.setValue(UserAction.IDLE);
                    }
                })
                .doOnTerminate(action)
                .subscribe(aBoolean -> {
                }, e -> {
                });
    }

    /**
     * Events sent to the UI: ASK prompts an unlock, RESULT reports its outcome, PROCESS continues
     * after an ad, BEGIN and FINISH bracket the ad wait, and IDLE is the neutral state.
     */
    public enum UserAction {
        IDLE,
        ASK_SLIDESHOW_UNLOCK,
        ASK_PARALLAX_UNLOCK,
        RESULT_CREATOR_UNLOCKED,
        RESULT_NOT_ENOUGH_GEMS,
        PROCESS_SLIDESHOW,
        PROCESS_VIDEO,
        PROCESS_PARALLAX,
        BEGIN_AD_LOADING,
        FINISH_AD_LOADING
    }
}
