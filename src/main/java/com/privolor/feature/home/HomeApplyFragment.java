/*
 * Shows a screen for applying the keyboard. A child player fragment previews the selected theme's
 * video, and the download button either launches the installed keyboard or opens a preview dialog.
 * A native ad from the activity-scoped view model is shown only after the preview has rendered its
 * first frame or its preview image. Ad subscriptions are held in a composite disposable that is
 * disposed on pause and rebuilt on resume. Loading is skipped once the ad container already holds
 * a view.
 */
package com.privolor.feature.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.ui.fragment.KeyboardPreviewDialogFragment;
import com.privolor.utils.StringUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

public class HomeApplyFragment extends BaseFragment {

  private TextView downloadButton;
  private ViewGroup adContainer;
  /**
   * Set in onViewCreated, which runs before onResume, so loadAd can combine it with the ad stream.
   */
  private Observable<ExoPlayerFragment.State> stateStream;
  private AppEventsLogger analytics;
  private HomeAdViewModel viewModel;
  /**
   * Disposed in onPause; getDisposables replaces it once it is disposed.
   */
  private io.reactivex.disposables.CompositeDisposable disposables;

  /**
   * The tag lookup stops a second preview dialog from opening while one is already attached, for
   * example after a quick double tap.
   */
  private final View.OnClickListener onDownloadClick = v -> {
    Fragment existingDialog = getChildFragmentManager().findFragmentByTag("KeyboardPreviewDialog");
    if (existingDialog != null) {
      return;
    }

    Context context = getContext();
    boolean installed = KeyboardLauncher.isKeyboardInstalled(context);

    if (installed) {
      KeyboardLauncher.launchKeyboard(context, "");
    } else {
      DialogFragment fragment;
      // With a saved theme shortname the dialog plays "<shortname>.mp4"; without one it opens
      // without a preview.
      if (hasPreviewVideo()) {
        String shortname = OnboardingPrefs.getKeyboardThemeShortname(getContext());
        fragment = KeyboardPreviewDialogFragment.newInstance(shortname, shortname + ".mp4", "");
      } else {
        fragment = KeyboardPreviewDialogFragment.newInstanceNoPreview();
      }
      fragment.show(getChildFragmentManager(), "KeyboardPreviewDialog");
    }
  };

  private void loadAd() {
    if (isAdContainerFilled()) {
      return;
    }

    // combineLatest waits for both the first non-empty ad and a player state of first frame
    // rendered or preview image shown. Each later matching state re-emits the same ad, and
    // displayAd then replaces the container's content with a fresh view. Errors are ignored, so a
    // failed load leaves the container hidden.
    Disposable disposable = Observable.combineLatest(
        viewModel.getApplyKeyboardAds()
            .filter(nativeAdData -> !nativeAdData.isEmpty)
            .firstElement()
            .toObservable(),
        stateStream.filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state)
            || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state)),
        (adData, state) -> adData
    ).subscribe(this::displayAd, throwable -> {});

    // Adding it to the composite lets onPause cancel the wait for an ad.
    getDisposables().add(disposable);
  }

  private boolean hasPreviewVideo() {
    String shortname = OnboardingPrefs.getKeyboardThemeShortname(getContext());
    return StringUtils.isNotEmpty(shortname);
  }

  /**
   * Returns false before onViewCreated has set the container, so loading proceeds.
   */
  private boolean isAdContainerFilled() {
    if (adContainer == null) {
      return false;
    }

    return adContainer.getChildCount() > 0;
  }

  private void displayAd(NativeAdHolder2 adData) {
    if (adData.isEmpty) {
      return;
    }

    // Only AdMob ads are rendered; a holder without one leaves the container unchanged and hidden.
    if (adData.hasAdMobAd()) {
      displayAdmobNative(adData.adMobAd);
    }
  }

  /**
   * Replaces any existing child, makes the container visible, then starts a bounce on the
   * call-to-action view if the inflated layout has one.
   */
  private void displayAdmobNative(NativeAd nativeAd) {
    NativeAdRenderer renderer = new NativeAdRenderer(getContext());
    View nativeAdView = renderer.inflate(nativeAd, R.layout.admob_native_big);

    adContainer.removeAllViews();
    adContainer.addView(nativeAdView);
    adContainer.setVisibility(View.VISIBLE);
    configureCallToAction(nativeAd, nativeAdView);
  }

  private void configureCallToAction(NativeAd nativeAd, View nativeAdView) {
    View callToAction = nativeAdView.findViewById(R.id.call_to_action);
    if (callToAction != null) {
      BounceAnimations.playBounce(callToAction);
    }
  }

  /**
   * A disposed CompositeDisposable immediately disposes anything added to it, so a fresh one is
   * created after onPause.
   */
  private io.reactivex.disposables.CompositeDisposable getDisposables() {
    if (disposables == null || disposables.isDisposed()) {
      disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    return disposables;
  }

  /**
   * Example: shortname "abc" gives the base URL followed by "videos/abc.mp4". An empty or missing
   * shortname uses defaultwavekeyboard instead.
   */
  private String getVideoPreviewUrl() {
    String shortname = OnboardingPrefs.getKeyboardThemeShortname(getContext());
    if (StringUtils.isEmpty(shortname)) {
      shortname = "defaultwavekeyboard";
    }
    return ServerUrls.getBaseUrl(getContext()) + "videos/" + shortname + ".mp4";
  }

  private String getImagePreviewUrl() {
    return "preview_img";
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // setup ActionBar
    AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
    ActionBar supportActionBar = parentActivity.getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setTitle(getString(R.string.onboard_set_keyboard));
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
    analytics = AppEventsLogger.newLogger(getActivity());
    // Scoped to the activity, so any fragment of that activity asking for HomeAdViewModel gets the
    // same instance, and it outlives this fragment.
    viewModel = ViewModelProviders.of(getActivity()).get(HomeAdViewModel.class);
  }

  @Override public int getLayoutId() {
    return R.layout.fragment_apply;
  }

  @Override public void onPause() {
    super.onPause();
    // Stops any pending ad wait while the fragment is not in the foreground; onResume subscribes
    // again unless an ad is already shown.
    if (disposables != null) {
      disposables.dispose();
    }
  }

  @Override public void onResume() {
    super.onResume();
    loadAd();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // find layout views
    adContainer = view.findViewById(R.id.fragment_apply_native_small);
    // Stays hidden until displayAd puts an ad in it.
    adContainer.setVisibility(View.GONE);
    downloadButton = view.findViewById(R.id.fragment_apply_download);
    downloadButton.setOnClickListener(onDownloadClick);
    // init fragment receiving and displaying video preview
    ExoPlayerFragment fragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
    // The state stream is taken from the new fragment before the transaction is committed, so it
    // is available when onResume calls loadAd.
    stateStream = fragment.getStateStream();
    androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_apply_video, fragment, "ExoPlayerFragment");
    transaction.commit();

    // send analytics event for showing this fragment
    Bundle bundle = new Bundle();
    bundle.putString("Screen", "Customization");
    // Logs a Show_Screen event with Screen set to Customization each time the view is created.
    analytics.logEvent("Show_Screen", bundle);
  }
}
