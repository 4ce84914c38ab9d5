/*
 * Backs the caller theme screens: it loads the theme list from the server, holds two native ad
 * loaders and publishes UI events through a BehaviorSubject. The downloading-dialog ad starts
 * loading at construction, while the caller-detail ad loader is created on first request. Theme
 * clicks, finished downloads and selections each push a ComponentStore onto the subject, so any
 * subscriber, even a late one, first receives the most recent event.
 */
package com.privolor.caller;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.CallScreenClick;
import com.privolor.feature.state.components.CallScreenDownloadComplete;
import com.privolor.feature.state.components.CallScreenSelected;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.network.RetrofitFactory;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.ArrayList;

public class CallerViewModel extends AndroidViewModel {

    private NativeAdLoader downloadingAd;
    private NativeAdLoader callerDetailAd;
    /**
     * Starts empty, so nothing is replayed to a subscriber before the first event is pushed.
     */
    private io.reactivex.subjects.BehaviorSubject<ComponentStore> stateSubject;
    private io.reactivex.disposables.CompositeDisposable disposables;

    public CallerViewModel(Application application) {
        super(application);
        downloadingAd = new NativeAdLoader(application,
                getString(R.string.admob_native_dialog_downloading),
                "admob_native_dialog_downloading",
                0, GDPRHelper.hasConsent(application), GDPRHelper.isCcpaUser(getApplication()));
        downloadingAd.loadAd();
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    private NativeAdLoader getCallerDetailAd() {
        // Creates the loader and starts its load only once; later calls reuse it, so every
        // getAdState caller shares one ad stream.
        if (callerDetailAd == null) {
            callerDetailAd = new NativeAdLoader(getApplication(),
                    getString(R.string.admob_native_caller_detail),
                    "admob_native_caller_detail",
                    0, GDPRHelper.hasConsent(getApplication()), GDPRHelper.isCcpaUser(getApplication()));
            callerDetailAd.loadAd();
        }
        return callerDetailAd;
    }

    void emitThemeClick(CallerTheme theme) {
        stateSubject.onNext(ComponentStore.of(new CallScreenClick[]{
                CallScreenClick.of(theme.shortname, theme.preview_video)}));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposables != null) {
            disposables.dispose();
        }
    }

    Observable<NativeAdHolder2> getAdState() {
        return getCallerDetailAd().getAdStream();
    }

    LiveData<NativeAdHolder2> getAdLiveData() {
        return downloadingAd;
    }

    public Observable<ComponentStore> getStateStream() {
        return stateSubject;
    }

    Observable<ArrayList<CallerTheme>> loadThemes() {
        // Builds the API service on each call and subscribes on the io scheduler; the thread that
        // results are observed on is left to the subscriber.
        return RetrofitFactory
                .createService(getApplication(), RetrofitFactory.ShareApi.class,
                        ServerUrls.getLiveWallpaperRoot())
                .fetchCallerThemes()
                .subscribeOn(Schedulers.io());
    }

    void onDownloadComplete() {
        stateSubject.onNext(ComponentStore.of(new CallScreenDownloadComplete[]{new CallScreenDownloadComplete()}));
    }

    void selectTheme(String themeShortName) {
        // The theme is saved, the caller enabled (which starts the phone listener) and the ring
        // animation toggled before CallScreenSelected is emitted, so subscribers react only once
        // the settings are in place.
        CallerSettings.saveSelectedCallerTheme(getApplication(), themeShortName);
        CallerSettings.setCallerEnabled(getApplication(), true);
        PhoneCallService.toggleRingAnimation(getApplication());
        stateSubject.onNext(ComponentStore.of(new CallScreenSelected[]{new CallScreenSelected()}));
    }

    private String getString(int resId) {
        return getApplication().getString(resId);
    }
}
