/*
 * A view model that builds a NativeAdLoader for the after-call ad unit and starts loading at once.
 * The loader doubles as the LiveData the screen observes.
 */
package com.privolor.caller;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

/**
 * Loads the native ad of the after-call screen as soon as the screen opens.
 */
public class AfterCallViewModel extends AndroidViewModel {

    private final NativeAdLoader adLoader;

    public AfterCallViewModel(Application application) {
        super(application);
        // The GDPR consent and CCPA flags are read once here, so a change made while this view
        // model lives is not seen by the loader.
        adLoader = new NativeAdLoader(application,
                application.getString(R.string.admob_native_after_call),
                "admob_native_after_call",
                0, GDPRHelper.hasConsent(application), GDPRHelper.isCcpaUser(application));
        // Loading starts in the constructor, so it runs once for each view model instance, not
        // once per screen redraw.
        adLoader.loadAd();
    }

    /** The loaded ad; NativeAdHolder2.EMPTY when loading failed. */
    public LiveData<NativeAdHolder2> getAdResult() {
        // The loader itself is the LiveData, so observers get whatever it posts.
        return adLoader;
    }
}
