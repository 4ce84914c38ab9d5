/*
 * Restores a list of themes one at a time in a dialog, then shows a cached native ad and a
 * completion title. Per theme, statusSubject carries the module-install phase, or an immediate
 * success when no module is needed. Its completion starts the package download, whose callbacks
 * feed packageSubject, and completion of the concatenated stream calls advanceToNextWallpaper,
 * which swaps in fresh subjects for the next theme. A MediatorLiveData keeps the latest loaded ad
 * in currentAd until the last theme ends. onCreate creates the subjects and reads the list before
 * onViewCreated starts the first theme, and onResume subscribes.
 */
package com.privolor.ui.view;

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

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.feature.auth.AuthManager;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.LceStatus;

import java.util.ArrayList;

/**
 * DialogFragment that shows progress while restoring several themes one after another
 * Flow for each theme:
 * 1. For engine type 1, request module install
 * 2. Request download of the theme package
 * After the last theme, show the loaded native ad and the restore complete text
 */
public class DownloadMultipleThemesDialogWithAd extends DialogFragment implements View.OnClickListener {

    // ---------------- VARIABLES ----------------
    private NativeAdViewInflater facebookBinder;
    private SplitInstallManager splitInstallManager;
    private FrameLayout adContainer;
    private ImageView closeButton;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView percentageText;
    private RelativeLayout progressLayout;
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * Merges results from the ad loader; only non-empty holders are posted here, and
     * adResultObserver copies each one into currentAd.
     */
    private androidx.lifecycle.MediatorLiveData<NativeAdHolder2> adLiveData;
    /**
     * Latest usable ad, read once by showPendingAd when the restore finishes; if nothing has
     * loaded by then it stays null and no ad is shown.
     */
    private NativeAdHolder2 currentAd;


    /**
     * Themes to restore, read from the "arg_wallpapers_to_download" argument; it must hold at
     * least one entry because the first element is read before any size check, and null entries
     * are skipped.
     */
    ArrayList<AppAttrib> wallpapersToDownload;
    /**
     * Position in wallpapersToDownload of the theme being restored; it drives the title count, the
     * package name and the finish check.
     */
    private int currentIndex = 0;

    private boolean wasDismissed = false;
    AppAttrib currentWallpaper = null;

    /**
     * Stores each value adLiveData emits, so the ad can be shown at the end rather than on
     * arrival.
     */
    private final Observer<NativeAdHolder2> adResultObserver = holder -> currentAd = holder;

    private final Observer<NativeAdHolder2> adLoaderObserver = new Observer<NativeAdHolder2>() {
        @Override
        public void onChanged(NativeAdHolder2 holder) {
            // A usable holder goes to adLiveData through postValue, which delivers it on the main
            // thread; a null or empty holder is not forwarded, and the loader is added again as a
            // source only when adLoader is still null.
            if (holder != null && !holder.isEmpty) {
                adLiveData.postValue(holder);
            } else {
                if (adLoader == null) {
                    adLiveData.addSource(ensureAdLoader(), adLoaderObserver);
                }
            }
        }
    };
    private NativeAdLoader adLoader;

    /**
     * Per-theme stream for the module-install phase; as a BehaviorSubject it still hands
     * onComplete to a subscriber that arrives after completion, which then triggers the package
     * download.
     */
    private io.reactivex.subjects.BehaviorSubject<LoadResult> statusSubject;
    /**
     * Per-theme stream for the package download, fed by the download handler callback and appended
     * after statusSubject with concatWith.
     */
    private io.reactivex.subjects.BehaviorSubject<LoadResult> packageSubject;

    // ---------------- METHODS ----------------

    private void displayAdmobNative(NativeAd nativeAd) {
        // Builds the AdMob view from the admob_caller_ad layout, replaces whatever the container
        // held and slides it in.
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(nativeAd, R.layout.admob_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        animateSlideIn(adContainer);
    }

    private void showFacebookAd(com.facebook.ads.NativeAd nativeAd) {
        // Same steps as the AdMob path, but binds the Facebook ad into the facebook_caller_ad
        // layout.
        View adContent = facebookBinder.inflateAdView(nativeAd, R.layout.facebook_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(adContent);
        adContainer.setVisibility(View.VISIBLE);
        animateSlideIn(adContainer);
    }

    /**
     * Pushdown animation
     */
    public void animateSlideIn(View view) {
        // Moves the view from 4000 px above its place down to it over 1500 ms, slowing near the
        // end; setFillAfter keeps it at the final position.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -4000.0f, 0.0f);
        anim.setDuration(1500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        view.startAnimation(anim);
        try {
            // Gives the progress panel a background rounded only at the top; any exception while
            // loading the drawable is ignored so the animation still runs.
            progressLayout.setBackground(getResources().getDrawable(R.drawable.rounded_corners_dialogs_white_only_top));
        } catch (Exception e) {

        }

    }

    private void updateProgress(int percentage) {
        // Sets the bar and the label together, e.g. 42 sets the bar to 42 and the label to "42%".
        progressBar.setProgress(percentage);
        percentageText.setText(percentage + "%");
    }

    private String getCurrentPackageName() {
        // Reads the entry at currentIndex, so after advanceToNextWallpaper it names the new theme.
        return AppAttrib.getPackageNameFromShortname(getResources(), wallpapersToDownload.get(currentIndex).shortname);
    }

    // ---------------- ANDROID LIVE CYCLE ----------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splitInstallManager = com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(getContext());
        // Created here because onViewCreated may emit into them for the first theme before
        // onResume subscribes.
        statusSubject = io.reactivex.subjects.BehaviorSubject.create();
        packageSubject = io.reactivex.subjects.BehaviorSubject.create();
        Bundle args = getArguments();
        if (args != null) {
            wallpapersToDownload = (ArrayList<AppAttrib>) args.getSerializable("arg_wallpapers_to_download");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloading_theme_dialog, container);
        if (getShowsDialog()) {
            // Window features must be requested before the dialog content is set, which
            // DialogFragment does after this method returns; the transparent background lets the
            // layout's own shapes show.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touches outside do not close the dialog; the close button or the back key do.
            getDialog().setCanceledOnTouchOutside(false);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posts the dismissal with the package name at currentIndex, which is the theme in
        // progress, or the last theme once the restore has finished.
        BusUtils.getBus().post(new DialogDismissedEvent(wasDismissed, getCurrentPackageName()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so split-install updates are handled only
        // while the dialog is resumed.
        splitInstallManager.unregisterListener(splitInstallListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A statusSubject that already completed in onViewCreated still gives this late subscriber
        // onComplete, which starts the package download.
        subscribeToDownload();
        splitInstallManager.registerListener(splitInstallListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound and the ad is set up before the first theme starts, because
        // restoreCurrentTheme writes to titleText.
        bindViews(view);
        setUpAd();
        startCurrentDownload();
    }

    private void advanceToNextWallpaper(){
        // Called when a theme's stream completes. With three themes, indexes 0 and 1 move on, and
        // index 2 (size - 1) ends the restore at 100%.
        if (currentIndex >= wallpapersToDownload.size() - 1) {
            updateProgress(100);
            finishRestore();
        } else {
            currentIndex += 1;
            currentWallpaper = wallpapersToDownload.get(currentIndex);
            // The old handler is unregistered and dropped, so startPackageDownload builds a new
            // one for the new package name instead of reusing the previous theme's handler.
            unregisterDownloadHandler();
            downloadStateHandler = null;
            // Fresh subjects are needed because the previous ones have completed; the new
            // subscription is made before restoreCurrentTheme emits into them.
            statusSubject = io.reactivex.subjects.BehaviorSubject.create();
            packageSubject = io.reactivex.subjects.BehaviorSubject.create();
            subscribeToDownload();
            if (currentWallpaper != null){
                restoreCurrentTheme();
            } else {
                // A null entry is skipped by recursing; when the null is the last entry, the
                // recursion reaches the finish branch.
                advanceToNextWallpaper();
            }
        }
    }

    private void startCurrentDownload() {
        // The first theme gets the same null handling as later ones.
        currentWallpaper = wallpapersToDownload.get(currentIndex);
        if (currentWallpaper != null){
            restoreCurrentTheme();
        } else {
            advanceToNextWallpaper();
        }
    }

    private void unregisterDownloadHandler() {
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

    private void restoreCurrentTheme(){
        // For example, the second of three themes fills the template with 2 and 3.
        titleText.setText(getString(R.string.restoring_theme_template, currentIndex + 1, wallpapersToDownload.size()));
        // Engine type 1 needs the dynamic feature module first; any other type completes the
        // install phase at once with a success, which moves the stream straight to the package
        // download.
        if (currentWallpaper.engineType == 1) {
            requestModuleInstall();
        } else {
            statusSubject.onNext(LoadResult.success());
            statusSubject.onComplete();
        }
    }

    private void finishRestore() {
        // The ad appears only if it was cached by this point; after that the title switches to the
        // completion text.
        showPendingAd();
        titleText.setText(getString(R.string.restore_complete));
        AuthManager.getInstance().uploadWallpapers(false);
    }

    private void bindViews(View view) {
        facebookBinder = new NativeAdViewInflater(getContext());
        adContainer = (FrameLayout) view.findViewById(R.id.adContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        closeButton = (ImageView) view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.downloadingTheme);
        titleText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        percentageText = (TextView) view.findViewById(R.id.percentage);
        progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);
        titleText.setText(getString(R.string.restoring_themes));
    }

    private void showPendingAd() {
        // Also requires the fragment to still be added and to have a context, since the restore
        // can finish after the dialog has closed; Facebook is chosen when a holder has both ads.
        if (currentAd != null && !currentAd.isEmpty && isAdded()
                && getContext() != null) {
            if (currentAd.hasFacebookAd()) {
                showFacebookAd(currentAd.facebookAd);
            } else if (currentAd.hasAdMobAd()) {
                displayAdmobNative(currentAd.adMobAd);
            }
        }
    }

    private NativeAdLoader ensureAdLoader() {
        if (adLoader == null) {
            // Created once and starts loading right away, with the consent flags from GDPRHelper
            // passed to the loader.
            adLoader = new NativeAdLoader(getContext(), getString(R.string.admob_native_dialog_downloading),
                    "admob_native_dialog_downloading",
                    0,
                    GDPRHelper.hasConsent(getContext()),
                    GDPRHelper.isCcpaUser(getContext())
            );
            adLoader.loadAd();
        }

        return adLoader;
    }

    private void setUpAd() {
        adLiveData = new androidx.lifecycle.MediatorLiveData<>();
        ensureAdLoader();
        // ensureAdLoader runs first so the loader exists before it is added as a source.
        adLiveData.addSource(adLoader, adLoaderObserver);
        // Observed with the view lifecycle, so currentAd stops updating once the view is
        // destroyed.
        adLiveData.observe(getViewLifecycleOwner(), adResultObserver);
    }

    private void subscribeToDownload() {
        // Chains the two phases. statusSubject's values come first; when it completes,
        // startPackageDownload runs and packageSubject's values follow; completion of both calls
        // advanceToNextWallpaper.
        statusSubject
                .doOnComplete(() -> {
                    startPackageDownload();
                })
                .concatWith(packageSubject)
                .as(com.uber.autodispose.AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // In-flight and success values both move the bar, and a success always carries
                    // 100.
                    if (result.getStatus().equals(LceStatus.IN_FLIGHT)) {
                        updateProgress(result.getProgress());
                    }

                    if (result.getStatus().equals(LceStatus.SUCCESS)) {
                        updateProgress(result.getProgress());
                    }

                    // A failure arrives as a value rather than an error, so the stream still
                    // completes and the restore moves on to the next theme.
                    if (result.getStatus().equals(LceStatus.FAILURE)) {
                        // The failure is not shown here
                        result.getError();
                    }
                }, error -> {
                }, () -> advanceToNextWallpaper());
    }

    private void startPackageDownload() {
        String packageName = getCurrentPackageName();
        // The handler is built once per theme; advanceToNextWallpaper clears it so the next theme
        // gets its own.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(
                    getContext(),
                    packageName,
                    new FinishCallback<Bundle>() {
                        @Override
                        public void finish(Bundle result) {

                            int status;
                            // Maps the service's package_status string to a local code; an unknown
                            // string becomes -1 and matches no case below.
                            switch (result.getString("package_status")) {
                                case "no_download":
                                    status = 0;
                                    break;
                                case "download_started":
                                    status = 1;
                                    break;
                                case "download_progress":
                                    status = 2;
                                    break;
                                case "download_success":
                                    status = 3;
                                    break;
                                case "zip_success":
                                    status = 4;
                                    break;
                                case "download_error":
                                    status = 5;
                                    break;
                                default:
                                    status = -1;
                                    break;
                            }
                            switch (status) {
                                case 0: // NOT YET DOWNLOADING
                                    // With nothing to download, the phase completes without a
                                    // value, so the bar keeps its last number and the next theme
                                    // starts.
                                    unregisterDownloadHandler();
                                    packageSubject.onComplete();
                                    break;
                                case 1: // STARTED
                                    // The started and downloaded-but-not-unzipped states emit
                                    // nothing; only the unzip result counts as success.
                                    break;
                                case 2: // IN_FLIGHT
                                    // The percentage comes from package_progress and is forwarded
                                    // as an in-flight value.
                                    int progress = result.getInt("package_progress");
                                    packageSubject.onNext(LoadResult.inFlight(progress));
                                    break;
                                case 3: // PACKAGE IS DOWNLOADED
                                    break;
                                case 4: // PACKAGE IS UNZIPPED -- READY FOR USE
                                    // The handler is unregistered before onComplete, because
                                    // completion leads straight into advanceToNextWallpaper.
                                    unregisterDownloadHandler();
                                    packageSubject.onNext(LoadResult.success());
                                    packageSubject.onComplete();
                                    BusUtils.getBus().post(new ThemeDownloadedEvent(getCurrentPackageName()));
                                    break;
                                case 5: // FAILURE
                                    unregisterDownloadHandler();
                                    // A failure is passed as a value followed by completion, like
                                    // the other end states.
                                    packageSubject.onNext(LoadResult.failure(new Throwable("Theme download error")));
                                    packageSubject.onComplete();
                                    break;
                            }
                        }
                    });
        }

        String downloadUrl = getDownloadUrl();
        // The download target is the downloadedThemes/ subdirectory of the app files.
        String destinationPath = ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/").getAbsolutePath();
        // The download request is made on every call, whether or not the handler already existed.
        DownloadPackageService.doStartDownload(getContext(), getCurrentPackageName(), downloadUrl, destinationPath, null, currentWallpaper.isImage(), currentWallpaper.isCommunity);
    }

    private String getDownloadUrl() {
        // Shared themes use a fixed share address resolved by ServerUrls, image themes the
        // preview_por file under images/, and all other themes the res/ base.
        if (currentWallpaper.shared_ct) {
            return ServerUrls.resolve("http://share.example/usersupload/ctshare/");
        } else if (currentWallpaper.isImage()) {
            return ServerUrls.getLiveWallpaperUrl(getContext()) + "images/" + currentWallpaper.preview_por;
        } else {
            return ServerUrls.getLiveWallpaperUrl(getContext()) + "res/";
        }
    }

    private void requestModuleInstall() {
        com.google.android.play.core.splitinstall.SplitInstallRequest.Builder builder = com.google.android.play.core.splitinstall.SplitInstallRequest.newBuilder();
        // Requests the "unitywallpaper" feature module. Progress and the result then arrive
        // through splitInstallListener, while a failed start completes statusSubject with a
        // failure here.
        builder.addModule("unitywallpaper");
        com.google.android.play.core.splitinstall.SplitInstallRequest request = builder.build();
        com.google.android.play.core.tasks.Task<Integer> task = splitInstallManager.startInstall(request);
        task.addOnSuccessListener((com.google.android.play.core.tasks.OnSuccessListener<Integer>) sessionId -> {
        });
        task.addOnFailureListener((com.google.android.play.core.tasks.OnFailureListener) error -> {
            statusSubject.onNext(LoadResult.failure(error));
            statusSubject.onComplete();
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnClose) {
            dismiss();
        }
    }

    /**
     * Listens for state changes in dynamic feature module
     */
    private final com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener splitInstallListener =
            state -> {
                switch (state.status()) {
                    case 2: // downloading
                        // One install's bytes are scaled by the number of themes, so the bar shows
                        // the module as a share of the whole restore: 6,000,000 of 10,000,000
                        // bytes with 3 themes gives 600,000,000 / 30,000,000 = 20%.
                        long totalBytes = state.totalBytesToDownload() * wallpapersToDownload.size();
                        long progress = state.bytesDownloaded();
                        // Skips the update while the size is still zero, which avoids dividing by
                        // zero.
                        if (totalBytes != 0) {
                            long percentage = (100 * progress) / totalBytes;
                            statusSubject.onNext(LoadResult.inFlight((int) percentage));
                        }
                        break;
                    case 5: // installed
                        // A finished install completes the install phase, which starts the package
                        // download.
                        statusSubject.onNext(LoadResult.success());
                        statusSubject.onComplete();
                        break;
                    case 6: // failed
                        statusSubject.onNext(LoadResult.failure(new Throwable("Failed to install module. Error code " + state.errorCode())));
                        statusSubject.onComplete();
                        break;
                }
            };

    /**
     * Posted on the bus as a signal; the constructor keeps no data, so subscribers learn only the
     * event type.
     */
    static public class ThemeDownloadedEvent {
        ThemeDownloadedEvent(String packageName) {
        }
    }

    /**
     * Also keeps none of its constructor arguments.
     */
    public static class DialogDismissedEvent {
        public DialogDismissedEvent(boolean downloaded, String shortname) {
        }
    }

    /**
     * Value emitted on both subjects: inFlight carries a percentage, success always 100, and
     * failure 0 plus the cause.
     */
    static abstract class LoadResult {

        static LoadResult inFlight(int progress) {
            return new LoadResultImpl(LceStatus.IN_FLIGHT, progress, null);
        }

        static LoadResult success() {
            return new LoadResultImpl(LceStatus.SUCCESS, 100, null);
        }

        static LoadResult failure(Throwable error) {
            return new LoadResultImpl(LceStatus.FAILURE, 0, error);
        }

        abstract LceStatus getStatus();

        abstract int getProgress();

        abstract Throwable getError();
    }

    static final class LoadResultImpl extends LoadResult {
        private final LceStatus status;
        private final int progress;
        private final Throwable error;

        LoadResultImpl(LceStatus status, int progress, Throwable error) {
            this.status = status;
            this.progress = progress;
            this.error = error;
        }

        LceStatus getStatus() {
            return status;
        }

        int getProgress() {
            return progress;
        }

        Throwable getError() {
            return error;
        }
    }

}
