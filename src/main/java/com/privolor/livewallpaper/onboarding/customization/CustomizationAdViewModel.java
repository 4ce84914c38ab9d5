/*
 * Loads one native ad for the apply-keyboard screen and exposes it both as LiveData and as an Rx
 * stream, and watches the onboarding keyboard interstitial for its closed status. The constructor
 * builds the ad loader, which starts loading at once, and wires it into the mediator; getAdStream
 * reads from that same loader.
 */
package com.privolor.livewallpaper.onboarding.customization;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.privolor.ad.AdStatus;
import com.privolor.ad.InterstitialManager2;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaper.onboarding.OnboardingAdsLoader;
import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;

/***
 * Holds the native ad data and the interstitial status for the customization screen.
 ***/
public class CustomizationAdViewModel extends androidx.lifecycle.AndroidViewModel {

    private MediatorLiveData<NativeAdHolder2> adData;
    private InterstitialManager2 interstitialManager;
    private MediatorLiveData<Boolean> interstitialClosed;
    private NativeAdLoader adLoader;

    public CustomizationAdViewModel(Application application) {
        super(application);
        getApplication();

        NativeAdLoader loader = createLoader();
        adData = new MediatorLiveData<>();
        // adObserver is a field initializer, so it is already set when the constructor body runs;
        // only non-empty ads are forwarded to adData.
        adData.addSource(loader, adObserver);

        interstitialManager = OnboardingAdsLoader.getInstance().getKeyboardAd();
        interstitialClosed = new MediatorLiveData<>();
        interstitialClosed.addSource(interstitialManager.getStatusLiveData(), new Observer<AdStatus>() {
            @Override
            public void onChanged(AdStatus status) {
                // Only the CLOSED status is acted on, posting false; every other status leaves
                // interstitialClosed unchanged.
                if (AdStatus.CLOSED.equals(status)) {
                    interstitialClosed.postValue(false);
                }
            }
        });
    }

    private NativeAdLoader createLoader() {

        // The loader is created at most once per view model; loading starts right away, with the
        // consent and CCPA flags read at creation time.
        if (adLoader == null) {
            adLoader = new NativeAdLoader(
                    getApplication(),
                    getStringResource(R.string.onb_admob_native_apply_keyboard),
                    "onb_admob_native_apply_keyboard",
                    0,
                    GDPRHelper.hasConsent(getApplication()),
                    GDPRHelper.isCcpaUser(getApplication())
            );
            adLoader.loadAd();
        }
        return adLoader;
    }

    private String getStringResource(int id) {
        return getApplication().getString(id);
    }

    LiveData<NativeAdHolder2> getAdData() {
        return adData;
    }

    private final Observer<NativeAdHolder2> adObserver = new Observer<NativeAdHolder2>() {
        @Override
        public void onChanged(NativeAdHolder2 adHolder) {
            // Null or empty results are not posted, so observers of getAdData only receive real
            // ads; a new loader is attached only when none exists yet.
            if (adHolder == null || adHolder.isEmpty) {
                if (adLoader == null) {
                    adData.addSource(createLoader(), adObserver);
                }
            } else {
                adData.postValue(adHolder);
            }
        }
    };

    Observable<NativeAdHolder2> getAdStream() {
        // Without a loader, Observable.empty() is returned instead of a loader stream.
        if (adLoader == null) {
            return Observable.empty();
        }
        return adLoader.getAdStream();
    }
}
