/*
 * Activity-scoped holder for the reward dialogs' ads. It keeps two native ad loaders, one for the
 * chests and one for the wheel, each created and started on first observation, plus a spin-wheel
 * interstitial created and loaded in the constructor. Each loader takes its unit id from string
 * resources, a placement name, a count from WizardOnboardingConfig, and GDPR and CCPA flags read
 * at creation.
 */
package com.privolor.daily;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.ad.InterstitialManager2;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.feature.config.WizardOnboardingConfig;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;

public class RewardViewModel extends AndroidViewModel {

    private NativeAdLoader chestAdLoader;
    private NativeAdLoader wheelAdLoader;
    private InterstitialManager2 interstitialAd;

    public RewardViewModel(@NonNull Application application) {
        super(application);
        // Created up front because showInterstitial reads the field directly.
        getInterstitialAd();
    }

    private String getResourceString(int id) {
        return getApplication().getString(id);
    }

    private NativeAdLoader getChestAdLoader() {
        if (chestAdLoader == null) {
            Application application = getApplication();
            // Loading starts as soon as the loader is built, so the first observeChestAd call
            // triggers the request.
            chestAdLoader = new NativeAdLoader(application,
                getResourceString(R.string.admob_native_daily_reward_dialog),
                "admob_native_daily_reward_dialog",
                WizardOnboardingConfig.fetch().count,
                GDPRHelper.hasConsent(application),
                GDPRHelper.isCcpaUser(application)
            );
            chestAdLoader.loadAd();
        }
        return chestAdLoader;
    }

    private NativeAdLoader getWheelAdLoader() {
        if (wheelAdLoader == null) {
            Application application = getApplication();
            wheelAdLoader = new NativeAdLoader(application,
                getResourceString(R.string.admob_native_wheel_of_fortune_dialog),
                "admob_native_wheel_of_fortune_dialog",
                WizardOnboardingConfig.fetch().count,
                GDPRHelper.hasConsent(application),
                GDPRHelper.isCcpaUser(application)
            );
            wheelAdLoader.loadAd();
        }
        return wheelAdLoader;
    }

    private InterstitialManager2 getInterstitialAd() {
        if (interstitialAd == null) {
            Application application = getApplication();
            interstitialAd = new InterstitialManager2(application,
                getResourceString(R.string.admob_interstitial_spin_wheel_dialog),
                "admob_interstitial_spin_wheel_dialog",
                GDPRHelper.hasConsent(getApplication()),
                GDPRHelper.isCcpaUser(getApplication())
            );
            interstitialAd.loadAd();
        }
        return interstitialAd;
    }

    /**
     * Repeated calls reuse the same loader and return its stream.
     */
    public Observable<NativeAdHolder2> observeChestAd() {
        return getChestAdLoader().getAdStream();
    }

    public Observable<NativeAdHolder2> observeWheelAd() {
        return getWheelAdLoader().getAdStream();
    }

    /**
     * Does nothing unless the interstitial has finished loading.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.showInterstitial();
        }
    }
}
