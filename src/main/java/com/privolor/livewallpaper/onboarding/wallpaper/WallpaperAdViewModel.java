package com.privolor.livewallpaper.onboarding.wallpaper;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a;
import androidx.lifecycle.t;
import androidx.lifecycle.w;

import com.privolor.ad.NativeAdData;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

import io.reactivex.n;

/**
 * Application-scoped holder of the native ad loader. adLiveData relays every non-null ad from the
 * current loader.
 */
public class WallpaperAdViewModel extends a {

  private NativeAdLoader adLoader;

  private final w<NativeAdData> adObserver = new w<NativeAdData>() {
    @Override public void a(NativeAdData nativeAdData) {
      if (nativeAdData == null) return;
      //Propagate the ad.
      adLiveData.a(nativeAdData);
    }
  };

  private t<NativeAdData> adLiveData = new t<>();

  public WallpaperAdViewModel(Application application) {
    super(application);
  }

  LiveData<NativeAdData> getAdLiveData() {
    return adLiveData;
  }

  n<NativeAdData> getAdStream() {
    if (adLoader == null) return n.i();
    return adLoader.getAdStream();
  }

  void loadNativeAd() {
    // A load in progress is kept, so calling this again never starts a second request.
    if (adLoader != null && adLoader.isLoading()) return;
    // Detach the previous loader before starting a new one.
    if (adLoader != null) {
      adLiveData.a(adLoader);
    }
    String adUnitId = getResourceString(R.string.onb_admob_native_set_wallpaper);
    startAdLoad(adUnitId, "onb_admob_native_set_wallpaper", 0);
  }

  /**
   * GDPR values are read anew for each loader created.
   */
  private void startAdLoad(String adUnitId, String tag, int delayInSeconds) {
    adLoader = new NativeAdLoader(c(), adUnitId, tag, delayInSeconds,
        GDPRHelper.a(c()), GDPRHelper.c(c()));
    adLoader.loadAd();
    adLiveData.a(adLoader, adObserver);
  }

  private String getResourceString(int resourceId) {
    return c().getString(resourceId);
  }
}
