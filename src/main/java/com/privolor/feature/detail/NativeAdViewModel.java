/*
 * Owns one native-ad queue for the detail screen. The queue is built from the application context
 * with the detail ad unit, personalization based on consent and a CCPA restriction flag, and it
 * starts loading as soon as it is built. The view asks this view model for ads, and the queue is
 * disposed when the view model is cleared.
 */
package com.privolor.feature.detail;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdQueue;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

public class NativeAdViewModel extends AndroidViewModel {

  private final NativeAdQueue nativeAdLoader;

  public NativeAdViewModel(@NonNull Application application) {
    super(application);
    NativeAdQueue.Builder nativeAdBuilder = NativeAdQueue.builder(application);
    nativeAdBuilder.setAdUnitId(getString(R.string.admob_native_detail));
    nativeAdBuilder.setTag("admob_native_detail");
    nativeAdBuilder.setChoicesPlacement(0);
    // Both flags are read once, at construction, so a later change in consent or CCPA status takes
    // effect only in a new view model.
    nativeAdBuilder.setPersonalized(GDPRHelper.hasConsent(application));
    nativeAdBuilder.setRestricted(GDPRHelper.isCcpaUser(application));
    nativeAdLoader = nativeAdBuilder.build();
    nativeAdLoader.loadIfNeeded();
  }

  public io.reactivex.Observable<NativeAdHolder2> loadAd(boolean replaceNativeAd) {
    // replaceNativeAd is passed straight to the queue; how it changes the emitted ads is decided
    // there.
    return nativeAdLoader.getAd(replaceNativeAd);
  }

  @Override protected void onCleared() {
    super.onCleared();
    if (nativeAdLoader != null) {
      nativeAdLoader.dispose();
    }
  }

  private String getString(@StringRes int stringRes) {
    return this.getApplication().getString(stringRes);
  }
}
