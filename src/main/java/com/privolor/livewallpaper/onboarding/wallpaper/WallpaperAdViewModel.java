/*
 * Keeps one native ad loader at a time for the set-wallpaper screen and exposes its results two
 * ways: as LiveData through a mediator, and as the loader's Rx stream. loadNativeAd does nothing
 * while a load is running; otherwise it detaches the old loader from the mediator and starts a new
 * one.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;

public class WallpaperAdViewModel extends AndroidViewModel {

  private NativeAdLoader adLoader;

  private final Observer<NativeAdHolder2> adObserver = new Observer<NativeAdHolder2>() {
    @Override public void onChanged(NativeAdHolder2 nativeAdData) {
      // Null values are dropped, so observers of adLiveData only ever see a real holder.
      if (nativeAdData == null) return;
      //Propagate the ad.
      adLiveData.postValue(nativeAdData);
    }
  };

  private MediatorLiveData<NativeAdHolder2> adLiveData = new MediatorLiveData<>();

  public WallpaperAdViewModel(Application application) {
    super(application);
  }

  LiveData<NativeAdHolder2> getAdLiveData() {
    return adLiveData;
  }

  Observable<NativeAdHolder2> getAdStream() {
    // Before any load this is an empty stream, so a combineLatest built on it completes without
    // emitting.
    if (adLoader == null) return Observable.empty();
    return adLoader.getAdStream();
  }

  void loadNativeAd() {
    if (adLoader != null && adLoader.isLoading()) return;
    // Detach the previous loader before starting a new one.
    if (adLoader != null) {
      // Without removeSource, values from the old loader would keep reaching adLiveData alongside
      // the new one.
      adLiveData.removeSource(adLoader);
    }
    String adUnitId = getResourceString(R.string.onb_admob_native_set_wallpaper);
    startAdLoad(adUnitId, "onb_admob_native_set_wallpaper", 0);
  }

  private void startAdLoad(String adUnitId, String tag, int delayInSeconds) {
    adLoader = new NativeAdLoader(getApplication(), adUnitId, tag, delayInSeconds,
        GDPRHelper.hasConsent(getApplication()), GDPRHelper.isCcpaUser(getApplication()));
    adLoader.loadAd();
    // The loader is itself a LiveData source; the mediator forwards its values only while
    // adLiveData has an active observer.
    adLiveData.addSource(adLoader, adObserver);
  }

  private String getResourceString(int resourceId) {
    return getApplication().getString(resourceId);
  }
}
