/*
 * Shows a horizontal carousel of themes and lets the user apply, download or unlock the one
 * centred on screen. onViewCreated builds the carousel and calls initSelectedApp, which reads the
 * fragment arguments, assembles carouselApps and scrolls to the requested theme. Each settled
 * scroll sets selectedApp, relabels the button and reloads the palette and native ad. A download
 * click either opens the local tab for an installed theme, starts the download dialog, or shows
 * the unlock dialog. The unlock dialog's answer comes back through two view-model streams that are
 * subscribed in onResume, and a rewarded-ad reward is turned into a download through the
 * pendingDownload flag on the next resume.
 */
package com.privolor.feature.themes_carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.squareup.picasso.Picasso;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdStatus;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.RewardedAdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.data.AppCategory;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.feature.Config;
import com.privolor.feature.detail.NativeAdViewModel;
import com.privolor.feature.detail.PaletteHelper;
import com.privolor.feature.detail.PicassoBitmapSource;
import com.privolor.feature.shop.UnlockVideoUnavailableViewModel;
import com.privolor.feature.shop.UnlockWithVideoDialog;
import com.privolor.feature.shop.UnlockWithVideoViewModel;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.iap.StoreItem;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.tracking.events.EventTracker;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.view.DownloadThemeDialogWithAd;
import com.privolor.utils.BusUtils;
import com.privolor.utils.DisplayUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.StringUtils;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import androidx.palette.graphics.Palette;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

public class DetailVideoCarouselFragment extends BaseFragment implements TitleProvider {

  /**
   * Filled by displayNative with the inflated native ad, and set to GONE in onViewCreated when
   * premium has been purchased.
   */
  private ViewGroup nativeAdContainer;

  private DiscreteScrollView carouselView;
  private ThemeCarouselAdapter carouselAdapter;
  private TextView downloadButton;
  /**
   * List backing the adapter, set by setAppList. After initSelectedApp succeeds it is the same
   * list object as carouselApps, and scrollListener indexes into it by adapter position.
   */
  private List<AppAttrib> appList;
  /**
   * Written inside the zip in loadPalette before displayNative runs, so applyCtaBackground colours
   * the CTA from the preview of the theme that triggered the load.
   */
  private Palette palette;
  private NativeAdViewModel detailViewModel;
  private SplitInstallManager splitInstallManager;
  /**
   * Starts at -1 so the first item-changed callback, whatever its position, never matches and
   * always selects a theme.
   */
  private int currentPosition = -1;
  private NativeAdRenderer adManager;
  /**
   * Theme that the button label, palette, download and gem payments all act on. It stays null
   * until scrollListener first accepts a position.
   */
  private AppAttrib selectedApp;
  private Kohii kohii;
  private UnlockWithVideoViewModel unlockViewModel;
  /**
   * Second instance of the same view model class, stored under its own key, so its results stream
   * is separate from unlockViewModel's.
   */
  private UnlockWithVideoViewModel unavailableViewModel;
  private StoreItem purchaseManager;

  private RewardedAdViewModel activityViewModel;
  private RewardedAdManager rewardAdManager;
  private final Observer<RewardItem> rewardListener;
  private final Observer<AdStatus> adStatusListener;
  /**
   * Set when the rewarded ad grants its reward and cleared when the ad closes, so the close
   * handler can tell a completed view from an abandoned one.
   */
  private boolean rewardEarned;
  /**
   * Set together with rewardEarned and consumed in onResume, which starts the download once the
   * fragment is back in the foreground. handleDownloadClick clears it before showing the unlock
   * dialog.
   */
  private boolean pendingDownload;

  private Disposable unlockObserver;

  private Disposable unavailableObserver;

  /**
   * Filled once by initSelectedApp, from a category list or from the list that contains the
   * requested theme, then handed to setAppList.
   */
  private List<AppAttrib> carouselApps = new ArrayList<>();

  private DiscreteScrollView.OnItemChangedListener scrollListener =
      (viewHolder, position) -> {
        // Callbacks that arrive while the fragment is below STARTED are dropped before
        // currentPosition changes, so a later callback for the same position is still handled.
        if (!isScreenActive()) {
          return;
        }

        // Repeated reports for the already selected position are ignored, so the palette and the
        // native ad are not reloaded.
        if (currentPosition == position) {
          return;
        }

        currentPosition = position;

        // A position past the end of appList leaves selectedApp and the button unchanged.
        if (appList.size() > position) {

          selectedApp = appList.get(position);

          refreshDownloadLabel();

          // loadPalette also fetches a new native ad, so every accepted slide refreshes the ad.
          loadPalette();

          if (selectedApp != null) {

            AnalyticsEvent.logThemeEventWithSlide(
                false, "ThemeDetail", selectedApp.shortname, true);
          }
        }
      };
  /**
   * Theme resolved from the "tab" and "themeName" arguments by initSelectedApp.
   */
  AppAttrib initialApp;

  /**
   * The listeners are created once per instance as final fields so that onCreate can attach the
   * same objects to the rewarded ad's LiveData.
   */
  public DetailVideoCarouselFragment() {

    FinishCallback<Boolean> purchaseCallback =
        (result) -> {
          purchaseManager.setPurchased(true);
          if (result) {
            startDownload();
          } else {
            purchaseManager.doOnFailPurchase();
          }
        };

    // The reward event marks both flags: rewardEarned for the CLOSED handler, and pendingDownload
    // for onResume.
    rewardListener =
        rewardItem -> {
          rewardEarned = true;

          pendingDownload = true;
        };

    // Only CLOSED is handled. If a reward came first, the flag is reset for the next ad. Otherwise
    // the ad was closed before the reward, and an alert with a no-op OK action is shown.
    adStatusListener =
        status -> {
          if (AdStatus.CLOSED.equals(status)) {

            if (rewardEarned) {

              rewardEarned = false;
            } else {

              // getString throws IllegalStateException when the fragment is not attached. The
              // exception is reported instead of crashing.
              try {

                ThemeActions.showAlert(
                    getActivity(),
                    getString(R.string.rewarded_video_incomplete_title),
                    R.color.danger,
                    getString(R.string.rewarded_video_incomplete),
                    getString(R.string.ok),
                    () -> {},
                    null);
              } catch (Exception e) {
                CrashReporter.logException(e);
              }
            }
          }
        };
  }

  /**
   * True only when the fragment has a context, is added, is not detached and its lifecycle is at
   * least STARTED. It guards the scroll callback and the label refresh, which touch views and
   * preferences.
   */
  private boolean isScreenActive() {
    return getContext() != null
        && isAdded()
        && !isDetached()
        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
  }

  /**
   * Installed themes go straight to the local tab. Any other theme is logged and passed to
   * handleDownloadClick for the premium and unlock checks.
   */
  private final View.OnClickListener downloadClickListener =
      v -> {
        if (selectedApp == null) {
          return;
        }

        String shortName = selectedApp.shortname;

        // The same "com.privolor.livewallpaper." prefix is built in refreshDownloadLabel and
        // startDownload; all three must match.
        String appId = "com.privolor.livewallpaper." + shortName;

        // Same validity test that refreshDownloadLabel uses to show "apply", so the button text
        // and the action taken on click agree.
        if (ThemeFolderManager.isThemeValid(getActivity(), appId, shortName)) {
          UiEvents.logFlurryEvent(UiEvents.btnClickApply);
          openMainPageTab(appId);

        } else {
          UiEvents.logFlurryEvent(UiEvents.btnClickDownload);

          // Logging failures are swallowed so they never block the download path.
          try {
            EventLogger logger = new EventLogger(getContext());
            logger.logWallpaperDownload(selectedApp.shortname);
          } catch (Exception e) {
            e.printStackTrace();
          }

          handleDownloadClick();
        }
      };

  /**
   * Navigates first, then posts ChangeTab carrying the full theme id, so the main pager can switch
   * to the local tab with that theme.
   */
  private void openMainPageTab(String appId) {
    ThemeActions.navigateTo(Screen.MainPager);
    BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL, appId));
  }

  /**
   * Decides between downloading now and asking the user to unlock. The dialog's answer arrives
   * later through registerUnlockWithVideoObserver.
   */
  private void handleDownloadClick() {
    if (selectedApp == null) {
      return;
    }

    VideoCarouselItem item = VideoCarouselItem.create(getContext(), selectedApp);

    // The download starts directly when premium is purchased or selectedApp.isPremium() returns
    // true. Only the remaining themes show the unlock dialog.
    if (AppPreferences.isPremiumPurchased(getContext())) {
      startDownload();

    } else if (selectedApp.isPremium()) {
      startDownload();

    } else {

      // Clears any reward left from an earlier ad, so that onResume does not start a download
      // before this theme is unlocked.
      pendingDownload = false;

      showUnlockWithVideoDialog();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Registered here and removed in onDetach, so the @Subscribe handlers keep receiving dialog events
    // while the view is recreated.
    BusUtils.getBus().register(this);
  }

  /**
   * The native-ad and rewarded-ad view models are activity-scoped and shared with the activity.
   * The two unlock view models are scoped to this fragment, so their results belong to its
   * dialogs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    splitInstallManager = SplitInstallManagerFactory.create(requireContext());

    detailViewModel = new ViewModelProvider(requireActivity()).get(NativeAdViewModel.class);

    unlockViewModel = new ViewModelProvider(this).get(UnlockWithVideoViewModel.class);

    unavailableViewModel = new ViewModelProvider(this).get("UnlockVideoUnavailable", UnlockWithVideoViewModel.class);

    activityViewModel = new ViewModelProvider(requireActivity()).get(RewardedAdViewModel.class);

    adManager = new NativeAdRenderer(getContext());

    rewardAdManager = activityViewModel.getUnlockAd();

    // Both listeners are observed with the fragment as lifecycle owner, so they are removed when
    // the fragment is destroyed, even though the rewarded ad manager lives in the activity-scoped
    // view model.
    rewardAdManager.getRewardLiveData().observe(this, rewardListener);

    rewardAdManager.getStatusLiveData().observe(this, adStatusListener);

    // Loading starts early so that isLoaded can be true by the time the unlock dialog is
    // confirmed. If it is not loaded, confirming starts the download without an ad.
    rewardAdManager.loadAd();

    // Must exist before onViewCreated, which passes it to the adapter and registers the carousel
    // as a bucket.
    kohii = Kohii.get(this);
  }

  /**
   * Disposes the two result subscriptions made in onResume, in addition to the AutoDispose scope
   * attached to them.
   */
  @Override
  public void onDestroyView() {
    if (unlockObserver != null) {
      if (!unlockObserver.isDisposed()) {
        unlockObserver.dispose();
      }
    }

    if (unavailableObserver != null) {
      if (!unavailableObserver.isDisposed()) {
        unavailableObserver.dispose();
      }
    }

    super.onDestroyView();
  }

  /**
   * Pairs with onAttach and onViewCreated. carouselView is dereferenced here, so this assumes
   * onViewCreated has run.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    carouselView.removeItemChangedListener(scrollListener);

    BusUtils.getBus().unregister(this);
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_videocarousel_themes;
  }

  /**
   * The label is refreshed only when the dialog reports an actual download, so "apply" appears
   * once the theme folder is valid.
   */
  @Subscribe
  public void onDialogDismissed(DownloadThemeDialogWithAd.DialogDismissedEvent e) {
    if (e.downloaded) {

      refreshDownloadLabel();
    }
  }

  /**
   * Events without a short name are ignored. Any other completed download refreshes the label for
   * the current selection, whichever theme finished.
   */
  @Subscribe
  public void onReceiveDownloadComplete(DownloadThemeDialogWithAd.ThemeDownloadedEvent e) {
    if (StringUtils.isEmpty(e.shortName)) {
      return;
    }

    refreshDownloadLabel();
  }

  /**
   * AutoDispose ends the subscriptions made here at the matching pause, so they are renewed on
   * every resume. The pending download is handled after the subscriptions are in place.
   */
  @Override
  public void onResume() {
    super.onResume();

    UiEvents.logFlurryEvent(UiEvents.screenDetail);

    registerUnlockWithVideoObserver();

    registerUnlockVideoUnavailableObserver();

    if (pendingDownload) {
      pendingDownload = false;
      startDownload();
    }
  }

  /**
   * Configures the carousel before any data is loaded. initSelectedApp runs last, because it fills
   * the adapter and scrolls.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    carouselView = view.findViewById(R.id.carousel);

    carouselAdapter =
        new ThemeCarouselAdapter(getContext(), R.layout.item_videocarousel_theme, kohii);
    carouselView.setOrientation(DSVOrientation.HORIZONTAL);
    // Two items on each side of the current one are kept laid out, so neighbours stay visible
    // while scaled down.
    carouselView.setOffscreenItems(2);
    carouselView.setOverScrollEnabled(true);
    ScaleTransformer.Builder transformerBuilder = new ScaleTransformer.Builder();
    // The centred item is drawn at full size and items away from the centre shrink down to 80%,
    // scaled around their centres.
    transformerBuilder.setMaxScale(1.0f);
    transformerBuilder.setMinScale(0.8f);
    transformerBuilder.setPivotX(Pivot.X.CENTER);
    transformerBuilder.setPivotY(Pivot.Y.CENTER);
    carouselView.setItemTransformer(transformerBuilder.build());

    carouselView.setAdapter(carouselAdapter);

    carouselView.addOnItemChangedListener(scrollListener);
    nativeAdContainer = view.findViewById(R.id.wallpaper_native_ad_container);

    downloadButton = view.findViewById(R.id.wallpaper_download);
    downloadButton.setOnClickListener(downloadClickListener);

    // Premium users see no native ad. The carousel is given 70% of the root height, and the ad
    // container is removed from the layout.
    if (AppPreferences.isPremiumPurchased(getContext())) {

      ConstraintLayout root = view.findViewById(R.id.root);

      ConstraintSet constraintSet = new ConstraintSet();

      constraintSet.clone(root);
      constraintSet.constrainPercentHeight(carouselView.getId(), 0.7f);
      constraintSet.applyTo(root);

      nativeAdContainer.setVisibility(View.GONE);
    }

    // Registers the carousel with Kohii as a bucket, so video playback inside its items follows
    // scrolling.
    kohii.register(this).addBucket((View) carouselView);

    String themeName = getThemeName();
    boolean init = initSelectedApp(themeName);
    // When no theme can be resolved, a ScreenChangeEvent is posted on the bus instead of showing
    // an empty carousel.
    if (!init) {

      BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
    }
  }

  /**
   * Zips the native ad with the palette of the selected preview, so the ad is shown only after
   * both are ready and the palette is set first. Results are delivered on the main thread and
   * disposed with the fragment's lifecycle. Errors are dropped.
   */
  private void loadPalette() {

    if (detailViewModel == null) {
      return;
    }

    detailViewModel
        .loadAd(true)
        .zipWith(extractPaletteFromPreview().toObservable(), (holder, newPalette) -> {
          this.palette = newPalette;
          return holder;
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
        .subscribe(
            holder -> {
              displayNative(holder);
            },
            e -> {});
  }

  private void displayNative(NativeAdHolder2 holder) {
    // An empty holder leaves whatever ad is already in the container.
    if (holder.isEmpty) {
      return;
    }

    NativeAd nativeAd = holder.adMobAd;

    View adView = adManager.inflate(nativeAd, R.layout.admob_native_carousel);

    nativeAdContainer.removeAllViews();

    nativeAdContainer.addView(adView);
    applyCtaBackground(adView.findViewById(R.id.call_to_action));
  }

  private void applyCtaBackground(View ctaView) {
    if (ctaView == null) {
      return;
    }
    // Without a dominant swatch, the CTA keeps its layout background.
    if (palette == null || palette.getDominantSwatch() == null) {
      return;
    }

    int background;

    // Prefer the first available swatch, falling back to the default CTA color
    Palette.Swatch swatch = palette.getVibrantSwatch();
    if (swatch == null) {
      swatch = palette.getDarkVibrantSwatch();
    }
    if (swatch == null) {
      swatch = palette.getDominantSwatch();
    }

    background =
        (swatch == null)
            ? ContextCompat.getColor(requireContext(), R.color.detail_native_cta)
            : swatch.getRgb();

    // The single drawable is registered for the empty state set, which matches every state, so the
    // CTA shows the same colour with 30dp rounded corners whether pressed or not.
    StateListDrawable bcg = new StateListDrawable();

    PaintDrawable p = new PaintDrawable(background);
    float r = DisplayUtils.dpToPx(30.0f, requireContext());
    p.setCornerRadius(r);

    bcg.addState(new int[] {}, p);
    ctaView.setBackground(bcg);
  }

  /**
   * Loads the selected theme's poster through Picasso, subscribed on the main thread, then builds
   * a palette from the bitmap with a fixed default colour. selectedApp must be set, because
   * VideoCarouselItem.create reads its fields.
   */
  private Single<Palette> extractPaletteFromPreview() {

    Picasso p = Picasso.get();

    String imageUrl = VideoCarouselItem.create(getContext(), selectedApp).getImageUrl();

    Single<Bitmap> bitmap = Single.create(new PicassoBitmapSource(p, imageUrl));

    return bitmap
        .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .flatMap(
            bitmapResponse -> {
              Bitmap bitmap1 = bitmapResponse;

              int defaultColor = Color.parseColor("#42a847");

              Single<Palette> p1 = PaletteHelper.generatePalette(bitmap1, defaultColor);

              return p1;
            });
  }

  /**
   * The label is chosen in order: "download" by default, "unlock" for a theme where isPremium() is
   * false and premium is not purchased, and "apply" whenever the theme is installed, overriding
   * the others. For example, an installed theme that would otherwise need unlocking shows "apply".
   */
  private void refreshDownloadLabel() {
    if (selectedApp == null) {
      return;
    }

    if (!isScreenActive()) {
      return;
    }

    String shortName = selectedApp.shortname;

    String themeName = "com.privolor.livewallpaper." + shortName;

    boolean isInstalled = ThemeFolderManager.isThemeValid(getContext(), themeName, shortName);

    int textId = R.string.download;

    if (!selectedApp.isPremium() && !AppPreferences.isPremiumPurchased(getContext())) {
      textId = R.string.unlock;
    }

    if (isInstalled) {
      textId = R.string.apply;
    }

    downloadButton.setText(textId);
  }

  /**
   * Returns null without arguments. getThemeName below follows the same rule.
   */
  private String getSourceDetail() {
    if (getArguments() == null) {
      return null;
    }

    return getArguments().getString("sourceDetail");
  }

  /**
   * Returns -1 without arguments. With arguments but no "tab" key, Bundle.getInt gives 0.
   */
  private int getTab() {
    if (getArguments() == null) {
      return -1;
    }

    return getArguments().getInt("tab");
  }

  private String getThemeName() {
    if (getArguments() == null) {
      return null;
    }

    return getArguments().getString("themeName");
  }

  /**
   * A null or empty list is ignored, keeping the previous list and adapter contents.
   */
  private void setAppList(List<AppAttrib> appList) {
    if (appList == null || appList.isEmpty()) {
      return;
    }
    this.appList = appList;

    carouselAdapter.setItems(appList);
  }

  /**
   * Linear search by short name. With [a, b, c], "b" gives 1, while "z" runs pos up to 3, which
   * equals the size, so the result becomes -1.
   */
  private int findPositionOfAppShortName(String shortName) {

    int pos = 0;

    for (AppAttrib a : carouselApps) {

      if (a.shortname.equals(shortName)) {

        break;
      }

      pos++;
    }

    if (pos >= carouselApps.size()) {
      pos = -1;
    }

    return pos;
  }

  /**
   * Resolves the requested theme, builds the carousel list around it and scrolls to it. Any
   * exception is reported and turned into false, which makes onViewCreated post a
   * ScreenChangeEvent.
   */
  private boolean initSelectedApp(String shortName) {

    try {

      initialApp = ReadTopNewJson.getThemeAllSources(getTab(), shortName);

      if (initialApp == null) {
        CrashReporter.log("DetailVideoCarousel", "initialApp not found in all sources, returning !!!");
        return false;
      }

      AppCategory category = null;

      // The category list is used only when the theme's own category equals the sourceDetail
      // argument.
      if (initialApp.categ != null && initialApp.categ.equals(getSourceDetail())) {

        category = AppCategoryDecorator.getThemeListByCategory(getSourceDetail());
      }

      if (category != null) {

        carouselApps.addAll(category.getList());

        if (Config.THEME_ROW_CAROUSEL_SORT_BY_POPULARITY.isEnabled()) {

          Collections.sort(
              carouselApps,
              new Comparator<AppAttrib>() {

                @Override
                public int compare(AppAttrib a1, AppAttrib a2) {

                  // Sorts by popularity in descending order after truncating to int. For example,
                  // 4.9 and 4.1 both become 4 and compare equal, and Collections.sort is stable,
                  // so they keep their category order.
                  return ((int) a2.getPopularityFloat()) - ((int) a1.getPopularityFloat());
                }
              });
        }
      } else {

        // Without a matching category, only a sourceDetail containing "new", "deeplink" or "top"
        // loads the list that holds the theme. A null sourceDetail throws here and ends in the
        // catch.
        if (getSourceDetail().contains(BaseDetailFragment.DetailSource.NEW.name().toLowerCase())
            || getSourceDetail().contains(BaseDetailFragment.DetailSource.DEEPLINK.name().toLowerCase())
            || getSourceDetail().contains(BaseDetailFragment.DetailSource.TOP.name().toLowerCase())) {

          ReadTopNewJson top = ReadTopNewJson.GetInstance();

          List<AppAttrib> allThemes = top.getContainingListForShortName(shortName);

          carouselApps.addAll(allThemes);
        }
      }

      int newPosition = findPositionOfAppShortName(initialApp.shortname);

      // A theme missing from the list falls back to the first item and is reported.
      if (newPosition < 0) {
        CrashReporter.logException(
            new RuntimeException("Detail pager could not find shortname, reset to position 0"));
        newPosition = 0;
      }

      // An empty list is replaced by the single requested theme, at position 0.
      if (carouselApps.size() == 0) {

        carouselApps.add(initialApp);

        CrashReporter.log(
            "DetailVideoCarousel", "well, added just one theme in the carousel " + initialApp.shortname);
        newPosition = 0;
      }

      setAppList(carouselApps);

      carouselView.scrollToPosition(newPosition);

      return true;
    } catch (Exception e) {
      CrashReporter.logException(e);
      return false;
    }
  }

  /**
   * Checks the names of the installed Play Feature Delivery modules for "unitywallpaper".
   */
  private boolean isUnityModuleInstalled() {
    return splitInstallManager.getInstalledModules().contains("unitywallpaper");
  }

  /**
   * Handles the positive button of the unavailable-video dialog by paying with gems. For example,
   * with price 50 and balance 60, 50 gems are debited and the download starts. With a balance of
   * 40, the get-gems dialog is shown for 50.
   */
  private void registerUnlockVideoUnavailableObserver() {
    unavailableObserver =
        unavailableViewModel
            .getResults()
            .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
            .subscribe(
                result -> {
                  if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {

                    int cost = selectedApp.price;

                    boolean canPurchase =
                        GemManager.getInstance(getContext()).getBalance() >= cost ? true : false;

                    if (canPurchase) {
                      GemManager.getInstance(getContext())
                          .changeBalance(
                              -cost,
                              GemManager.SpentCreditsContentType.livewallpaper,
                              selectedApp.shortname);

                      startDownload();

                    } else {
                      ThemeActions.showGetGemsDialog(getContext(), cost);
                    }
                  }
                },
                throwable -> {});
  }

  /**
   * The positive button shows the rewarded ad when it is loaded, and the download then follows
   * through rewardListener, pendingDownload and onResume. If the ad is not loaded, the download
   * starts at once. Skip-ad pays with gems only when the balance covers the price, and otherwise
   * does nothing.
   */
  private void registerUnlockWithVideoObserver() {
    unlockObserver =
        unlockViewModel
            .getResults()
            .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
            .subscribe(
                result -> {
                  if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {
                    // download app i.e. show ad and download

                    if (rewardAdManager.isLoaded()) {
                      rewardAdManager.show(getActivity());
                    } else {
                      startDownload();
                    }
                  }

                  if (UnlockWithVideoViewModel.Result.BUTTON_SKIP_AD.equals(result)) {
                    int cost = selectedApp.price;

                    boolean canPurchase =
                        GemManager.getInstance(getContext()).getBalance() >= cost ? true : false;

                    if (canPurchase) {
                      GemManager.getInstance(getContext())
                          .changeBalance(
                              -selectedApp.price,
                              GemManager.SpentCreditsContentType.livewallpaper,
                              selectedApp.shortname);

                      startDownload();
                    }
                  }
                },
                throwable -> {});
  }

  /**
   * Looks the theme up across all sources with tab -1. Only engine type 1 themes can need the
   * module, and only while "unitywallpaper" is not installed.
   */
  private boolean requiresUnityModuleInstall(String shortName) {

    AppAttrib attrib = ReadTopNewJson.getThemeAllSources(-1, shortName);
    if (attrib == null) {
      return false;
    }

    if (attrib.engineType != 1) {
      return false;
    }

    boolean unityModuleInstalled = isUnityModuleInstalled();

    return !unityModuleInstalled;
  }

  /**
   * Shows the unlock dialog in the child fragment manager with the gems option set to false. The
   * user's choice is returned through unlockViewModel's results.
   */
  private void showUnlockWithVideoDialog() {

    int balance = GemManager.getInstance(getContext()).getBalance();

    int cost = selectedApp.price;

    boolean canUnlockWithGems = false;

    UnlockWithVideoDialog.newInstance(selectedApp.title, canUnlockWithGems)
        .show(getChildFragmentManager(), "UnlockWithVideoDialog");
  }

  /**
   * The download dialog is shown only when a fragment manager exists and its state is not saved,
   * which avoids a commit after onSaveInstanceState. The "shortname" argument carries the full
   * prefixed theme id, not the bare short name.
   */
  private void startDownload() {

    if (selectedApp == null) {
      return;
    }

    String shortName = selectedApp.shortname;

    String themeName = "com.privolor.livewallpaper." + shortName;

    FragmentManager fm = getFragmentManager();
    if (fm != null && !fm.isStateSaved()) {

      DownloadThemeDialogWithAd dlg = new DownloadThemeDialogWithAd();
      Bundle bundle = new Bundle();

      bundle.putString("shortname", themeName);
      bundle.putBoolean("isShared", selectedApp.shared_ct);
      bundle.putBoolean("isImage", selectedApp.isImage());
      bundle.putString("previewPor", selectedApp.preview_por);
      bundle.putBoolean("arg_show_ad", true);
      bundle.putBoolean("arg_open_local_after_download", true);

      // The module is requested from the dialog only when requiresUnityModuleInstall finds it
      // missing.
      if (requiresUnityModuleInstall(selectedApp.shortname)) {

        bundle.putString("arg_module_to_install", "unitywallpaper");
      }

      dlg.setArguments(bundle);

      dlg.show(fm, "DetailVideoCarousel");
    }

    EventTracker logger = null;

    logger.logEvent("DownloadedWallpaper", "ClickDownload", themeName);
  }

  /**
   * Supplies an empty title for this screen.
   */
  @Override
  public String provideTitle(Context context) {
    return "";
  }
}
