/*
 * Shows download progress for a theme, then slides in a native ad. Progress comes either from a
 * real package download, whose status bundles arrive through
 * DownloadPackageService.DownloadStateHandler, or from a one-second fake timer chosen by an
 * argument; on success both paths call showLoadedAd. The ad loads in parallel from setUpAd:
 * NativeAdLoader feeds adLiveData through adObserver, and adResultObserver stores the value in
 * nativeAdResult, which the fake timer reads on each tick to decide how soon to finish. On
 * dismissal the dialog posts a ConfigValue with the completion flag and short name on the event
 * bus.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdLoader;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.model.ConfigValue;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class DownloadThemeDialogWithAd extends DialogFragment implements View.OnClickListener {

    /**
     * Built once by startDownload for the current short name; it turns status bundles into
     * progress updates and is unregistered after the no_download, download_error or zip_success
     * status.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * Read from the "shortname" argument; it is both the package name given to the download and
     * the name posted on dismissal.
     */
    private String shortName;
    private FrameLayout adContainer;
    private ImageView closeButton;
    private TextView percentageText;
    private RelativeLayout progressLayout;
    private TextView downloadingThemeText;
    private ProgressBar progressBar;
    private NativeAdViewInflater facebookAdBuilder;
    private NativeAdLoader nativeAdLoader;
    /**
     * Relays ads from the loader; because it is observed with this fragment as lifecycle owner,
     * its loader source is only observed while the fragment is at least started.
     */
    private MediatorLiveData<NativeAdHolder2> adLiveData;
    private AppEventsLogger eventsLogger;
    /**
     * Holds the fake-progress timer; onStop disposes it and getDisposables replaces it with a
     * fresh container when needed.
     */
    private CompositeDisposable disposables;
    /**
     * Set only on the zip_success status, so a dialog dismissed earlier reports false.
     */
    private boolean downloadComplete = false;
    /** True while the fake progress has started and not yet completed. */
    private boolean fakeProgressRunning = false;

    /**
     * Only the close button is handled; dismissing leads to onDismiss, which posts the completion
     * state.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.downloading_theme_dialog, container);
        // Only when shown as a dialog: the title is removed, the window background made
        // transparent so the layout's own shape shows, and outside touches no longer cancel it;
        // requestFeature must run before the dialog's content is set, which is why it is done
        // while the view is created.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }

        // shortName must be read before initViews, which may start the download with it.
        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString("shortname");
        }
        initViews(v);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, finished or not; closing mid-download posts
        // ConfigValue(false, shortName).
        BusUtils.getBus().post(new ConfigValue(downloadComplete, shortName));
    }

    /**
     * Missing arguments or a missing key both mean a real download.
     */
    private boolean isFakeDownload() {
        Bundle args = getArguments();
        if (args == null) return false;
        return args.getBoolean("arg_use_fake_download", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fake progress disposed in onStop before completing is started again here.
        if (fakeProgressRunning && (disposables == null || disposables.isDisposed())) {
            startFakeProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fake progress disposed here is started again in onStart when the dialog comes back.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    private void initViews(View view) {
        facebookAdBuilder = new NativeAdViewInflater(getContext());
        adContainer = view.findViewById(R.id.adContainer);
        progressBar = view.findViewById(R.id.progress_bar);
        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        downloadingThemeText = view.findViewById(R.id.downloadingTheme);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        downloadingThemeText.setTypeface(tf);
        percentageText = view.findViewById(R.id.percentage);
        progressLayout = view.findViewById(R.id.progressLayout);

        // The ad starts loading before either progress path begins, so it has the whole progress
        // time to arrive.
        setUpAd();
        if (isFakeDownload()) {
            startFakeProgress();
        } else {
            startDownload();
        }
    }

    /**
     * Runs a fake progress animation that slows down towards the end.
     * It completes a few ticks after an ad result is available, or after a fixed number of ticks otherwise,
     * and then shows the loaded ad.
     */
    private void startFakeProgress() {

        fakeProgressRunning = true;
        //ProgressBar slows down towards the endings:
        long intervalSeconds = 1;

        // Ticks 0, 1, 2, ... one second apart on the computation scheduler; observeOn moves each
        // tick to the main thread because map updates views.
        Disposable progressBarDisposable = Observable.interval(intervalSeconds, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(aLong -> {
                    // Progress is (n+1)/(n+2) of 100, rounded down: tick 0 gives 50, tick 1 gives
                    // 66, tick 2 gives 75, so each step is smaller than the last and 100 is not
                    // reached here.
                    int progress = (int) Math.floor((float) (aLong + 1) / (float) (aLong + 2) * 100);
                    updateProgress(progress);
                    return aLong;
                })
                .takeWhile(aLong -> {
                    if (nativeAdResult == null) {
                        return aLong < 8;
                    } else {
                        return aLong <= 2;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        (Long aLong) -> {
                        },
                        (Throwable e) -> {
                        },
                        () -> {
                            // Runs on the main thread once takeWhile ends the stream; the flag is
                            // cleared first so onStart does not restart a finished timer.
                            fakeProgressRunning = false;
                            updateProgress(100);
                            showLoadedAd();
                        }
                );
        // Adding to a disposed CompositeDisposable would dispose the timer at once, so
        // getDisposables supplies a live container.
        getDisposables().add(progressBarDisposable);
    }

    /**
     * Replaces a missing or disposed container, letting the timer start again after onStop.
     */
    private CompositeDisposable getDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    /**
     * The local loader is only used to register it; getNativeAdLoader has already stored and
     * started it in the field. adObserver filters the loader's values and adResultObserver
     * receives what the mediator passes on.
     */
    private void setUpAd() {
        adLiveData = new MediatorLiveData<>();
        NativeAdLoader nativeAdLoader = getNativeAdLoader();
        adLiveData.addSource(nativeAdLoader, adObserver);
        adLiveData.observe(this, adResultObserver);
    }

    /**
     * The handler is created only once per dialog, but doStartDownload runs on every call; files
     * go to the downloadedThemes subdirectory.
     */
    private void startDownload() {
        final Context context = getContext();
        String packageName = shortName;
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(context, packageName, new FinishCallback<Bundle>() {
                @Override
                public void finish(Bundle result) {
                    String downloadStatus = result.getString("package_status");
                    result.getBoolean("package_duplicate", false);

                    // Unlisted statuses, download_started and download_success change nothing; a
                    // null status would make the string switch throw NullPointerException.
                    switch (downloadStatus) {
                        case "download_started":
                            break;
                        case "download_progress":
                            int progress = result.getInt("package_progress");
                            updateProgress(progress);
                            break;
                        case "download_success":
                            break;
                        // After no_download or download_error the handler stops listening and the
                        // dialog stays at its last progress without showing the ad.
                        case "no_download":
                            downloadStateHandler.unregister(context);
                            break;
                        case "download_error":
                            downloadStateHandler.unregister(context);
                            break;
                        // Only this status completes the download: the bar is set to 100, the ad
                        // and completion text shown, the flag set for onDismiss, and the handler
                        // unregistered.
                        case "zip_success":
                            updateProgress(100);
                            onDownloadComplete();
                            downloadComplete = true;
                            downloadStateHandler.unregister(context);
                            break;
                    }
                }
            });
        }

        DownloadPackageService.doStartDownload(context, shortName, ServerUrls.getLiveWallpaperUrl(context) + "res/", ThemeFileUtils.getFilesSubdir(context, "downloadedThemes/").getAbsolutePath(), null);
    }

    /**
     * Returns without effect when no ad has been stored, the holder is empty, or the fragment is
     * detached; since it is called only when progress ends, an ad stored later is kept but not
     * displayed.
     */
    private void showLoadedAd() {
        if (nativeAdResult == null || nativeAdResult.isEmpty || !isAdded() || getContext() == null) {
            return;
        }

        // A Facebook ad wins when the holder has both kinds.
        if (nativeAdResult.hasFacebookAd()) {
            displayFacebookNative(nativeAdResult.facebookAd);
        } else if (nativeAdResult.hasAdMobAd()) {
            displayAdmobNative(nativeAdResult.adMobAd);
        }
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer adRenderer = new NativeAdRenderer(getContext());
        View adView = adRenderer.inflate(nativeAd, R.layout.admob_caller_ad);
        // Clearing first means a second call replaces the ad view instead of adding another.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        slideInView(adContainer);
    }

    private void displayFacebookNative(com.facebook.ads.NativeAd nativeAd) {
        View adView = facebookAdBuilder.inflateAdView(nativeAd, R.layout.facebook_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        slideInView(adContainer);
    }


    /**
     * Slides the view down from 4000 pixels above its place over 1.5 seconds, slowing at the end;
     * setFillAfter keeps it at the final position. It then gives progressLayout a background
     * rounded only at the top.
     */
    public void slideInView(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                -4000,  // fromYDelta
                0);                 // toYDelta
        animate.setDuration(1500);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setFillAfter(true);
        view.startAnimation(animate);
        // getResources throws IllegalStateException when the fragment is not attached; any
        // exception here leaves the old background.
        try {
            progressLayout.setBackground(getResources().getDrawable(R.drawable.rounded_corners_dialogs_white_only_top));
        } catch (Exception ignored) {
        }
    }

    /**
     * Created and started once; later calls return the same loader. The ad unit id comes from a
     * string resource and the consent flags from GDPRHelper at creation time.
     */
    private NativeAdLoader getNativeAdLoader() {
        if (nativeAdLoader == null) {
            nativeAdLoader = new NativeAdLoader(getContext(), getString(R.string.onb_admob_native_lw_downloading), "onb_admob_native_lw_downloading", 0, GDPRHelper.hasConsent(getContext()), GDPRHelper.isGdprApplicable(getContext()));
            nativeAdLoader.loadAd();
        }
        return nativeAdLoader;
    }

    /**
     * Written only by adResultObserver and read by the fake timer's takeWhile and by showLoadedAd.
     */
    private NativeAdHolder2 nativeAdResult;

    /**
     * Forwards only non-null, non-empty holders; postValue hands them to adLiveData's observers
     * later on the main thread. When a null or empty value arrives and no loader exists, a loader
     * is created and added as a source.
     */
    private final Observer<NativeAdHolder2> adObserver = new Observer<NativeAdHolder2>() {
        @Override
        public void onChanged(NativeAdHolder2 nativeAdHolder) {
            if (nativeAdHolder != null && !nativeAdHolder.isEmpty) {
                adLiveData.postValue(nativeAdHolder);
            } else if (nativeAdLoader == null) {
                adLiveData.addSource(getNativeAdLoader(), adObserver);
            }
        }
    };

    /**
     * Keeps the latest relayed ad; it does not display it.
     */
    private final Observer<NativeAdHolder2> adResultObserver = (NativeAdHolder2 result) -> {
        nativeAdResult = result;
    };

    /**
     * The arguments bundle survives fragment recreation, so values are passed here rather than
     * through fields.
     */
    public static DownloadThemeDialogWithAd newInstance(final String shortName, final boolean isDownloadFake) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        args.putBoolean("arg_use_fake_download", isDownloadFake);
        DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Touches views directly; the fake timer calls it on the main thread. For 66 the text reads
     * "66%".
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        percentageText.setText(progress + "%");
    }

    /**
     * An exception while building or sending the event is handed to CrashReporter instead of
     * propagating into the download callback.
     */
    private void logEvent(final String eventName, final String action, final String shortname) {
        try {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("shortname", shortname);
            getEventsLogger(getContext()).logEvent(eventName, params);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Shows the ad, switches the heading to the completion string and records the completion
     * event.
     */
    private void onDownloadComplete() {
        showLoadedAd();
        downloadingThemeText.setText(R.string.download_complete);
        logEvent("Caller_Animations_Gallery", "theme_download_completed", shortName);
    }


    /**
     * Created on first use and reused afterwards.
     */
    private AppEventsLogger getEventsLogger(Context context) {
        if (eventsLogger == null) {
            eventsLogger = AppEventsLogger.newLogger(context);
        }
        return eventsLogger;
    }


}
