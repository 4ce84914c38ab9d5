package com.privolor.livewallpaper.onboarding.customization;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.t;
import androidx.lifecycle.w;

import com.privolor.ad.AdStatus;
import com.privolor.ad.InterstitialManager2;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaper.onboarding.OnboardingAdsLoader;
import com.privolor.livewallpaperpro.R;

import io.reactivex.n;

/***
 * Holds the native ad data and the interstitial status for the customization screen.
 ***/
public class CustomizationAdViewModel extends androidx.lifecycle.a {

    private t<NativeAdHolder2> adData;
    private InterstitialManager2 interstitialManager;
    private t<Boolean> interstitialClosed;
    private NativeAdLoader adLoader;

    public CustomizationAdViewModel(Application application) {
        super(application);
        c();

        // The loader is created and starts loading when the view model is built, so the ad can
        // load while the video prepares.
        NativeAdLoader loader = createLoader();
        adData = new t<>();
        adData.a(loader, adObserver);

        interstitialManager = OnboardingAdsLoader.getInstance().getKeyboardAd();
        interstitialClosed = new t<>();
        interstitialClosed.a(interstitialManager.getStatusLiveData(), new w<AdStatus>() {
            @Override
            public void a(AdStatus status) {
                String msg = "customizationInterstitial status changed " + status;

                // Other statuses leave interstitialClosed unchanged. CLOSED posts false.
                if (AdStatus.CLOSED.equals(status)) {
                    interstitialClosed.a(Boolean.valueOf(false));
                }
            }
        });
    }

    private NativeAdLoader createLoader() {

        // The loader is cached, so loadAd runs at most once per view model.
        if (adLoader == null) {
            adLoader = new NativeAdLoader(
                    c(),
                    getStringResource(R.string.onb_admob_native_apply_keyboard),
                    "onb_admob_native_apply_keyboard",
                    0,
                    GDPRHelper.hasConsent(c()),
                    GDPRHelper.isCcpaUser(c())
            );
            adLoader.loadAd();
        }
        return adLoader;
    }

    private String getStringResource(int id) {
        return c().getString(id);
    }

    /**
     * Exposed read-only, so observers cannot post values into it.
     */
    LiveData<NativeAdHolder2> getAdData() {
        return adData;
    }

    private final w<NativeAdHolder2> adObserver = new w<NativeAdHolder2>() {
        @Override
        public void a(NativeAdHolder2 adHolder) {
            // Null or empty holders are not forwarded, so adData only carries real ads.
            if (adHolder == null || adHolder.isEmpty) {
                if (adLoader == null) {
                    adData.a(createLoader(), adObserver);
                }
            } else {
                adData.a(adHolder);
            }
        }
    };

    n<NativeAdHolder2> getAdStream() {
        // Without a loader, n.i() is returned instead of a loader stream.
        if (adLoader == null) {
            return n.i();
        }
        return adLoader.getAdStream();
    }
}
