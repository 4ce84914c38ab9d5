/*
 * Shows one live wallpaper theme: it loads the theme's AppAttrib from the fragment arguments,
 * fills the title, price and action buttons, and loops a muted preview video, falling back to a
 * still image when there is no video or playback fails. The player is built in onStart and
 * released in onStop above API 23, and in onResume and onPause at or below it. A download click
 * goes straight to the download dialog for premium buyers and premium themes, and otherwise to
 * unlock dialogs. The dialogs report back through view-model result streams that onResume
 * subscribes to. A rewarded ad reports back through LiveData flags that onResume turns into a
 * download or apply. Subclasses supply the StoreItem and fill the empty setup hooks, and the
 * fragment is on the event bus from onActivityCreated until onDetach.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.AdStatus;
import com.privolor.ad.FacebookInterstitialId;
import com.privolor.ad.RewardedAdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.feature.Config;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.config.DetailActionConfig;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.feature.config.FeatureFlagsConfig;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.shop.UnlockVideoUnavailableDialog;
import com.privolor.feature.shop.UnlockVideoUnavailableViewModel;
import com.privolor.feature.shop.UnlockWithGemsOrVideoDialog;
import com.privolor.feature.shop.UnlockWithGemsOrVideoViewModel;
import com.privolor.feature.shop.UnlockWithVideoDialog;
import com.privolor.feature.shop.UnlockWithVideoViewModel;
import com.privolor.helper.EventLogger;
import com.privolor.helper.SwipeGestureListener;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.iap.StoreItem;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.ActionCallback;
import com.privolor.navigation.Screen;
import com.privolor.navigation.FragmentStackManager.ScreenChangeEvent;
import com.privolor.navigation.TitleProvider;
import com.privolor.navigation.events.FragmentAttachEvent;
import com.privolor.net.RequestManager;
import com.privolor.tracking.events.UserEventLogger;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.cards.AppCardList;
import com.privolor.ui.cards.ThemeCardData;
import com.privolor.ui.interfaces.Downloadable;
import com.privolor.ui.view.DownloadThemeDialogWithAd;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.StringUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Subclasses must supply the purchase transaction. They may override the empty hooks setUpAd,
 * setUpVideoReward and setUpCarouselWithSameCategory, which this class calls at fixed points.
 */
public abstract class BaseDetailFragment extends BaseFragment implements TitleProvider, Downloadable {

    private static final boolean DEBUG_VIDEO_ID = false;
    private static final long DELAY_UNTIL_AD_IS_LOADED = 3000;
    /**
     * onAttach sets this to true, and each ScreenChangeEvent recomputes it, so it stays true only
     * while the announced screen is this instance.
     */
    public boolean isTopVisible = false;
    /**
     * A single static meter is shared by every detail instance. The same meter feeds both the
     * adaptive track selection and the data source factory, so the bandwidth measured while
     * loading drives quality choices.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private final static String TAG = "BaseDetailFragment";
    /**
     * Width over height, about 1.371. computeVideoPlayerSize divides the screen width by it, so a
     * 1080 px wide screen gets a player 787 px tall.
     */
    private static final float KEYBOARD_ASPECT_RATIO=680f/496f;
    private static final float KEYBOARD_ASPECT_RATIO_BLACK=1.1f;
    private static final float KEYBOARD_HEIGHT=496f;
    private static final float KEYBOARD_WIDTH=680f;

    /**
     * Tells the detail-opening helpers where a detail screen was opened from. This class itself
     * passes SIMILAR from the similar-themes carousel and DETAIL_PREVIOUS from swipes.
     */
    public enum DetailSource {
        NEW, NEW_MORE, CATEG_NEW, CATEG_MORE,
        TOP, SIMILAR, RECOMMENTED, RECOMMENDED_MORE,
        PREMIUM_APP_QM_MAIN, PREMIUM_APP_QM_LOCAL, THEME_OF_THE_DAY, LOCAL, PRESENT, FACEBOOK,
        DETAIL_PREVIOUS, DETAIL_NEXT, DEEPLINK,
        FILTERED,
    }

    /**
     * The theme shown here. setupToolbar sets it, or getVideoUrl loads it lazily. The player
     * listener, the lifecycle logging strings and most click paths dereference it without a check,
     * so it must be set before they run.
     */
    protected AppAttrib appAttrib;
    /**
     * Neighbours of the current theme in the app's loaded list, looked up in setupToolbar. Either
     * one is null at the list ends, and the swipe handlers do nothing in that case.
     */
    protected AppAttrib appAttribPrevious, appAttribNext;
    private TextView mTitle;
    protected View priceStrikethrough;
    protected TextView priceText;
    protected TextView priceTextDiscounted;
    private TextView btnDownload, btnApplyTheme;
    protected View icPremium;
    protected View priceGem;
    private View priceBackground;
    // Video player
    private String videoId;
    private ImageView mExoPlayerImagePreview;
    private View mExoPlayerLoadingProgress;
    private View mVideoBlackBarOverlay;
    private AspectRatioFrameLayout mExoContentParent;
    private SimpleExoPlayerView mExoPlayerView;
    // Video player initialize
    private SimpleExoPlayer mExoPlayer;
    /**
     * Set through setCurrent. It decides whether the player plays when ready and whether a
     * postponed video reward still runs.
     */
    protected boolean isCurrentDetail;
    /**
     * setCurrent clears any pending callbacks and messages on this handler when the detail becomes
     * current.
     */
    private Handler handler = new Handler();
    /**
     * Fetched in onCreate. Its priority value is the colour resource for the apply button, and
     * flagK switches the preview video source to the live-photo URL.
     */
    protected DetailLayoutConfig split12;
    /**
     * Loaded in onCreate. When hidden is true and level is 1 and a discount is available, gem
     * prices drop by 75 percent in getAppPrice and in the video-unavailable flow.
     */
    protected CustomMainConfig split34Discount;
    /**
     * Starts false and changes only through setDownloaded. The value is reported by isDownloaded.
     */
    private boolean isDownloaded = false;
    private boolean adShown;

    /**
     * The default is fixed width. onCreate replaces it with fixed height for premium buyers and
     * otherwise with the configured mode. Fixed width makes onViewCreated size the player from the
     * screen width, and any other mode is handed to the content frame.
     */
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
    protected View.OnClickListener mGetFreeClickListener = new View.OnClickListener() {
        boolean enabled = true;

        @Override
        public void onClick(View v) {
        }
    };
    private View lockedWithVideoIcon;
    /**
     * These three strings are read once in onCreate and used only by the alert the ad-status
     * observer shows when an ad closes without a reward.
     */
    private String rewardedVideoIncompleteTitle;
    private String rewardedVideoIncompleteBody;
    private String textOk;
    /**
     * The unlock ad taken from the activity-scoped RewardedAdViewModel. onCreate starts loading it
     * so that isLoaded may already be true when an unlock dialog asks for it.
     */
    private RewardedAdManager rewardedLoader;
    /**
     * Set when a reward arrives and cleared on the next CLOSED status. It lets that close event
     * tell a watched-to-the-end ad from one dismissed early.
     */
    private boolean isRewarded;
    private RewardedAdViewModel rewardedAdsViewModel;
    private UnlockWithVideoViewModel unlockWithVideoViewModel;
    private UnlockWithGemsOrVideoViewModel unlockWithGemsOrVideoVM;
    /**
     * Same view-model class as unlockWithVideoViewModel, but fetched under its own key. That makes
     * it a separate instance, so results from the video-unavailable dialog never reach the
     * unlock-with-video observer.
     */
    private UnlockWithVideoViewModel unlockVideoUnavailableVM;
    private View videoMarginTop;
    /**
     * Set by the reward observer and consumed once in onResume, which runs the completion step
     * after the ad has closed and this fragment is back in front.
     */
    private boolean isRewardedVideoCompleted;
    /**
     * Created in onCreate. startDownload asks it whether the unitywallpaper module is installed.
     */
    private SplitInstallManager installManager;

    /**
     * Holds a FrameLayout in which an ad view is placed.
     */
    public static class AdLayedOut {

        public FrameLayout adViewContainer;

        public AdLayedOut(FrameLayout adViewContainer) {
            this.adViewContainer = adViewContainer;
        }
    }

    /**
     * Toggles the loading progress with the player state and falls back
     * to the preview image when playback fails.
     */
    private final Player.EventListener exoEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String s = appAttrib.shortname + " - onPlayerStateChanged playWhenReady " + playWhenReady + " playbackState " + playbackState;
            // The spinner hides only when the player is both ready and set to play. A detail that
            // is not current (playWhenReady false) therefore keeps showing it even after its video
            // has loaded.
            showLoadingProgress(!(playWhenReady && playbackState == Player.STATE_READY));
            // sentEvent is static and nothing in this class resets it, so only the first detail
            // instance whose player becomes ready posts the pager wiggle stop.
            if (playbackState == Player.STATE_READY && !sentEvent) {
                sentEvent = true;
                BusUtils.getBus().post(new DetailCarouselFragment.WigglePager(false));
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            String s = appAttrib.shortname + " onRepeatModeChanged " + repeatMode;
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String s = appAttrib.shortname + " onPlayerError ";
            // The error callback posts to the player view so that the preview image load runs on
            // the UI thread through the view's message queue.
            mExoPlayerView.post(new Runnable() {
                @Override
                public void run() {
                    loadPreviewImage();
                }
            });

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            String s = appAttrib.shortname + " onPlaybackParametersChanged ";
        }

        @Override
        public void onSeekProcessed() {

        }
    };
    protected StoreItem purchaseTransaction;
    /**
     * Only flags are set here. The download or apply step waits for onResume, once the ad is gone.
     */
    private final Observer<RewardItem> rewardedAdRewardObserver = reward -> {
        isRewarded = true;
        isRewardedVideoCompleted = true;
    };
    private final Observer<AdStatus> rewardedAdStatusObserver = status -> {
        // Only CLOSED matters. If a reward arrived first, the flag is cleared for the next ad;
        // otherwise the user left early and gets the incomplete-video alert. Any exception from
        // showing the alert, for example with no activity, is logged rather than thrown.
        if (AdStatus.CLOSED.equals(status)) {
            if (isRewarded) {
                isRewarded = false;
            } else {
                try {
                    ThemeActions.showAlert(getActivity(),
                            rewardedVideoIncompleteTitle, R.color.danger, rewardedVideoIncompleteBody, textOk, () -> {
                            }, null);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
    };

    /**
     * askForPayment hands this callback to the StoreItem. On success, the onboarding variant flag
     * decides between recording the shortname as purchased and opening the local tab, or showing
     * the download dialog. On failure, the transaction's fail handler runs.
     */
    private final FinishCallback<Boolean> onPurchaseResult = isPurchased -> {
        purchaseTransaction.setPurchased(true);
        if (isPurchased) {
            if (OnboardingSplitConfig.fetch().fifthFlag) {
                OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
                goToLocalAndApply();
            } else {
                startDownload();
            }
        } else {
            purchaseTransaction.doOnFailPurchase();
        }
    };

    static boolean sentEvent = false;

    /**
     * Premium buyers and themes marked premium go straight to the download dialog, and every other
     * theme gets the unlock-with-video dialog. A failure in the download logger is only printed,
     * so the click still proceeds.
     */
    private final View.OnClickListener onClickDownload = view -> {
        UiEvents.logFlurryEvent(UiEvents.btnClickDownload);
        Context context = getContext();
        try {
            new EventLogger(getContext()).logWallpaperDownload(appAttrib.shortname);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (!SubscriptionPrefs.isAllowSubscription(context)) {
            AppPreferences.isPremiumPurchased(context);
        }
        if (AppPreferences.isPremiumPurchased(context)) {
            startDownload();
        } else {
            if (appAttrib.isPremium()) {
                startDownload();
            } else {
                showUnlockWithVideoDialog();
            }
        }
    };

    /**
     * The dialog's "shortname" argument receives the package form from getThemePackageName, not
     * the raw shortname. The dialog is skipped entirely when there is no fragment manager or its
     * state is already saved, because showing a fragment after onSaveInstanceState throws.
     */
    private void startDownload() {
        String shortname = readShortnameArgument();
        String theme = getThemePackageName();
        FragmentManager fm = getFragmentManager();
        if (fm != null && !fm.isStateSaved()) {
            DownloadThemeDialogWithAd downloadDialog = new DownloadThemeDialogWithAd();
            Bundle download_bundles = new Bundle();
            download_bundles.putString("shortname", theme);
            download_bundles.putBoolean("isShared", appAttrib.shared_ct);
            download_bundles.putBoolean("isImage", appAttrib.isImage());
            download_bundles.putString("previewPor", appAttrib.preview_por);
            download_bundles.putBoolean("arg_show_ad", true);
            download_bundles.putBoolean("arg_open_local_after_download", true);
            // Themes with engine type 1 need the unitywallpaper feature module, so the dialog is
            // told to install it when the install manager does not list it.
            if (requiresUnityModuleInstall(shortname)) {
                download_bundles.putString("arg_module_to_install", "unitywallpaper");
            }

            downloadDialog.setArguments(download_bundles);
            downloadDialog.show(fm, TAG);
        }
        UserEventLogger userEventLogger = null;
        if (userEventLogger != null) {
            userEventLogger.logEvent("DownloadedWallpaper", "ClickDownload", theme);
        }
    }

    /**
     * Looks the shortname up across all sources. It returns false for an unknown shortname or any
     * engine type other than 1, and true only when the module is missing.
     */
    private boolean requiresUnityModuleInstall(String shortname) {
        AppAttrib attrib = ReadTopNewJson.getThemeAllSources(-1, shortname);
        if (attrib == null) {
            return false;
        }
        if (attrib.engineType != 1) {
            return false;
        }
        return !isUnityModuleInstalled();
    }

    private boolean isUnityModuleInstalled() {
        return installManager.getInstalledModules().contains("unitywallpaper");
    }

    /**
     * Builds a player only when none exists: auto-quality track selection, no controls, endless
     * repeat and the state listener. Each call with a non-empty video URL then prepares a fresh
     * media source, so a second call on a live player restarts loading. An empty URL switches to
     * the preview image and leaves the player unprepared.
     */
    private void initializeExoPlayer() {
        String s = appAttrib.shortname + " initializeExoPlayer";
        Context context = getContext();
        boolean needNewPlayer = (mExoPlayer == null);
        if (needNewPlayer) {
            // Create default track selector (auto quality)
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            mExoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            mExoPlayerView.setPlayer(mExoPlayer);
            mExoPlayerView.setUseController(false);// hide controls
            mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            mExoPlayer.addListener(exoEventListener);
            // Play-when-ready is set before prepare, so a current detail starts by itself as soon
            // as the media is ready, while other details load and wait.
            playVideo(isCurrentDetail);
        }
        if (StringUtils.isEmpty(getVideoUrl())) {
            loadPreviewImage();
            return;
        }
        // These views are made visible again because loadPreviewImage may have hidden them on an
        // earlier call or after a playback error.
        mExoContentParent.setVisibility(View.VISIBLE);
        mVideoBlackBarOverlay.setVisibility(View.VISIBLE);
        videoMarginTop.setVisibility(View.VISIBLE);
        // This is the MediaSource representing the media to be played.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(getVideoUrl()),
                buildDataSourceFactory(true), extractorsFactory, null, null);
        mExoPlayer.prepare(mediaSource);
        // The spinner stays up until the listener sees the ready state with play-when-ready.
        showLoadingProgress(true);
    }

    private boolean isFixedWidth() {
        return resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
    }

    /**
     * Only image themes or themes with a portrait preview get an image. Loading it hides the video
     * containers, and the spinner is hidden whether the load succeeds or fails. Nothing happens
     * once the fragment has no context.
     */
    private void loadPreviewImage() {
        if (appAttrib == null) {
            return;
        }
        if (appAttrib.isImage() || !StringUtils.isEmpty(appAttrib.preview_por)) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            String imageUrl = getPreviewImageUrl();
            Picasso.get()
                    .load(imageUrl)
                    .into(mExoPlayerImagePreview, new Callback() {
                        @Override
                        public void onSuccess() {
                            showLoadingProgress(false);
                        }

                        @Override
                        public void onError(Exception e) {
                            showLoadingProgress(false);
                        }
                    });
            // The video containers are hidden at once rather than in the Picasso callback, so the
            // image shows through even while it is still loading.
            mVideoBlackBarOverlay.setVisibility(View.INVISIBLE);
            videoMarginTop.setVisibility(View.GONE);
            mExoContentParent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared user themes use the shared-upload base that ServerUrls resolves, plus the portrait
     * preview name. Image themes use the live wallpaper server's images folder. All other themes
     * get the "_large" variant from createLargePreviewURL.
     */
    protected String getPreviewImageUrl() {
        String imageUrl = appAttrib.shared_ct ?
                ServerUrls.resolve("http://share.themes.example/usersupload/ctshare/") + appAttrib.preview_por :
                appAttrib.isImage() ? ServerUrls.getLiveWallpaperUrl(getContext()) + "images/" + appAttrib.preview_por :
                        createLargePreviewURL(appAttrib.preview_por);
        return imageUrl;
    }

    /**
     * The field is read into a local so the checks and the release all act on one instance. The
     * listener is removed before release so no state or error callbacks reach views afterwards. If
     * release throws, the exception is swallowed and the field keeps the old player, so the next
     * initialisation does not build a new one.
     */
    private void releaseExoPlayer() {
        final SimpleExoPlayer mExoPlayer = this.mExoPlayer;
        if (mExoPlayer == null) {
            return;
        }
        try {
            mExoPlayer.removeListener(exoEventListener);
            mExoPlayer.release();
            this.mExoPlayer = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isTopVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        String s = "onPause() " + appAttrib.shortname;
        // At or below API 23 the player lives from onResume to onPause. Above it, it lives from
        // onStart to onStop, because from API 24 a paused activity can still be visible in
        // multi-window mode.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            // Release player and restore the image.
            releaseExoPlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters here. Configs and the install manager come first, then the alert strings, then
     * the view models, and only then does the unlock ad get observers (bound to this fragment's
     * lifecycle) and start loading. The resize mode is chosen last, for onViewCreated to use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        split12 = DetailLayoutConfig.fetch();
        split34Discount = CustomMainConfig.load();
        installManager = SplitInstallManagerFactory.create(getContext());
        rewardedVideoIncompleteTitle = getString(R.string.rewarded_video_incomplete_title);
        rewardedVideoIncompleteBody = getString(R.string.rewarded_video_incomplete);
        textOk = getString(R.string.ok);
        rewardedAdsViewModel = ViewModelProviders.of(getActivity()).get(RewardedAdViewModel.class);
        unlockWithVideoViewModel = ViewModelProviders.of(this).get(UnlockWithVideoViewModel.class);
        unlockWithGemsOrVideoVM = ViewModelProviders.of(this).get(UnlockWithGemsOrVideoViewModel.class);
        // The explicit key keeps this instance apart from the default UnlockWithVideoViewModel
        // above.
        unlockVideoUnavailableVM = ViewModelProviders.of(this).get("UnlockVideoUnavailable", UnlockWithVideoViewModel.class);

        rewardedLoader = rewardedAdsViewModel.getUnlockAd();
        rewardedLoader.getRewardLiveData().observe(this, rewardedAdRewardObserver);
        rewardedLoader.getStatusLiveData().observe(this, rewardedAdStatusObserver);
        rewardedLoader.loadAd();


        if (AppPreferences.isPremiumPurchased(getContext())) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
        } else {
            resizeMode = DetailActionConfig.fetch().mode;
        }
    }

    private String readRewardedVideoAdUnit() {
        return getString(R.string.ads_rewarded_admob_unlock);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the unregister in onDetach. It happens here rather than in onAttach so that
        // subscribers run only once the view exists.
        BusUtils.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String s = "onResume() " + appAttrib.shortname;
        // Above API 23 onStart normally builds the player already, so this only rebuilds it when a
        // player is still missing. At or below API 23 it always runs, pairing with the release in
        // onPause.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mExoPlayer == null) {
            initializeExoPlayer();
        }
        // AutoDispose bound to this lifecycle ends subscriptions made in onResume at onPause, so
        // subscribing again on each resume does not stack observers.
        registerUnlockWithVideoObserver();
        registerUnlockWithGemsOrVideoObserver();
        registerUnlockVideoUnavailableObserver();

        // A theme already installed locally shows Apply instead of the download button and price.
        if (ThemeFolderManager.isThemeValid(getContext(), getThemePackageName(), readShortnameArgument())) {
            showApplyButton();
            hideDownloadButton();
            hidePrice();
        }

        // The flag is cleared before handling, so the completion step runs once even if onResume
        // fires again.
        if (isRewardedVideoCompleted) {
            isRewardedVideoCompleted = false;
            onRewardedVideoCompleted();
        }
    }

    /**
     * The same branch as a successful purchase: the onboarding variant records the shortname and
     * opens the local tab, otherwise the download dialog opens.
     */
    private void onRewardedVideoCompleted() {
        if (OnboardingSplitConfig.fetch().fifthFlag) {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
            goToLocalAndApply();
        } else {
            startDownload();
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. It needs an attached activity,
     * since getActivity() is dereferenced directly.
     */
    private void showToast(String message) {
        getActivity().runOnUiThread(() ->
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * The positive button shows the rewarded ad if it has loaded and otherwise offers the
     * video-unavailable dialog. Skip-ad pays the full price in gems when the balance covers it,
     * for example balance 50 and price 30 leaves 20, and then opens the download dialog. With too
     * few gems, nothing happens. Stream errors are ignored.
     */
    private void registerUnlockWithVideoObserver() {
        unlockWithVideoViewModel.getResults()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {
                        // fulfill unlock with video
                        if (rewardedLoader.isLoaded()) {
                            rewardedLoader.show(getActivity());

                        } else {
                            showUnlockVideoUnavailableDialog();
                        }
                    }
                    if (UnlockWithVideoViewModel.Result.BUTTON_SKIP_AD.equals(result)) {
                        boolean isEnoughGems = (GemManager.getInstance(getContext()).getBalance() >= appAttrib.price);
                        if (isEnoughGems) {
                            GemManager.getInstance(getContext()).changeBalance(-appAttrib.price, GemManager.SpentCreditsContentType.livewallpaper, appAttrib.shortname);
                            startDownload();
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Buy-gems opens the shop in a child fragment. Watch-video follows the same
     * loaded-or-unavailable rule as the unlock-with-video positive button.
     */
    private void registerUnlockWithGemsOrVideoObserver() {
        unlockWithGemsOrVideoVM.getResults()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (UnlockWithGemsOrVideoViewModel.Result.BUTTON_BUY_GEMS.equals(result)) {
                        ThemeActions.openShop(getChildFragmentManager(), false);
                    } else if (UnlockWithGemsOrVideoViewModel.Result.BUTTON_WATCH_VIDEO.equals(result)) {
                        if (rewardedLoader.isLoaded()) {
                            rewardedLoader.show(getActivity());

                        } else {
                            showUnlockVideoUnavailableDialog();
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Pays with gems at a possibly discounted price, then records the purchase and applies it, or
     * opens the download dialog. With too few gems it opens either the get-gems dialog or the shop
     * tab, depending on a feature flag, and passes the price needed.
     */
    private void registerUnlockVideoUnavailableObserver() {
        unlockVideoUnavailableVM.getResults()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {
                        // send to shop
                        int appPrice = appAttrib.price;
                        if (split34Discount.hidden && split34Discount.level == 1 && RewardUtils.isDiscountAvailable(getContext())) {
                            // The compound assignment casts the float result back to int by
                            // truncating. Price 40 becomes 40 - 30.0 = 10, and price 30 becomes 30
                            // - 22.5 = 7.5, which truncates to 7, the same as getAppPrice.
                            appPrice -= (appAttrib.price * 0.75f);
                        }
                        boolean isEnoughGems = (GemManager.getInstance(getContext()).getBalance() >= appPrice);
                        if (isEnoughGems) {
                            GemManager.getInstance(getContext()).changeBalance(-appPrice, GemManager.SpentCreditsContentType.livewallpaper, appAttrib.shortname);
                            if (OnboardingSplitConfig.fetch().fifthFlag) {
                                OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
                                goToLocalAndApply();
                            } else {
                                startDownload();
                            }
                        } else {
                            if (FeatureFlagsConfig.load().enabled) {
                                ThemeActions.showGetGemsDialog(getContext(), (appPrice));
                            } else {
                                ThemeActions.showShopFragmentWithTab(getChildFragmentManager(), (appPrice));
                            }
                        }
                    }
                }, throwable -> {
                });
    }


    @Override
    public void onStart() {
        String s = "onStart() " + appAttrib.shortname;
        super.onStart();
        // The above-API-23 half of the player lifecycle, matched by the release in onStop.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializeExoPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String s = "onStop() " + appAttrib.shortname;
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            // Release player and restore the image.
            releaseExoPlayer();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The bus throws when asked to unregister an object it never registered, for instance
            // when the fragment detaches before onActivityCreated, so that exception is ignored.
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {
            // just do nothing
        }
    }

    /**
     * Does nothing without a view or view handler. The delay is random, 500 to 1499 ms; a
     * nextFloat of 0.73 gives 730 + 500 = 1230 ms. It uses the view's handler, not the handler
     * field, so setCurrent does not cancel it; instead isCurrentDetail is checked again when it
     * fires.
     */
    protected void doPostponeVideoReward() {
        if (getView() == null || getView().getHandler() == null) {
            return;
        }

        Random r = new Random();
        getView().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCurrentDetail) {
                    setUpVideoReward();
                }
            }
        }, (int) (r.nextFloat() * 1000) + 500);
    }

    @Subscribe
    public void on(ScreenChangeEvent event) {
        // This is true only when the event's screen is shown by this fragment instance. onAttach
        // starts it as true.
        isTopVisible = event.screen != null && equals(event.screen.getFragment());
    }


    /**
     * Empty hook for subclasses. It runs only from doPostponeVideoReward, and only while this
     * detail is still current.
     */
    protected void setUpVideoReward() {

    }

    protected void setUpHint() {

    }

    /**
     * Empty hook for subclasses. setupView calls it right after the title is filled in.
     */
    protected void setUpAd() {

    }

    /**
     * Asks the server for themes similar to this one. A null or empty list, or a parse failure
     * (which is also logged), falls back to the same-category carousel. A network error falls back
     * as well, but only while the view exists, posting the call to the view's thread.
     */
    private void setUpSimilarApps() {
        if (appAttrib == null) {
            return;
        }
        RequestManager.doStringRequest(ServerUrls.getLiveWallpaperRoot() + "getsimilar.php?t=" + appAttrib.shortname, getContext(), response -> {
            try {
                Gson gson = new GsonBuilder().create();
                List<AppAttrib> themes = gson.fromJson(response, new TypeToken<List<AppAttrib>>() {
                }.getType());
                if (themes == null || themes.size() <= 0) {
                    // fallback to tag
                    setUpCarouselWithSameCategory();
                    return;
                }
                setUpCarouselWithThemes(themes);

            } catch (Exception e) {
                CrashReporter.logException(e);
                setUpCarouselWithSameCategory();
            }

        }, error -> {
            if (getView() == null) {
                return;
            }
            getView().post(new Runnable() {
                @Override
                public void run() {
                    setUpCarouselWithSameCategory();
                }
            });
        }, "getsimilar.php");
    }

    /**
     * Empty public hook. The similar-themes request falls back to it.
     */
    public void setUpCarouselWithSameCategory() {

    }

    /**
     * Themes unknown to the local theme data are removed first, so every card can open a detail.
     * The container is looked up through getView(), so this needs an existing view.
     */
    private void setUpCarouselWithThemes(List<AppAttrib> themes) {
        List<AppAttrib> nonExistedThemes = new ArrayList<>();
        for (AppAttrib theme : themes) {
            AppAttrib attrib = ReadTopNewJson.getThemeAllSources(-1, theme.shortname);
            if (attrib == null) {
                nonExistedThemes.add(theme);
            }
        }
        themes.removeAll(nonExistedThemes);

        FrameLayout categoryContainer = getView().findViewById(R.id.carouselContainer);
        categoryContainer.setVisibility(View.VISIBLE);
        AppCardList topAppList = new AppCardList();
        String name = getString(R.string.category_name_similar);
        topAppList.load(
                getContext(),
                name,
                themes,
                new ThemeCardData.CoverClickListener() {
                    @Override
                    public void onClickCover(ThemeCardData themeCardData, int position) {
                        Bundle bundle = new Bundle();
                        String place = "THEME_SIMILAR";
                        bundle.putString("place", place);
                        bundle.putString("theme", themeCardData.getShortName());
                        AnalyticsEvent.logWithParams("COVER_CLICKS", bundle);
                        if (Config.DETAIL_CAROUSEL.isEnabled()) {
                            BusUtils.getBus().post(new DetailCarouselFragment.DetailCarouselSelectAppEvent(themeCardData.getShortName()));
                        } else {
                            ThemeActions.openThemeDetailScreen(BaseDetailFragment.this.getContext(),
                                    themeCardData.getShortName(),
                                    DetailSource.SIMILAR,
                                    position,
                                    BaseDetailFragment.this.readShortnameArgument(),
                                    themeCardData.hasPairedLiveWallpaper()
                            );
                        }

                    }
                },
                null);
        // The view is created and bound only when at least one theme survived the filter, so an
        // empty result leaves the container visible but empty.
        if (!topAppList.isEmpty()) {
            View topAppListView = topAppList.getViewHelper().createView(categoryContainer, topAppList);
            categoryContainer.addView(topAppListView);
            topAppList.getViewHelper().bindView(topAppListView, topAppList);
        }
    }


    /**
     * Passing the shared meter makes downloads report bandwidth to the adaptive track selection.
     * Passing false would give it no meter.
     */
    private DataSource.Factory buildDataSourceFactory(
            boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(),
                "exoplayeragent"), useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    // Sizes the player to the screen width, keeping the keyboard aspect ratio.
    private void computeVideoPlayerSize() {
        //Find screen size
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        //First get the layout params of that view, change it and reset it again.
        final ViewGroup.LayoutParams layoutParams = mExoPlayerView.getLayoutParams();
        layoutParams.width = width;
        // The int cast drops the fraction, for example 787.76 px becomes 787 px. The layout is
        // then invalidated and requested again so the new size takes effect.
        layoutParams.height = (int) (width / KEYBOARD_ASPECT_RATIO);

        mExoPlayerView.setLayoutParams(layoutParams);

        mExoPlayerView.invalidate();
        mExoPlayerView.requestLayout();
    }

    /**
     * Inserts "_large" before the last dot, so "ocean.jpg" becomes "ocean_large.jpg". A name with
     * no dot makes lastIndexOf return -1, and insert then throws StringIndexOutOfBoundsException.
     */
    private String createLargePreviewURL(String fileName) {
        int indexOf = fileName.lastIndexOf(".");
        StringBuilder largePreview = new StringBuilder(fileName).insert(indexOf, "_large");
        String url = ServerUrls.getLiveWallpaperUrl(getContext()) + "images/" + largePreview.toString();
        return url;
    }

    @Override
    public String provideTitle(Context context) {
        // Inside the carousel the title is empty, so only a standalone detail shows the themes
        // title.
        return isInsideCarousel() ? "" : context.getResources().getString(R.string.title_themes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // split12 is set in onCreate, which runs before this, and its priority is used as a colour
        // resource ID.
        int applyTextColor = ContextCompat.getColor(getContext(), split12.priority);

        btnDownload = (TextView) view.findViewById(R.id.fragment_detail_download_btn);
        btnDownload.setOnClickListener(onClickDownload);
        btnDownload.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        btnDownload.setText(R.string.btn_unlock);

        btnApplyTheme = (TextView) view.findViewById(R.id.apply_free);
        btnApplyTheme.setOnClickListener(v -> applyLiveWallpaperTheme());
        btnApplyTheme.setTextColor(applyTextColor);
        // Apply starts hidden. onResume shows it for a theme that is already installed.
        hideApplyButton();

        priceBackground = view.findViewById(R.id.detail_price_background);
        priceText = (TextView) view.findViewById(R.id.txtPrice);
        priceTextDiscounted = (TextView) view.findViewById(R.id.txtPriceDiscounted);
        priceStrikethrough = view.findViewById(R.id.priceStrikethrough);
        priceGem = view.findViewById(R.id.iconGem);
        lockedWithVideoIcon = view.findViewById(R.id.fragment_detail_video_icon);
        icPremium = view.findViewById(R.id.ic_premium);

        hideLockedWithVideoIcon();


        // Runs before the player views are looked up. It loads appAttrib and fills the title
        // through getView(), which is already set when onViewCreated runs.
        setupToolbar();

        if (Config.DETAIL_PAGE_SWIPE_INSIDE.isEnabled()) {
            view.setOnTouchListener(new SwipeGestureListener(getContext()) {
                @Override
                public void onSwipeRight() {
                    if (appAttribPrevious != null) {
                        ThemeActions.openDetailScreen(BaseDetailFragment.this.getContext(),
                                appAttribPrevious.shortname,
                                DetailSource.DETAIL_PREVIOUS,
                                getSourcePosition(),
                                getSourceDetail(),
                                appAttribPrevious.paired_livewallpaper != null || appAttribPrevious.paired_keyboard_video != null,
                                true,
                                false
                        );
                    }
                }

                @Override
                public void onSwipeLeft() {
                    if (appAttribNext != null) {
                        ThemeActions.openDetailScreen(BaseDetailFragment.this.getContext(),
                                appAttribNext.shortname,
                                DetailSource.DETAIL_PREVIOUS,
                                getSourcePosition(),
                                getSourceDetail(),
                                appAttribNext.paired_livewallpaper != null || appAttribNext.paired_keyboard_video != null,
                                false,
                                true
                        );
                    }
                }
            });
        }

        // find views
        mExoPlayerView = (SimpleExoPlayerView) view.findViewById(R.id.fragment_detail_video_view);
        // The preview image, content frame and spinner are looked up inside the player view's own
        // layout. The black-bar overlay and top margin come from the fragment layout.
        mExoPlayerImagePreview = (ImageView) mExoPlayerView.findViewById(R.id.exo_image_preview);
        mExoContentParent = (AspectRatioFrameLayout) mExoPlayerView.findViewById(R.id.exo_content_frame);
        mVideoBlackBarOverlay = view.findViewById(R.id.fragment_detail_hide_black_margins);
        videoMarginTop = view.findViewById(R.id.fragment_detail_video_margin_top);
        mExoPlayerLoadingProgress = mExoPlayerView.findViewById(R.id.exo_shutter);
        // Fixed width sizes the player from the screen width. Any other mode is applied to the
        // content frame instead.
        if (isFixedWidth()) {
            computeVideoPlayerSize();
        } else {
            mExoContentParent.setResizeMode(resizeMode);
        }
    }

    /**
     * Hides the price area, amount, gem icon, discounted amount and strikethrough, leaving no room
     * for any of them.
     */
    protected void hidePrice() {
        priceBackground.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);
        priceGem.setVisibility(View.GONE);
        priceTextDiscounted.setVisibility(View.GONE);
        priceStrikethrough.setVisibility(View.GONE);
    }

    /**
     * Only in the onboarding variant, and only for engine-based themes (isTypeUnity or
     * isTypeLibGdx3D) whose shortname is not yet recorded as purchased, does Apply first ask for
     * payment. Every other case goes straight to the local tab.
     */
    protected void applyLiveWallpaperTheme() {
        UiEvents.logFlurryEvent(UiEvents.btnClickApply);

        if (OnboardingSplitConfig.fetch().fifthFlag) {
            if (!OnboardingPrefs.getPurchasedWlpShortnames(requireContext()).contains(appAttrib.shortname)) {
                if (appAttrib.isTypeUnity() || appAttrib.isTypeLibGdx3D()) {
                    askForPayment();
                    return;
                }
            }
        }
        goToLocalAndApply();
    }

    /**
     * A rewarded shortname equal to this theme counts as paid, so it is recorded and applied.
     * Otherwise a price of exactly 30 opens the unlock-with-video dialog, and any other price
     * starts a store purchase. If that purchase cannot even start, the fail handler runs right
     * away. purchaseTransaction is the one setUpRatingView took from the subclass.
     */
    protected void askForPayment() {
        String shortname = RewardUtils.getRewardedShortname(getContext());
        if (StringUtils.isNotEmpty(shortname) && appAttrib.shortname.equals(shortname)) {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
            goToLocalAndApply();
        } else {
            if (appAttrib.price == 30) {
                showUnlockWithVideoDialog();
            } else {
                boolean result = purchaseTransaction.doAskForPurchase(onPurchaseResult);
                if (!result) {
                    purchaseTransaction.doOnFailPurchase();
                }
            }
        }
    }

    protected int getAppPrice() {
        // Price 40 gives (int)(40 - 30.0f) = 10. Without the hidden level-1 config and an
        // available discount, the full price is returned.
        if (split34Discount.hidden && RewardUtils.isDiscountAvailable(getContext()) && split34Discount.level == 1) {
            int price = appAttrib.price;
            return (int) (price - price * 0.75f);
        }
        return appAttrib.price;
    }

    private void showUnlockWithVideoDialog() {
        // Compares the balance with the undiscounted price, and the dialog uses that result to
        // decide whether to offer the gem option.
        boolean isEnoughGems = (GemManager.getInstance(getContext()).getBalance() >= appAttrib.price);
        UnlockWithVideoDialog.newInstance(appAttrib.title, isEnoughGems).show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }

    private void showUnlockVideoUnavailableDialog() {
        UnlockVideoUnavailableDialog.newInstance(appAttrib.price).show(getChildFragmentManager(), "UnlockVideoUnavailableDialog");
    }

    private void showUnlockWithGemsOrVideoDialog() {
        // Both values are GemManager conversions of the price: one adjusted for what the user
        // owns, one as the base unit count.
        int userPrice = GemManager.getUnitsOwned(getContext(), appAttrib.price);
        int basePrice = GemManager.unitsForGems(appAttrib.price);
        UnlockWithGemsOrVideoDialog.newInstance(appAttrib.title, userPrice, basePrice)
                .show(getChildFragmentManager(), "UnlockWithGemsOrVideoDialog");
    }

    /**
     * Needs arguments, since getArguments() is dereferenced directly. A missing "tab" key reads as
     * 0.
     */
    protected int getTab() {
        return getArguments().getInt("tab");
    }

    /**
     * For example, shortname "ocean" gives "com.privolor.livewallpaper.ocean". Folder checks and the
     * local tab use this form.
     */
    protected String getThemePackageName() {
        return "com.privolor.livewallpaper." + readShortnameArgument();
    }

    /**
     * Switches to the main pager and then asks it to open the local tab, carrying this theme's
     * package name.
     */
    private void goToLocalAndApply() {
        ThemeActions.navigateTo(Screen.MainPager);
        BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL, getThemePackageName()));
    }

    /**
     * Logs the click and opens the theme's Play Store page.
     */
    public static boolean doDownloadFree(Context context, String shortname, String place, int position, String source,
                                         String adPlace, boolean adEnabled, boolean hasLiveWallpaper) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("place", place);
            bundle.putString("has_livewallpaper", hasLiveWallpaper ? "yes" : "no");
            bundle.putString("label", shortname);
            AnalyticsEvent.logWithParams("GPLAY_CLICKS", bundle);
            // The referrer value is percent-encoded so its own parameters stay inside the single
            // referrer parameter of the store link. The place is lowercased, and any exception,
            // including a null place, is logged and reported as false.
            Uri uri = Uri.parse("market://details?id=com.privolor.livewallpaper." + shortname + "&referrer=utm_source%3D"
                    + context.getPackageName() + "%26utm_medium%3D" + place.toLowerCase()
                    + "%26utm_term%3Ddownload%252Bfree");
            String s = "doDownloadFree adEnabled " + adEnabled + " isAdLoadedInterstitial "
                    + AdManager.getInstance().isInterstitialReady(context, FacebookInterstitialId.getInterstitialId());
            return ThemeActions.openStoreWithInterstitial(context, FacebookInterstitialId.getInterstitialId(), adPlace, shortname,
                    "cover", uri, adEnabled);
        } catch (Exception e) {
            CrashReporter.logException(e);
            return false;
        }
    }

    protected String getVideoUrl() {
        // A cached value is returned at once, including "" for themes without video.
        if (videoId != null) {
            return videoId;
        }

        try {
            String videoLink = null;
            if (appAttrib == null) {
                if (readShortnameArgument() == null) {
                    RuntimeException error = new RuntimeException("getVideoId, wholeThemeReset name is null !!!");
                    CrashReporter.logException(error);
                } else {
                    // Loads the theme lazily when this runs before setupToolbar. If it is still
                    // null, the next dereference throws, which is caught below, and the method
                    // returns null without caching, so the next call tries again.
                    appAttrib = ReadTopNewJson.getThemeAllSources(getTab(), readShortnameArgument());
                }
            }
            // An empty preview_video or the literal "none" both mean no video, cached as "". With
            // flagK the URL comes from the live-photo template filled with the shortname;
            // otherwise it is the base server's videos folder plus the video file name.
            if (!StringUtils.isEmpty(appAttrib.preview_video) && !appAttrib.preview_video.equals("none")) {
                videoLink = appAttrib.preview_video;
                if (split12.flagK) {
                    videoId = ServerUrls.getLiveWallpaperUrl(getContext()) + "livephotos/" +
                            getString(R.string.shortname_livephoto_template, appAttrib.shortname);
                } else {
                    videoId = ServerUrls.getBaseUrl(getContext()) + "videos/" + videoLink;
                }
            } else {
                videoId = "";
            }
            return videoId;
        } catch (Exception e) {
            CrashReporter.logException(e);
            return null;
        }
    }

    /**
     * Returns "" rather than null when there are no arguments or no "themeName" key.
     */
    protected String readShortnameArgument() {
        Bundle data = getArguments();
        if (data == null) {
            return "";
        }
        String shortname = data.getString("themeName", "");
        return shortname;
    }


    @Override
    public void setCurrent(boolean currentCard) {
        isCurrentDetail = currentCard;
        if (isCurrentDetail) {
            handler.removeCallbacksAndMessages(null);
        }
        playVideo(isCurrentDetail);
    }

    private boolean getHasLiveWallpaper() {
        return getArguments().getBoolean("has_livewallpaper");
    }

    private String getSourceSection() {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey("sourceSection")) {
            return "";
        }
        return arguments.getString("sourceSection");
    }

    /**
     * Defaults to 0 when no arguments or key exist. The swipe handlers pass it on to the next
     * detail.
     */
    private int getSourcePosition() {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey("sourcePosition")) {
            return 0;
        }
        return arguments.getInt("sourcePosition");
    }

    /**
     * Defaults to "". The swipe handlers pass it on as the origin of the next detail.
     */
    private String getSourceDetail() {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey("sourceDetail")) {
            return "";
        }
        return arguments.getString("sourceDetail");
    }

    /**
     * Does nothing without a player. A paused player keeps its loaded media and position.
     */
    private void playVideo(boolean play) {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(play);
        }
    }

    // show loading progress UI
    private void showLoadingProgress(boolean show) {
        String s = appAttrib.shortname + " showLoadingProgress - " + show;
        // need to call this method from the main thread.
        mExoPlayerLoadingProgress.post(new Runnable() {
            @Override
            public void run() {
                mExoPlayerLoadingProgress.setVisibility(show ?
                        View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private boolean isInsideCarousel() {
        // False when there are no arguments or the flag is missing.
        return getArguments() != null && getArguments().getBoolean("insideCarousel", false);
    }

    protected boolean isDeepLink() {
        // Needs arguments; a missing key reads as false.
        return getArguments().getBoolean("deepLink");
    }

    /**
     * Without arguments nothing is loaded and appAttrib stays null. The theme is looked up by tab
     * and shortname, with the serialized AppAttrib argument as a fallback. If both fail, the error
     * is logged and the screen goes back. Neighbours and views are set up only on success.
     */
    protected void setupToolbar() {
        if (getArguments() != null) {
            int tab = getTab();
            String themeName = readShortnameArgument();
            if (themeName == null) {
                showToast("no wholeThemeReset selected ");
                getActivity().onBackPressed();
                return;
            }
            appAttrib = ReadTopNewJson.getThemeAllSources(tab, themeName);
            // a theme picked from a filtered list is passed in the arguments instead
            if (appAttrib == null && getArguments() != null && getArguments().getSerializable("appAttrib") != null)
                appAttrib = (AppAttrib) getArguments().getSerializable("appAttrib");

            if (appAttrib == null) {
                RuntimeException error = new RuntimeException("can't open wholeThemeReset " + themeName);
                CrashReporter.logException(error);
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return;
            }
            appAttribPrevious = ReadTopNewJson.GetInstance().getPreviousApp(appAttrib);
            appAttribNext = ReadTopNewJson.GetInstance().getNextApp(appAttrib);
            setupView();
        }
    }

    /**
     * The title and purchase transaction are set before the ad hook runs, so subclasses can rely
     * on them in setUpAd.
     */
    protected void setupView() {
        setUpRatingView();
        setUpAd();

        String packId = appAttrib.paired_livewallpaper;
        if (packId != null) {
            packId.equals("none");
        }
    }

    /**
     * Needs an existing view. The purchase transaction comes from the subclass only when the
     * local-disk themes feature is on; otherwise askForPayment has none.
     */
    protected void setUpRatingView() {
        mTitle = (TextView) getView().findViewById(R.id.txtTitle);
        mTitle.setText(appAttrib.title);

        if (Config.THEMES_FROM_LOCAL_DISK.isEnabled()) {
            ActionCallback applyCallback = this::applyLiveWallpaperTheme;
            ActionCallback downloadCallback = new ActionCallback() {
                @Override
                public void callback() {
                    setDownloaded(true);
                }
            };
            purchaseTransaction = getPurchaseTransaction();
        }
    }

    /**
     * Runs again when this detail returns to the top: the title is refreshed and a fresh purchase
     * transaction is fetched.
     */
    public void onReturnedToTop() {
        setUpRatingView();
    }

    /**
     * The StoreItem that askForPayment and onPurchaseResult use for purchases.
     */
    protected abstract StoreItem getPurchaseTransaction();

    /**
     * Compares the argument with the package form from getThemePackageName, not the raw shortname.
     * Only a match swaps to the Apply state.
     */
    protected void showApplyButtonForShortname(String shortname) {
        if (!getThemePackageName().equals(shortname)) {
            return;
        }
        showApplyButton();
        hideDownloadButton();
        hidePrice();
    }

    protected void showApplyButton() {
        btnApplyTheme.setVisibility(View.VISIBLE);
    }

    protected void hideApplyButton() {
        btnApplyTheme.setVisibility(View.GONE);
    }

    protected void hideDownloadButton() {
        btnDownload.setVisibility(View.GONE);
    }

    protected void hideLockedWithVideoIcon() {
        lockedWithVideoIcon.setVisibility(View.GONE);
    }

    protected void showLockedWithVideoIcon() {
        lockedWithVideoIcon.setVisibility(View.VISIBLE);
    }


    @Subscribe
    public void on(FragmentAttachEvent event) {
    }

    private String getViewTag() {
        return "Detail";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_detail_video;
    }

    @Override
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }
}
