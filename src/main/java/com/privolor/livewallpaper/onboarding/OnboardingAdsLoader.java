/*
 * A process-wide holder for the onboarding ad objects. init builds one interstitial manager per
 * placement plus a native fullscreen ad, all using the consent flags read at that moment, and the
 * getters hand them out. Only the startup interstitial and the native fullscreen ad start loading
 * inside init. Until init has run with a non-null context, each getter returns a shared fallback
 * object in place of null.
 */
package com.privolor.livewallpaper.onboarding;

import android.content.Context;

import com.privolor.ad.InterstitialManager2;
import com.privolor.ad.NativeFullscreenAd;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

import java.lang.ref.WeakReference;

public class OnboardingAdsLoader {

    /**
     * Holds the application context weakly; loadString reads it without a check, so it may only be
     * called after init has set it.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created when the class loads and never reassigned here, so getInstance returns the same
     * object on every call.
     */
    private static OnboardingAdsLoader instance = new OnboardingAdsLoader();
    private InterstitialManager2 keyboardAd;
    private InterstitialManager2 wallpaperAd;
    private InterstitialManager2 moreThemesAd;
    private InterstitialManager2 premiumAppAd;
    private InterstitialManager2 startupAd;
    private NativeFullscreenAd nativeFullscreenAd;

    public static OnboardingAdsLoader getInstance() {
        if (instance == null) {
            instance = new OnboardingAdsLoader();
        }
        return instance;
    }

    private OnboardingAdsLoader() {
        super();
    }

    /**
     * Each call replaces every ad object with a new one, so callers must fetch them again after
     * calling init.
     */
    public void init(Context context) {
        if (context == null) {
            CrashReporter.log("MainAdsLoader", "init - Context is null. Skipping.");
            return;
        }

        // Only the application context is kept, so an Activity passed in is not retained; the
        // local variable is switched to it and used for all the ads below.
        contextRef = new WeakReference<>(context.getApplicationContext());
        context = contextRef.get();
        boolean hasConsent = GDPRHelper.hasConsent(context);
        boolean isCcpaUser = GDPRHelper.isCcpaUser(context);

        keyboardAd = new InterstitialManager2(context,
                loadString(R.string.onb_admob_interstitial_apply_keyboard),
                "onb_admob_interstitial_apply_keyboard",
                hasConsent,
                isCcpaUser);

        wallpaperAd = new InterstitialManager2(context,
                loadString(R.string.onb_admob_interstitial_set_wallpaper),
                "onb_admob_interstitial_set_wallpaper",
                hasConsent,
                isCcpaUser);

        moreThemesAd = new InterstitialManager2(context,
                loadString(R.string.onb_admob_interstitial_more_themes),
                "onb_admob_interstitial_more_themes",
                hasConsent,
                isCcpaUser);

        premiumAppAd = new InterstitialManager2(context,
                loadString(R.string.onb_admob_interstitial_premium_app),
                "onb_admob_interstitial_premium_app",
                hasConsent,
                isCcpaUser);

        startupAd = new InterstitialManager2(context,
                loadString(R.string.onb_admob_interstitial_startup),
                "onb_admob_interstitial_startup",
                hasConsent,
                isCcpaUser);

        // The other interstitials are only constructed here; loading them is left to their
        // holders.
        startupAd.loadAd();

        String key = loadString(R.string.onb_admob_native_fullscreen_fill);
        nativeFullscreenAd = new NativeFullscreenAd(context,
                key,
                "admob_native_fs_startup",
                key,
                false);
        nativeFullscreenAd.load();
    }


    public InterstitialManager2 getMoreThemesAd() {
        // Falls back to InterstitialManager2.instance when init has not built this ad, so
        // MainViewModel can register status listeners without a null check.
        return moreThemesAd == null ? InterstitialManager2.instance : moreThemesAd;
    }

    public NativeFullscreenAd getNativeFullscreenAd() {
        return nativeFullscreenAd == null ? NativeFullscreenAd.EMPTY : nativeFullscreenAd;
    }

    public InterstitialManager2 getPremiumAppAd() {
        return premiumAppAd == null ? InterstitialManager2.instance : premiumAppAd;
    }

    public InterstitialManager2 getStartupAd() {
        return startupAd == null ? InterstitialManager2.instance : startupAd;
    }

    public InterstitialManager2 getWallpaperAd() {
        return wallpaperAd == null ? InterstitialManager2.instance : wallpaperAd;
    }

    public InterstitialManager2 getKeyboardAd() {
        return keyboardAd == null ? InterstitialManager2.instance : keyboardAd;
    }

    private String loadString(int resId) {
        return contextRef.get().getString(resId);
    }

}
