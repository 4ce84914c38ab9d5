/*
 * Shows a dialog that runs up to three stages in order and reports their combined progress:
 * installing the unitywallpaper feature module, downloading and unzipping the theme package, and
 * fetching a VFX package. onCreate reads the arguments and either requests the module install or
 * marks that stage done in advance. onResume builds a chain that concatenates the install subject,
 * the download subject and the VFX download, so each stage starts only after the previous one
 * completes. The two BehaviorSubjects are fed by the split-install listener and by a
 * download-state callback, and loadedSteps counts finished stages for the progress bar. A
 * MediatorLiveData caches the ad loaded in onViewCreated so it can be shown when the chain
 * completes, and bus events announce a finished download and each dismissal.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.auto.value.AutoValue;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.auth.AuthManager;
import com.privolor.helper.UiEvents;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaper.helper.WallpaperDownloads;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.LceStatus;
import com.privolor.utils.StringUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class DownloadThemeDialogWithAd extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the resultConsumer subscription; it is cleared in onPause and a new one is added on
     * each resume.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Number of concatenated stages: module install, theme download and VFX package. toPercent
     * divides by this times 100.
     */
    private static int TOTAL_STEPS = 3;
    private FrameLayout adContainer;
    private TextView downloadingTitle;
    private ImageView closeButton;
    private TextView percentageText;
    private String shortName;
    private boolean isShared;
    private boolean isImage;
    private String previewPortrait;
    private boolean isCommunity;
    private boolean showAd;
    private boolean openLocalAfterDownload;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    /**
     * Set only once the package has been unzipped; reported to listeners with the dismissal event.
     */
    private boolean downloadCompleted = false;
    /**
     * Created lazily by startDownload and reused on later calls; it is unregistered when the
     * download ends or fails.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private NativeAdLoader nativeAd;
    private MediatorLiveData<NativeAdHolder2> adLiveData;
    private NativeAdViewInflater adLoader;
    /**
     * Last ad delivered through adLiveData; showAdIfReady reads it once, when all stages have
     * completed.
     */
    private NativeAdHolder2 adResult;
    private SplitInstallManager splitInstallManager;

    /**
     * Optional external listener for the download stage's results; it is subscribed in onResume,
     * so it must be set before the dialog resumes.
     */
    private Consumer<DownloadResult> resultConsumer;
    /**
     * Fed by requestModuleInstall and installStateListener; its completion triggers startDownload
     * inside the chain.
     */
    private io.reactivex.subjects.BehaviorSubject<DownloadResult> installProgressSubject;
    /**
     * Fed by the download-state callback; the chain moves on to the VFX stage only when this
     * subject completes.
     */
    private io.reactivex.subjects.BehaviorSubject<DownloadResult> downloadResultSubject;
    private int loadedSteps = 0;

    /**
     * Runs after completion when openLocalAfterDownload is set. dismissAllowingStateLoss does not
     * throw if the host's state has already been saved, which plain dismiss would.
     */
    private void applyLiveWallpaperTheme() {
        dismissAllowingStateLoss();
        ThemeActions.navigateTo(Screen.MainPager);
        BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL, shortName));
    }

    /**
     * Keeps whatever adLiveData emits; it is observed with the view lifecycle owner, so it stops
     * receiving once the view is destroyed.
     */
    private final Observer<NativeAdHolder2> adLifecycleObserver = result -> adResult = result;

    /**
     * A loaded ad is re-posted to adLiveData and reaches adLifecycleObserver. A null or empty
     * result adds a new loader source only when no loader exists yet.
     */
    private final Observer<NativeAdHolder2> adObserver = new Observer<NativeAdHolder2>() {
        @Override
        public void onChanged(@Nullable NativeAdHolder2 result) {
            if (result == null || result.isEmpty) {//ad load fail
                if (nativeAd == null) {
                    adLiveData.addSource(getOrCreateAd(), adObserver);
                }
            } else {//ad loaded
                adLiveData.postValue(result);
            }
        }
    };

    /**
     * Replaces any earlier ad view in the container with the AdMob view, then slides the container
     * in.
     */
    private void displayAdmobNative(final NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View admobView = renderer.inflate(nativeAd, R.layout.admob_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(admobView);
        adContainer.setVisibility(View.VISIBLE);
        slideInView(adContainer);
    }

    private void startDownload() {

        final String shortName = this.shortName;

        // The handler is built once. A later call, such as when a resumed chain replays the
        // install subject's completion, reuses it and only issues doStartDownload again.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), shortName, new FinishCallback<Bundle>() {
                @Override
                public void finish(Bundle extras) {

                    // A missing package_status makes the string switch below throw
                    // NullPointerException.
                    String status = extras.getString("package_status");
                    int statusCode = 0;
                    // Maps the service's status strings to codes; unknown strings become -1 and
                    // are ignored.
                    switch (status) {
                        case "no_download":
                            statusCode = 0;
                            break;
                        case "download_started":
                            statusCode = 1;
                            break;
                        case "download_progress":
                            statusCode = 2;
                            break;
                        case "download_success":
                            statusCode = 3;
                            break;
                        case "zip_success":
                            statusCode = 4;
                            break;
                        case "download_error":
                            statusCode = 5;
                            break;
                        default:
                            statusCode = -1;
                            break;
                    }


                    // Started (1) and download_success (3) change nothing; the stage succeeds only
                    // after zip_success (4).
                    switch (statusCode) {
                        case 0:
                            // no_download completes the subject without a success, so loadedSteps
                            // does not advance and the VFX stage starts at once.
                            unregisterDownloadHandler();
                            downloadResultSubject.onComplete();
                            break;
                        case 1:
                            break;
                        case 2:
                            // Progress within this stage; the chain offsets it by the stages
                            // already finished.
                            final int progress = extras.getInt("package_progress");
                            downloadResultSubject.onNext(DownloadResult.ofProgress(progress));
                            break;
                        case 3:
                            break;
                        case 4:
                            // The handler is unregistered first. Then success is emitted and the
                            // subject completed, so the chain proceeds to the VFX stage, and the
                            // theme is announced on the bus.
                            unregisterDownloadHandler();
                            downloadResultSubject.onNext(DownloadResult.ofSuccess());
                            downloadResultSubject.onComplete();
                            downloadCompleted = true;
                            BusUtils.getBus().post(new ThemeDownloadedEvent(DownloadThemeDialogWithAd.this.shortName));
                            break;
                        case 5:
                            unregisterDownloadHandler();
                            // An error result leaves the subject open, so the chain stays on this
                            // stage and reaches neither the VFX step nor completion.
                            downloadResultSubject.onNext(DownloadResult.ofError(new Throwable("Theme download error")));
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        // Shared themes use a fixed base resolved through ServerUrls. Images fetch the
        // previewPortrait file from the images folder, and other themes use the res folder.
        String downloadUrl;
        if (isShared) {
            downloadUrl = ServerUrls.resolve("https://downloads.example/usersupload/ctshare/");
        } else if (isImage) {
            downloadUrl = ServerUrls.getLiveWallpaperUrl(getContext()) + "images/" + previewPortrait;
        } else {
            downloadUrl = ServerUrls.getLiveWallpaperUrl(getContext()) + "res/";
        }
        // The target directory is the downloadedThemes subdirectory returned by ThemeFileUtils.
        DownloadPackageService.doStartDownload(getContext(), this.shortName, downloadUrl, ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/").getAbsolutePath(), null, isImage, isCommunity);

    }

    /**
     * Does nothing when no handler has been created.
     */
    private void unregisterDownloadHandler() {
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

    /**
     * Posted on the bus when a theme finishes unzipping, carrying its short name.
     */
    public static class ThemeDownloadedEvent {
        public final String shortName;

        ThemeDownloadedEvent(String shortName) {
            this.shortName = shortName;
        }
    }

    /**
     * Runs from onViewCreated, where the view lifecycle owner exists. The loader starts loading as
     * soon as getOrCreateAd creates it.
     */
    private void setUpAd() {
        adLiveData = new MediatorLiveData<>();

        NativeAdLoader nativeAdLoader = getOrCreateAd();
        adLiveData.addSource(nativeAdLoader, adObserver);
        adLiveData.observe(getViewLifecycleOwner(), adLifecycleObserver);

    }

    @Override
    public void onClick(View v) {
        // The close button is the only view wired to this listener.
        if (v.getId() == R.id.btnClose) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read because requestModuleInstall below uses it.
        splitInstallManager = SplitInstallManagerFactory.create(getContext());

        // Both subjects must exist before any install callback fires and before onResume builds
        // the chain.
        installProgressSubject = io.reactivex.subjects.BehaviorSubject.create();
        downloadResultSubject = io.reactivex.subjects.BehaviorSubject.create();

        //retrieve args
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Without arguments every field keeps its default and the install subject never emits;
            // newInstance always sets arguments.
            shortName = bundle.getString("shortname", "");
            isShared = bundle.getBoolean("isShared");
            isImage = bundle.getBoolean("isImage");
            isCommunity = bundle.getBoolean("isCommunity");
            String ugcResource = bundle.getString("ugc_resource");
            previewPortrait = bundle.getString("previewPor");
            // An empty module name means no install step; showAd and openLocalAfterDownload
            // default to false.
            final String module = bundle.getString("arg_module_to_install", "");
            showAd = bundle.getBoolean("arg_show_ad", false);
            openLocalAfterDownload = bundle.getBoolean("arg_open_local_after_download", false);

            // if no module required, then be the same as install success.
            if (StringUtils.isEmpty(module)){
                // The subject completes before onResume subscribes, and a completed subject hands
                // a late subscriber only the completion, so this step is counted here.
                loadedSteps = 1;
                installProgressSubject.onNext(DownloadResult.ofSuccess());
                installProgressSubject.onComplete();
            } else {
                requestModuleInstall();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.downloading_theme_dialog, container);
        // Window settings apply only in dialog mode; requestFeature has to run before the dialog's
        // content view is set.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        UiEvents.logFlurryEvent(UiEvents.dialogDownloading);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal; downloadCompleted tells listeners whether the theme finished
        // unzipping.
        BusUtils.getBus().post(new DialogDismissedEvent(downloadCompleted, shortName));
    }

    @Override
    public void onPause() {
        // Stops split-install callbacks while paused; the AutoDispose chain subscribed in onResume
        // is disposed at this point too.
        splitInstallManager.unregisterListener(installStateListener);
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chain is rebuilt on each resume. BehaviorSubjects replay their latest value, and a
        // completed install subject replays only its completion, which calls startDownload again.
        observeDownloadProgress();
        splitInstallManager.registerListener(installStateListener);

        if (resultConsumer != null) {
            // The consumer is re-subscribed on each resume and first receives the latest download
            // result the subject replays.
            disposables.add(downloadResultSubject.subscribe(resultConsumer, throwable -> {

            }));
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views must be bound before setUpAd, and both run after onCreate has read the arguments.
        bindViews(view);
        setUpAd();
    }


    private void bindViews(View rootView) {
        // Used only for Facebook ads; AdMob ads go through NativeAdRenderer instead.
        adLoader = new NativeAdViewInflater(getContext());
        adContainer = rootView.findViewById(R.id.adContainer);
        progressBar = rootView.findViewById(R.id.progress_bar);

        closeButton = rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        downloadingTitle = rootView.findViewById(R.id.downloadingTheme);
        downloadingTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));

        percentageText = rootView.findViewById(R.id.percentage);
        progressLayout = rootView.findViewById(R.id.progressLayout);

    }

    private void showAdIfReady() {
        // Returns early when no ad has arrived, the ad is empty, or the fragment is detached,
        // since rendering needs a Context.
        if (adResult == null || adResult.isEmpty || !isAdded() || getContext() == null) {
            return;
        }

        // When the holder has both kinds, the Facebook ad is shown.
        if (adResult.hasFacebookAd()) {
            displayFacebookNative(adResult.facebookAd);
        } else if (adResult.hasAdMobAd()) {
            displayAdmobNative(adResult.adMobAd);
        }

    }

    /**
     * Creates the loader once and starts it loading; later calls return the same instance. The ad
     * unit and the consent flags are read at creation time.
     */
    private NativeAdLoader getOrCreateAd() {
        if (nativeAd == null) {
            nativeAd = new NativeAdLoader(getContext(), getString(R.string.admob_native_dialog_downloading), "admob_native_dialog_downloading", 0, GDPRHelper.hasConsent(getContext()), GDPRHelper.isCcpaUser(getContext()));
            nativeAd.loadAd();
        }
        return nativeAd;
    }

    /**
     * Translates split-install status codes into install results; statuses other than the three
     * handled are ignored.
     */
    private final SplitInstallStateUpdatedListener installStateListener = state -> {

        switch (state.status()) {
            case 2: // progress
                // Multiplying before dividing keeps integer precision. For example, 100 * 30 / 120
                // = 25, whereas 30 / 120 alone gives 0. An unknown total of 0 counts as 0%.
                long total = state.totalBytesToDownload();
                long progressUpdate = total > 0 ? (100 * state.bytesDownloaded()) / total : 0;
                installProgressSubject.onNext(DownloadResult.ofProgress((int) progressUpdate));
                break;
            case 5: // installed
                installProgressSubject.onNext(DownloadResult.ofSuccess());
                installProgressSubject.onComplete();
                break;
            case 6: // failed
                // A failure emits an error but does not complete the subject, so startDownload is
                // never triggered from it.
                installProgressSubject.onNext(DownloadResult.ofError(new Throwable("Failed to install module. Error code " + state.errorCode())));
                break;
            default:
                break;
        }
    };

    private void observeDownloadProgress() {
        // The stages run strictly in sequence: concatWith subscribes to the next source only after
        // the previous one completes, and doOnComplete starts the theme download as the install
        // stage ends.
        installProgressSubject
                .doOnComplete(this::startDownload)
                .concatWith(downloadResultSubject)
                .concatWith(
                        io.reactivex.Observable.defer(() -> {
                            Context context = getContext();
                            if (context == null) {
                                return io.reactivex.Observable.just(DownloadResult.ofSuccess());
                            }
                            if (WallpaperDownloads.hasVfxPackage(context)) {
                                return io.reactivex.Observable.just(DownloadResult.ofSuccess());
                            }
                            return WallpaperDownloads.downloadVfx(context)
                                    .map(status -> {
                                        // Both completion and error map to success, so the stage
                                        // counts as finished either way; other statuses report
                                        // progress.
                                        if (status.isComplete()) {
                                            return DownloadResult.ofSuccess();
                                        } else if (status.isError()) {
                                            return DownloadResult.ofSuccess();
                                        } else {
                                            return DownloadResult.ofProgress(status.progress);
                                        }
                                    });
                        })
                )
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(lceStatus -> {
                            if (lceStatus.getStatus().equals(LceStatus.IN_FLIGHT)) {
                                // Progress is offset by the steps already finished. With
                                // loadedSteps 1 and progress 40, that is 140 units, shown as 46%.
                                showProgress(toPercent(loadedSteps * 100 + lceStatus.getProgress()));
                            }
                            // Each success advances one stage. toPercent turns 100 finished units
                            // into 33%, 200 into 66% and 300 into 100%.
                            if (lceStatus.getStatus().equals(LceStatus.SUCCESS)) {
                                loadedSteps++;
                                showProgress(toPercent(loadedSteps * 100));
                            }
                            if (lceStatus.getStatus().equals(LceStatus.FAILURE)) {
                                lceStatus.getError();
                            }

                        }
                        , throwable -> {
                        },
                        () -> {
                            // Reached only when all three sources have completed.
                            this.onDownloadComplete();
                        });
    }

    private void onDownloadComplete() {
        // The ad is considered only now, at the end, and appears only if it has already arrived.
        if (showAd) {
            showAdIfReady();
        }

        downloadingTitle.setText("Download complete");
        AuthManager.getInstance().uploadWallpapers(false);
        if (openLocalAfterDownload) {
            applyLiveWallpaperTheme();
        }
    }

    /**
     * Progress and success arrive through installStateListener. The success callback reports
     * success only when the module is already installed, and failures to start are reported here.
     */
    private void requestModuleInstall() {

        // Always requests the unitywallpaper module; the module argument only decides whether this
        // method runs.
        SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
        builder.addModule("unitywallpaper");
        SplitInstallRequest request = builder.build();

        Task<Integer> task = splitInstallManager.startInstall(request);
        task.addOnSuccessListener((OnSuccessListener<Integer>) integer -> {
            if (splitInstallManager.getInstalledModules().contains("unitywallpaper")) {
                installProgressSubject.onNext(DownloadResult.ofSuccess());
                installProgressSubject.onComplete();
            }
        });
        // A failure emits an error without completing, so the dialog stays on the install stage.
        task.addOnFailureListener((OnFailureListener) error -> {
            installProgressSubject.onNext(DownloadResult.ofError(error));
        });
    }

    /**
     * Bus event posted from onDismiss; downloaded mirrors downloadCompleted.
     */
    public static class DialogDismissedEvent {
        public boolean downloaded;
        public String shortName;

        public DialogDismissedEvent(boolean downloaded, String shortName) {
            this.downloaded = downloaded;
            this.shortName = shortName;
        }
    }

    /**
     * Packs the arguments that onCreate reads. arg_module_to_install and
     * arg_open_local_after_download are left unset, so dialogs built here skip the module step and
     * stay open after completion.
     */
    public static DownloadThemeDialogWithAd newInstance(final String shortname, final boolean isShared, final boolean isImage, final boolean isCommunity, final String ugcResource, final String previewPortrait, final boolean showAd) {

        Bundle args = new Bundle();
        args.putString("shortname", shortname);
        args.putBoolean("isShared", isShared);
        args.putBoolean("isImage", isImage);
        args.putBoolean("isCommunity", isCommunity);
        args.putString("ugc_resource", ugcResource);
        args.putString("previewPor", previewPortrait);
        args.putBoolean("arg_show_ad", showAd);
        DownloadThemeDialogWithAd fragment = new DownloadThemeDialogWithAd();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects the value from toPercent, from 0 to 100 while loadedSteps stays within TOTAL_STEPS.
     */
    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        percentageText.setText(percent + "%");
    }


    /**
     * The float cast applies to the product before the integer division. For example, 150 units *
     * 100 = 15000, and 15000 / 300 = 50%.
     */
    private int toPercent(int progress) {
        return (int) (progress * 100.0f) / (TOTAL_STEPS * 100);
    }

    /**
     * Must be called before onResume to take effect for that resume.
     */
    public void setResultConsumer(Consumer<DownloadResult> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    /**
     * Works like displayAdmobNative but inflates through NativeAdViewInflater.
     */
    private void displayFacebookNative(final com.facebook.ads.NativeAd nativeAd) {

        // Add the Ad view into the ad container.
        View fbAdView = adLoader.inflateAdView(nativeAd, R.layout.facebook_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(fbAdView);
        adContainer.setVisibility(View.VISIBLE);
        slideInView(adContainer);

    }

    /**
     * The view starts 4000 px above its final place and decelerates into position over 1500 ms,
     * and fillAfter keeps the end position. Any exception while loading the progress layout's
     * drawable leaves its background as it was.
     */
    public void slideInView(View view) {
        TranslateAnimation slide = new TranslateAnimation(0, 0, -4000, 0);
        slide.setDuration(1500);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        view.startAnimation(slide);
        try {
            progressLayout.setBackground(getResources().getDrawable(R.drawable.rounded_corners_dialogs_white_only_top));
        } catch (Exception e) {

        }
    }

    /**
     * AutoValue generates the concrete value class; build instances through the three factories
     * below.
     */
    @AutoValue
    public abstract static class DownloadResult {
        public abstract LceStatus getStatus();

        abstract int getProgress();

        @Nullable
        abstract Throwable getError();

        static DownloadResult ofProgress(int loadProgress) {
            return new AutoValue_DownloadThemeDialogWithAd_DownloadResult(LceStatus.IN_FLIGHT, loadProgress, null);
        }

        /**
         * Stores progress 100, but the chain advances on the SUCCESS status and does not read it.
         */
        static DownloadResult ofSuccess() {
            return new AutoValue_DownloadThemeDialogWithAd_DownloadResult(LceStatus.SUCCESS, 100, null);
        }

        /**
         * Carries the cause, with progress 0.
         */
        static DownloadResult ofError(Throwable throwable) {
            return new AutoValue_DownloadThemeDialogWithAd_DownloadResult(LceStatus.FAILURE, 0, throwable);
        }
    }
}
