/*
 * Dialog that downloads the caller theme package named by its "shortname" argument and shows the
 * progress. initViews observes the shared CallerViewModel for a preloaded native ad, registers a
 * download state handler and starts the download into the callerThemes files subdirectory. Status
 * bundles from the handler drive the progress bar. On "zip_success" the dialog shows the ad if one
 * has arrived, notifies the view model, logs an analytics event and unregisters the handler. On
 * "no_download" or "download_error" it only unregisters.
 */
package com.privolor.caller;

import android.content.Context;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.FinishCallback;

public class DownloadingCallerThemeDialog extends DialogFragment implements View.OnClickListener {

    private NativeAdViewInflater adRenderer;
    private FrameLayout adContainer;
    private ProgressBar progressBar;
    private TextView percentageText, downloadingText;
    private ImageView closeButton;
    private String shortName;
    /**
     * Latest ad from the view model. If it is still null when the download finishes, no ad is
     * shown.
     */
    private NativeAdHolder2 loadedAd;
    private CallerViewModel viewModel;
    private AppEventsLogger analyticsLogger;

    /**
     * Non-null from registration until a terminal status unregisters it.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * Unregistering must use the same context the handler was registered with.
     */
    private Context handlerContext;

    /**
     * Runs from the handler callback on "zip_success" after the progress is set to 100.
     */
    private void onDownloadComplete() {
        showAdIfReady();
        percentageText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        downloadingText.setText("Download complete");
        viewModel.onDownloadComplete();
        logEvent4("Caller_Animations_Gallery", "theme_download_completed", shortName);
    }

    public static DownloadingCallerThemeDialog newInstance(String shortName) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        DownloadingCallerThemeDialog fragment = new DownloadingCallerThemeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void setUpAd() {
        // Observed with the dialog as lifecycle owner, so updates stop when the dialog is
        // destroyed. The ad is only stored here and shown on completion.
        viewModel.getAdLiveData().observe(this, ad -> {
            DownloadingCallerThemeDialog.this.loadedAd = ad;
        });
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // For example, 42 sets the bar to 42 and the text to "42%".
        percentageText.setText(progress + "%");
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        View adView = new NativeAdRenderer(getContext()).inflate(nativeAd, R.layout.admob_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        slideInFromTop(adContainer);
    }

    /**
     * The state handler is created when none is registered, but the download starts on every call.
     */
    private void startDownload() {
        Context context = getContext();
        // A local copy for the handler created below.
        String shortName = this.shortName;
        if( downloadStateHandler  == null ) {
            // Registered on the application context, so the handler can still be unregistered
            // when the download ends after the dialog was closed.
            handlerContext = context.getApplicationContext();
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(handlerContext, shortName, new FinishCallback<Bundle>() {
                @Override public void finish(Bundle bundle) {
                    String packageStatus = bundle.getString("package_status");
                    int progress;
                    // "download_started" and "download_success" are ignored. Completion is
                    // signalled only after unzipping, by "zip_success".
                    switch (packageStatus) {
                        case "download_progress":
                            progress = bundle.getInt("package_progress");
                            updateProgress(progress);
                            break;
                        case "download_started": //dont do anything
                            break;
                        case "download_success":
                            break;
                        case "zip_success":
                            updateProgress(100);
                            onDownloadComplete();
                            unregisterDownloadHandler();
                            break;
                        case "no_download":
                        case "download_error":
                            unregisterDownloadHandler();
                            break;
                    }
                }
            });
        }
        // The source URL is the live wallpaper base URL plus "callerthemes/", and the target is
        // the absolute path of the callerThemes files subdirectory.
        DownloadPackageService.doStartDownload(context, this.shortName, ServerUrls.getLiveWallpaperUrl(context)  + "callerthemes/", ThemeFileUtils.getFilesSubdir(context, "callerThemes/").getAbsolutePath(), null);
    }

    /**
     * Safe to call twice. Setting the field to null lets a later startDownload register a new
     * handler.
     */
    private void unregisterDownloadHandler() {
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(handlerContext);
            downloadStateHandler = null;
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClose) {
            dismiss();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.downloading_caller_theme_dialog, container);

        // Only when shown as a dialog: the title is removed, the window is made transparent so the
        // layout's own background shows, and touches outside do not cancel it.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Without arguments shortName stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortName = bundle.getString("shortname");
        }
        initViews(root);
        return root;
    }

    private void initViews(View view) {
        // Activity scope gives the same view model instance as the gallery in that activity.
        viewModel = ViewModelProviders.of(getActivity()).get(CallerViewModel.class);
        adRenderer = new NativeAdViewInflater(getContext());
        adContainer = view.findViewById(R.id.adContainer);
        progressBar = view.findViewById(R.id.progress_bar);
        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        downloadingText = view.findViewById(R.id.downloadingTheme);
        downloadingText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        percentageText = view.findViewById(R.id.percentage);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // The ad observer is set up before the download starts.
        setUpAd();
        startDownload();
    }

    private void displayFacebookNative(com.facebook.ads.NativeAd nativeAd) {
        View adView = adRenderer.inflateAdView(nativeAd, R.layout.facebook_caller_ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        slideInFromTop(adContainer);
    }

    /**
     * Starts 4000 px above its place and slides down over 1500 ms while decelerating. setFillAfter
     * keeps the end position.
     */
    public void slideInFromTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                -4000,                 // fromYDelta
                0); // toYDelta
        animate.setDuration(1500);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    private void showAdIfReady() {
        // A Facebook ad is preferred when both kinds are present. The isAdded and context checks
        // skip display once the dialog is detached.
        if (loadedAd != null && !loadedAd.isEmpty && isAdded() && getContext() != null) {
            if (loadedAd.hasFacebookAd()) {
                displayFacebookNative(loadedAd.facebookAd);
            } else if (loadedAd.hasAdMobAd()) {
                displayAdmobNative(loadedAd.adMobAd);
            }
        }
    }

    /**
     * The event carries "action" and the label under "shortname". Failures are reported, not
     * thrown.
     */
    private void logEvent4(String category, String action, String label) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("shortname", label);
            getAnalyticsLogger(getContext())
                    .logEvent(category, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Created on first use with the given context and cached after that.
     */
    private AppEventsLogger getAnalyticsLogger(Context context) {
        if (analyticsLogger == null) {
            analyticsLogger = AppEventsLogger.newLogger(context);
        }
        return analyticsLogger;
    }
}
