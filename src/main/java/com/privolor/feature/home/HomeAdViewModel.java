/*
 * Lazily creates one NativeAdLoader for each of two ad slots, the apply-keyboard slot and the home
 * slot, and hands out that loader's ad stream. Each loader is built the first time its stream is
 * requested. It gets a unit id from string resources, a fixed name, and the GDPR consent and CCPA
 * flags read at that moment. Loading starts at once. Later requests reuse the cached loader, so
 * the flags are never read again for it and loadAd runs once per ViewModel.
 */
package com.privolor.feature.home;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;

public class HomeAdViewModel extends AndroidViewModel {
    private NativeAdLoader applyKeyboardAdLoader;
    private NativeAdLoader homeAdLoader;

    public HomeAdViewModel(Application application) {
        super(application);
    }

    private String resolveString(int resId) {
        return getApplication().getString(resId);
    }

    private NativeAdLoader getApplyKeyboardAdLoader() {
        if (applyKeyboardAdLoader == null) {
            // The consent and CCPA values are passed only here, so a loader that already exists
            // keeps the values it was built with.
            applyKeyboardAdLoader =
                    new NativeAdLoader(
                            getApplication(),
                            resolveString(R.string.admob_native_home_apply_kb),
                            "admob_native_home_apply_kb",
                            0,
                            GDPRHelper.hasConsent(getApplication()),
                            GDPRHelper.isCcpaUser(getApplication()));
            applyKeyboardAdLoader.loadAd();
        }
        return applyKeyboardAdLoader;
    }

    private NativeAdLoader getHomeAdLoader() {
        if (homeAdLoader == null) {
            homeAdLoader =
                    new NativeAdLoader(
                            getApplication(),
                            resolveString(R.string.admob_native_home),
                            "admob_native_home",
                            1,
                            GDPRHelper.hasConsent(getApplication()),
                            GDPRHelper.isCcpaUser(getApplication()));
            homeAdLoader.loadAd();
        }
        return homeAdLoader;
    }

    /**
     * Both stream getters create and start their loader on first call. Subscribers to the same
     * slot share one loader.
     */
    Observable<NativeAdHolder2> getApplyKeyboardAds() {
        return getApplyKeyboardAdLoader().getAdStream();
    }

    public Observable<NativeAdHolder2> getHomeAds() {
        return getHomeAdLoader().getAdStream();
    }
}
