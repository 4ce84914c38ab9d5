/*
 * Shows one wallpaper's preview video, a download or apply button, and a native ad that appears
 * once both the ad and the first preview frame are ready. The short name and video come from the
 * arguments, or else from the paired-wallpaper pref. A click checks whether the theme folder is
 * valid and either posts an apply request on the bus, which WallpaperActivity.on handles, or opens
 * a download dialog. Bus registration and the ad subscription exist only between onResume and
 * onPause. A ConfigValue bus event for this wallpaper sets the downloaded flag and refreshes the
 * button label.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.model.ConfigValue;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

public class WallpaperDetailFragmentV2 extends Fragment {

  private static final String ARG_WALLPAPER_SHORTNAME = "arg_wallpaper_shortname";
  private static final String ARG_WALLPAPER_VIDEO_URL = "arg_wallpaper_video_url";
  private static final String ARG_FRAGMENT_TITLE = "arg_fragment_title";

  /**
   * While registered, this observer keeps the shared mediator active, which it needs to forward
   * its loader's values. It unregisters itself on the first value it receives.
   */
  private final Observer<NativeAdHolder2> adObserver =
      adData -> this.viewModel.getAdLiveData().removeObserver(this.adObserver);

  private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The package name is derived from the short name, e.g. "abc" gives
      // "com.privolor.livewallpaper.abc".
      String packageName = "com.privolor.livewallpaper." + wallpaperShortName;
      // With a valid theme, the first click still opens the dialog (with true) and sets the
      // downloaded flag; the next click posts the apply request. With no valid theme, the dialog
      // opens with false.
      boolean isApply = ThemeFolderManager.isThemeValid(getContext(), packageName, wallpaperShortName);
      if (isApply) {
        if (OnboardingPrefs.isUserDownloadedLw(getContext())) {
          Bundle payload = new Bundle();
          payload.putString("label", "apply_default_lw");
          eventLogger.logEvent("buttonClick", payload);
          //Set as wallpaper:
          BusUtils.getBus().post(new BaseActivity.ActionOptions(packageName));
        } else {
          OnboardingPrefs.setUserDownloadedLw(getContext(), true);
          DownloadThemeDialogWithAd downloadDialog =
              DownloadThemeDialogWithAd.newInstance(packageName, true);
          downloadDialog.show(getFragmentManager(), "WallpaperDetailFragV2");
        }
        return;
      }
      Bundle payload = new Bundle();
      payload.putString("label", "download_default_lw");
      eventLogger.logEvent("buttonClick", payload);
      DownloadThemeDialogWithAd downloadDialog =
          DownloadThemeDialogWithAd.newInstance(packageName, false);
      downloadDialog.show(getFragmentManager(), "WallpaperDetailFragV2");
    }
  };

  private io.reactivex.disposables.CompositeDisposable disposables;
  private ViewGroup nativeSmallContainer;
  private ViewGroup nativeBigContainer;
  private WallpaperAdViewModel viewModel;
  private TextView downloadButton;
  private AppEventsLogger eventLogger;
  private String wallpaperShortName;
  private String videoUrl;
  private Observable<ExoPlayerFragment.State> playerStateStream;

  public static WallpaperDetailFragmentV2 newInstance(String shortName, String videoUrl,
      String title) {
    Bundle args = new Bundle();
    args.putString(ARG_WALLPAPER_SHORTNAME, shortName);
    args.putString(ARG_WALLPAPER_VIDEO_URL, videoUrl);
    args.putString(ARG_FRAGMENT_TITLE, title);
    WallpaperDetailFragmentV2 fragment = new WallpaperDetailFragmentV2();
    fragment.setArguments(args);
    return fragment;
  }

  public static WallpaperDetailFragmentV2 createWithTitle(String title) {
    Bundle args = new Bundle();
    args.putString(ARG_FRAGMENT_TITLE, title);
    WallpaperDetailFragmentV2 fragment = new WallpaperDetailFragmentV2();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The view model is scoped to the activity, so this reads the ad that
    // WallpaperActivity.onCreate started loading.
    viewModel = ViewModelProviders.of(getActivity()).get(WallpaperAdViewModel.class);
    eventLogger = AppEventsLogger.newLogger(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.fragment_wallpaper_detail_v2, container, false);
    return fragmentView;
  }

  @Subscribe
  public void onDownloadEvent(ConfigValue value) {
    if (value != null && !StringUtils.isEmpty(value.value)) {
      String shortName = AppInstallUtils.getShortName(value.value);
      // The event's value is mapped to a short name, and only an event for the wallpaper shown
      // here changes the flag and the label.
      if (shortName.equals(wallpaperShortName)) {
        OnboardingPrefs.setUserDownloadedLw(getContext(), true);
        updateButtonText();
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    BusUtils.unregister(this);
    // Ending the ad subscription here pairs with subscribeAds in onResume, which builds a new one.
    if (disposables != null) disposables.dispose();
  }

  @Override public void onResume() {
    super.onResume();
    BusUtils.register(this);
    // An empty or missing title leaves the action bar title unchanged.
    applyTitleFromArgs();
    updateButtonText();
    subscribeAds();
  }

  @Override public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    // Both the short name and the video keys are required; createWithTitle stores only the title
    // and so takes the fallback.
    if (hasArguments()) {
      readArguments();
    } else {
      loadDefaultShortName();
    }
    nativeSmallContainer = rootView.findViewById(R.id.wallpaper_detail_native_small);
    // Both ad containers stay hidden until displayAdmobNative fills the big one.
    nativeSmallContainer.setVisibility(View.GONE);
    nativeBigContainer = rootView.findViewById(R.id.wallpaper_detail_native_big);
    nativeBigContainer.setVisibility(View.GONE);
    downloadButton = rootView.findViewById(R.id.wallpaper_detail_download);
    downloadButton.setOnClickListener(downloadClickListener);
    ExoPlayerFragment exoPlayerFragment =
        ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
    // The stream is taken from the new player before the commit. onViewCreated runs before
    // onResume, so subscribeAds always sees the stream of the current view's player.
    playerStateStream = exoPlayerFragment.getStateStream();
    androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction
        .replace(R.id.wallpaper_detail_video, exoPlayerFragment, "ExoPlayerFragment");
    transaction.commit();
    viewModel.getAdLiveData().observe(this, adObserver);

    Bundle params = new Bundle();
    params.putString("Screen", "set_wallpaper");
    eventLogger.logEvent("Show_Screen", params);
  }

  private boolean hasArguments() {
    Bundle args = getArguments();
    return args != null && args.containsKey(ARG_WALLPAPER_SHORTNAME) && args
        .containsKey(ARG_WALLPAPER_VIDEO_URL);
  }

  private void readArguments() {
    Bundle args = getArguments();
    wallpaperShortName = args.getString(ARG_WALLPAPER_SHORTNAME, "");
    videoUrl = args.getString(ARG_WALLPAPER_VIDEO_URL, "");
  }

  private void subscribeAds() {
    // A container that already holds an ad view means an ad was shown, so resuming keeps it
    // instead of subscribing again.
    if (hasAdContainerChildren()) {
      return;
    }
    io.reactivex.disposables.CompositeDisposable disposables = getDisposables();

    // Show the ad once it is loaded and the preview has been rendered.
    Disposable adDisposable =
        Observable.combineLatest(viewModel.getAdStream()
                .filter(nativeAdData -> !nativeAdData.isEmpty)
                .firstElement()
                .toObservable(), playerStateStream
                .filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state)
                    || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state)
                ), AdStateCombiner.instance)
            .subscribe((io.reactivex.functions.Consumer<NativeAdHolder2>) adData -> displayAd(adData), throwable -> {
            });
    disposables.add(adDisposable);
  }

  private boolean hasAdContainerChildren() {
    boolean hasSmall = nativeSmallContainer != null && nativeSmallContainer.getChildCount() > 0;
    boolean hasBig = nativeBigContainer != null && nativeBigContainer.getChildCount() > 0;
    return hasSmall || hasBig;
  }

  private void displayAd(NativeAdHolder2 adData) {
    // Only AdMob ads are rendered; any other kind of holder leaves the containers hidden.
    if (adData.isEmpty) return;
    if (adData.hasAdMobAd())
      displayAdmobNative(adData.adMobAd);
  }

  private void displayAdmobNative(NativeAd ad) {
    View adView = new NativeAdRenderer(getContext()).inflate(ad, R.layout.admob_native_big);
    // Clearing first keeps at most one ad view when a later player state delivers the same ad
    // again.
    nativeBigContainer.removeAllViews();
    nativeBigContainer.addView(adView);
    nativeBigContainer.setVisibility(View.VISIBLE);
    registerClickViews(ad, adView);
  }

  private io.reactivex.disposables.CompositeDisposable getDisposables() {
    if (disposables == null || disposables.isDisposed()) {
      disposables = new io.reactivex.disposables.CompositeDisposable();
    }
    return disposables;
  }

  private void setActionBarTitle(String title) {
    if (StringUtils.isEmpty(title)) {
      return;
    }
    FragmentActivity activity = getActivity();
    if (activity instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      if (actionBar != null) actionBar.setTitle(title);
    }
  }

  private void registerClickViews(NativeAd ad, View adView) {
    // Looks for a call-to-action view under the app-install, content and generic ids in that
    // order, and bounces the first one found. No click handling is set here.
    View callToActionView = adView.findViewById(R.id.appinstall_call_to_action);
    View contentCallToActionView = adView.findViewById(R.id.contentad_call_to_action);
    if (callToActionView == null) {
      if (contentCallToActionView != null) {
        callToActionView = contentCallToActionView;
      } else {
        callToActionView = adView.findViewById(R.id.call_to_action);
      }
    }
    if (callToActionView != null) BounceAnimations.playBounce(callToActionView);
  }

  private String getVideoPreviewUrl() {
    // With the default short name "abc", videoUrl is "abc.mp4", so this becomes the base URL plus
    // "videos/abc.mp4".
    return ServerUrls.getBaseUrl(getContext()) + "videos/" + videoUrl;
  }

  private String getImagePreviewUrl() {
    return "wallpaper";
  }

  private boolean isShortNameEmpty() {
    return StringUtils.isEmpty(wallpaperShortName);
  }

  private void loadDefaultShortName() {
    wallpaperShortName = OnboardingPrefs.getPairedWallpaperShortname(getContext());
    videoUrl = wallpaperShortName + ".mp4";
  }

  private void updateButtonText() {
    String packageName = "com.privolor.livewallpaper." + wallpaperShortName;
    boolean packageExists =
        ThemeFolderManager.isThemeValid(getContext(), packageName, wallpaperShortName);
    boolean downloadedLw = OnboardingPrefs.isUserDownloadedLw(getContext());
    // An empty short name always shows "apply". Otherwise both a valid theme and the downloaded
    // flag are needed; a valid theme with the flag unset still shows "download".
    boolean isApply = isShortNameEmpty() || (packageExists && downloadedLw);
    downloadButton.setText(isApply ? R.string.apply : R.string.download);
  }

  private void applyTitleFromArgs() {
    Bundle args = getArguments();
    if (args == null) return;
    setActionBarTitle(args.getString(ARG_FRAGMENT_TITLE));
  }
}
