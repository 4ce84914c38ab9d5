/*
 * Detail screen for one caller theme: it plays the theme's preview video in a child
 * ExoPlayerFragment, shows a native ad, and offers a button that either downloads the theme or
 * applies it. The button's label and action depend on whether ThemeFolderManager already has the
 * theme or it is the built-in one. Applying needs the draw-over-apps permission; without it the
 * screen sets an applying flag, sends the user to settings, and applies the theme on a later
 * onResume once the permission is present. The preview player's state stream gates both the ad and
 * the active badge, and the badge follows a BehaviorSubject fed by markApplied.
 */
package com.privolor.caller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.state.components.CallScreenDownloadComplete;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

public class CallerThemeDetail extends BaseFragment {

    private static final String ARG_WALLPAPER_SHORTNAME = "arg_wallpaper_shortname";
    private static final String ARG_WALLPAPER_VIDEO_URL = "arg_wallpaper_video_url";
    private static final String ARG_FRAGMENT_TITLE = "arg_fragment_title";
    private String videoUrl;
    private String themeName;
    private CallerViewModel viewModel;
    private ViewGroup smallNativeContainer;
    private ViewGroup bigNativeContainer;
    /**
     * As a BehaviorSubject it replays its latest value, so the badge state survives the
     * resubscription made on every onResume.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> stateSubject;
    private View activeBadge;
    private TextView downloadButton;

    private Handler handler;
    private EventLogger themeHelper;
    /**
     * Set when the user is sent to the overlay settings and read by applyIfPermitted on return;
     * create and read it only through getApplyingFlag.
     */
    private MutableLiveData<Boolean> applyingFlag;
    /**
     * Taken from the player in onViewCreated and read by the observers started in onResume, which
     * the lifecycle always runs later.
     */
    private Observable<ExoPlayerFragment.State> stateStream;

    public static CallerThemeDetail newInstance(String arg_wallpaper_shortname, String arg_wallpaper_video_url, String title) {
        CallerThemeDetail fragment = new CallerThemeDetail();
        Bundle args = new Bundle();
        args.putString(ARG_WALLPAPER_SHORTNAME, arg_wallpaper_shortname);
        args.putString(ARG_WALLPAPER_VIDEO_URL, arg_wallpaper_video_url);
        args.putString(ARG_FRAGMENT_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        // Scoped to the activity, so the ad state, download events and theme selection are shared
        // with other fragments of the same activity.
        viewModel = ViewModelProviders.of(getActivity()).get(CallerViewModel.class);
        themeHelper = new EventLogger(getContext());
        if (hasArguments()) {
            readArguments();
        }

        // If this theme is already the selected one, true is pushed before any view exists; the
        // subject holds it until observePreviewState subscribes. When there are no arguments,
        // themeName is null and the comparison is false.
        if (isCurrentTheme()) {
            markApplied();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AutoDispose ends each subscription made here at onPause, which is why they are made
        // again on every resume.
        applyTitle();
        updateDownloadButton();
        observePreviewState();
        observeAds();
        observeDownloads();
        // Runs after the observers are in place, so a return from the overlay settings applies the
        // theme and the badge updates right away.
        applyIfPermitted();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_caller_theme_detail;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        smallNativeContainer = view.findViewById(R.id.detail_native_small);
        smallNativeContainer.setVisibility(View.GONE);
        bigNativeContainer = view.findViewById(R.id.detail_native_big);
        bigNativeContainer.setVisibility(View.GONE);

        downloadButton = view.findViewById(R.id.detail_download);
        downloadButton.setOnClickListener(downloadClickListener);
        activeBadge = view.findViewById(R.id.active_badge);
        activeBadge.setVisibility(View.GONE);
        ExoPlayerFragment videoPlayer = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        // The stream is captured before the transaction commits, so observers can attach before
        // the player emits anything.
        stateStream = videoPlayer.getStateStream();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.detail_video, videoPlayer, "ExoPlayerFragment");
        transaction.commit();

        themeHelper.logCallScreenDetailShown(themeName);
    }

    private void updateDownloadButton() {
        int resId = R.string.apply;
        // Gives "Apply" when the theme is on disk or is the built-in one; for example, an
        // undownloaded theme "abc" gets "Download".
        boolean downloaded = ThemeFolderManager.hasCallerTheme(getContext(), themeName);
        boolean builtIn = "coloredlinesanimatedcaller".equals(themeName);
        if (!downloaded && !builtIn) {
            resId = R.string.download;
        }
        downloadButton.setText(resId);
    }

    private void applyTitle() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String title = args.getString(ARG_FRAGMENT_TITLE);
        setTitle(title);
    }

    /**
     * Both the shortname and video keys are required, while the title is optional and read
     * separately in applyTitle.
     */
    private boolean hasArguments() {
        Bundle args = getArguments();
        return args != null && args.containsKey(ARG_WALLPAPER_SHORTNAME) && args.containsKey(ARG_WALLPAPER_VIDEO_URL);
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Bundle.getString with a default returns "" both for a missing key and for a stored null.
        themeName = args.getString(ARG_WALLPAPER_SHORTNAME, "");
        videoUrl = args.getString(ARG_WALLPAPER_VIDEO_URL, "");
    }

    private boolean hasNativeAds() {
        // The ad counts as shown when either container has a child, which stops later resumes from
        // subscribing for another ad.
        boolean smallVisible = smallNativeContainer != null && (smallNativeContainer.getChildCount() > 0);
        boolean bigVisible = bigNativeContainer != null && (bigNativeContainer.getChildCount() > 0);
        return smallVisible || bigVisible;
    }

    private void setTitle(String fragmentTitle) {
        if (StringUtils.isEmpty(fragmentTitle)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(fragmentTitle);
            }
        }
    }

    /**
     * Pairs the first non-empty ad holder from the view model with a ready preview, meaning the
     * first frame was rendered or the preview image was shown. combineLatest emits only after both
     * streams have emitted, and it emits again for each later ready state, each time passing the
     * same holder to displayAd.
     */
    private void observeAds() {
        if (hasNativeAds()) {
            return;
        }
        Observable<NativeAdHolder2> adHolderStream =
                viewModel.getAdState()
                        .filter(nativeAdHolder2 -> !nativeAdHolder2.isEmpty).firstElement()
                        .toObservable();
        Observable<ExoPlayerFragment.State> previewStream =
                stateStream
                .filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state) || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state));
        // the ad is shown only once the preview has rendered
        Observable.combineLatest(adHolderStream, previewStream, (holder, state) -> holder)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::displayAd, e -> {/*ignore*/});
    }

    /**
     * Only AdMob ads are rendered; a holder without one leaves both containers hidden.
     */
    private void displayAd(NativeAdHolder2 holder) {
        if (holder.isEmpty) {
            return;
        }
        if (holder.hasAdMobAd()) {
            displayAdmobNative(holder.adMobAd);
        }
    }

    private void displayAdmobNative(NativeAd ad) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(ad, R.layout.admob_native_big);
        // Clearing the container first makes repeated emissions replace the ad instead of stacking
        // copies of it.
        bigNativeContainer.removeAllViews();
        bigNativeContainer.addView(adView);
        bigNativeContainer.setVisibility(View.VISIBLE);

        setupCallToAction(adView);
    }

    private String getVideoPreviewUrl() {
        // The argument is appended exactly as given, with no extension added.
        return ServerUrls.getLiveWallpaperUrl(getContext()) + "callerthemes/" + videoUrl;
    }

    private String getImagePreviewUrl() {
        return "wallpaper";
    }

    private void observePreviewState() {
        // Waits for the first ready preview state and only then subscribes to the subject, which
        // replays its latest value. For example, the true pushed in onCreate shows the badge as
        // soon as the preview is ready. Each later markApplied call also shows it.
        stateStream
                .filter(state -> ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state) || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state))
                .firstElement().ignoreElement()
                .andThen(stateSubject)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(visible -> {
                    activeBadge.setVisibility(visible
                            ? View.VISIBLE : View.GONE);
                }, e -> {/*ignore*/});
    }

    private void observeDownloads() {
        viewModel
                .getStateStream()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(event -> {
                    // A finished download marks the event consumed and refreshes the label, so the
                    // button turns from "Download" into "Apply".
                    if (event.has(CallScreenDownloadComplete.class)) {
                        event.markConsumed();
                        updateDownloadButton();
                    }
                }, e -> {/*ignore*/});
    }


    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                boolean downloaded = ThemeFolderManager.hasCallerTheme(getContext(), themeName);
                boolean builtIn = "coloredlinesanimatedcaller".equals(themeName);
                // Same downloaded-or-built-in test as updateDownloadButton, so the action always
                // matches the label shown.
                if (!downloaded && !builtIn) {
                    DownloadingCallerThemeDialog dialog = DownloadingCallerThemeDialog.newInstance(themeName);
                    dialog.show(getChildFragmentManager(), "CallerThemeDetail");
                    themeHelper.logCallerAnimationDownload(themeName);
                } else {
                    if (!CallerPermissions.canDrawOverlays(getContext())) {
                        requestOverlayPermission();
                    } else {
                        applyTheme();
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    private void requestOverlayPermission() {
        try {
            // postValue sets the flag asynchronously on the main thread; applyIfPermitted reads it
            // on the resume that follows the settings screen.
            getApplyingFlag().postValue(true);
            checkOverlayPermission();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            // Started from the activity, so any activity result goes to the activity rather than
            // to this fragment.
            getActivity().startActivityForResult(intent, 9797);
            handler.postDelayed(() -> CallerPermissions.showDrawOverAppsHint(getContext()), 700);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void applyTheme() {
        viewModel.selectTheme(themeName);
        markApplied();
        themeHelper.logThemeApplied(themeName);
    }

    /**
     * Defer makes each subscription read the permission at that moment instead of when this method
     * was called. Each value the timeout-wrapped stream emits reopens the main screen through
     * AppHelper.openMainFresh, whether the permission was granted or not.
     */
    private void checkOverlayPermission() {
        Observable<Boolean> permissionStream =
                Observable.defer(() -> Observable.just(CallerPermissions.canDrawOverlays(getContext())));
        CallerPermissions
                .applyRequestTimeout(permissionStream)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hasPermissions -> {
                    AppHelper.openMainFresh(getContext());
                }, e -> {/*ignore*/}, () -> {});
    }

    private void setupCallToAction(View adView) {
        View appInstallCallToActionView = adView.findViewById(R.id.appinstall_call_to_action);
        View contentcallToActionView = adView.findViewById(R.id.contentad_call_to_action);
        // Uses the first call-to-action view found: the app-install id, then the content id, then
        // the generic one.
        View callToActionView = appInstallCallToActionView != null
                ? appInstallCallToActionView : contentcallToActionView != null
                ? contentcallToActionView : adView.findViewById(R.id.call_to_action);
        if (callToActionView != null) {
            BounceAnimations.playBounce(callToActionView);
        }
    }

    private void markApplied() {
        stateSubject.onNext(true);
    }

    private void applyIfPermitted() {
        // Applies only when the flag was set and the permission is now granted; the flag is
        // cleared first so a later resume does not apply the theme again.
        if (isApplying() && CallerPermissions.canDrawOverlays(getContext())) {
            getApplyingFlag().setValue(false);
            applyTheme();
        }
    }

    private boolean isApplying() {
        Boolean value = getApplyingFlag().getValue();
        if (value == null) {
            return false;
        }
        return value;
    }

    private MutableLiveData<Boolean> getApplyingFlag() {
        if (applyingFlag == null) {
            applyingFlag = new MutableLiveData<>();
            // Because of postValue, getValue returns null until the posted value arrives, and
            // isApplying treats null as false.
            applyingFlag.postValue(false);
        }
        return applyingFlag;
    }

    private boolean isCurrentTheme() {
        String current = CallerSettings.getSelectedCallerTheme(getContext());
        // Compares the saved selection with this screen's shortname.
        return current.equals(themeName);
    }
}
