/*
 * Shows a theme's download control: a morphing download button that also serves as a linear
 * progress bar, with the status text, spinner and cancel icon hidden until used. Each constructor
 * builds two ActionCallback objects, for the wait-for-Wi-Fi and download actions, then runs
 * initViews, which inflates download_progress_view into this layout and styles the button. While
 * attached, the view is registered on the bus; on detach it also unregisters any download handler.
 * Subclasses supply setGemViewsVisible and call showDownloadedState, setProgress and setStarted to
 * move between states.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dd.morphingbutton.MorphingButton;
import com.dd.morphingbutton.impl.LinearProgressButton;
import com.privolor.ad.video.VideoAdProvider;
import com.privolor.analytics.tracker.AnalyticsTracker;
import com.privolor.app.ThemeFileUtils;
import com.privolor.data.ActionableStringPayload;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionCallback;
import com.privolor.utils.BusUtils;

public class DownloadProgressView extends RelativeLayout {
    public TextView titleText;
    public TextView downloadingText;
    public ProgressBar progressBar;
    public ImageView cancelButton;
    public LinearProgressButton getFreeButton;

    private boolean started;
    protected String packageName;
    protected VideoAdProvider rewardedVideoMediator;
    /**
     * Button mode: styleButton sets 1 for the normal look, and setProgress resets the button only
     * when the mode is not 2.
     */
    protected int buttonState = 1; // normal state
    private Fragment hostFragment;
    private String defaultStatusText;
    /**
     * Download status listener for the shown theme, unregistered on detach and when the downloaded
     * state is shown.
     */
    DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private ActionableStringPayload payload;
    /**
     * Runs after either button action has done its own work, when one is set.
     */
    private ActionCallback followUpCallback;

    public FontTextView gemPriceText;
    /**
     * Theme key passed to the pending-download service and the download dialog, and compared in
     * showDownloadedState.
     */
    private String shortname;

    public DownloadProgressView(Context context) {
        super(context);
        // Wait-for-Wi-Fi action: saves a pending download of shortname into the downloadedThemes/
        // files subdirectory, with the payload as JSON or null, then shows the waiting text and
        // runs followUpCallback.
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadPackageService.doSavePendingWifiDownload(DownloadProgressView.this.getContext(),
                        DownloadProgressView.this.shortname,
                        ThemeFileUtils.getFilesSubdir(DownloadProgressView.this.getContext(), "downloadedThemes/")
                        .getAbsolutePath(),
                        DownloadProgressView.this.payload != null ? DownloadProgressView.this.payload.toJson() : null);
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickWaitWifi", DownloadProgressView.this.shortname);
                DownloadProgressView view = DownloadProgressView.this;
                view.setStarted(view.getResources().getString(R.string.download_waiting_for_wifi));
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        // Download action: clears started and hides the gem views and spinner, then opens
        // DownloadThemeDialogWithAd with the shortname argument. The dialog is skipped when the
        // fragment manager is null or has already saved its state, because showing it then would
        // fail.
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadProgressView.this.started = false;
                DownloadProgressView.this.setGemViewsVisible(false);
                DownloadProgressView.this.progressBar.setVisibility(View.INVISIBLE);
                FragmentManager fragmentManager = DownloadProgressView.this.hostFragment.getFragmentManager();
                if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                    DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
                    Bundle bundle = new Bundle();
                    bundle.putString("shortname", DownloadProgressView.this.shortname);
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "DownloadProgressView");
                }
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickDownload", DownloadProgressView.this.shortname);
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        initViews();
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same two actions as the single-argument constructor, used when the view is inflated from
        // XML.
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadPackageService.doSavePendingWifiDownload(DownloadProgressView.this.getContext(),
                        DownloadProgressView.this.shortname,
                        ThemeFileUtils.getFilesSubdir(DownloadProgressView.this.getContext(), "downloadedThemes/")
                        .getAbsolutePath(),
                        DownloadProgressView.this.payload != null ? DownloadProgressView.this.payload.toJson() : null);
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickWaitWifi", DownloadProgressView.this.shortname);
                DownloadProgressView view = DownloadProgressView.this;
                view.setStarted(view.getResources().getString(R.string.download_waiting_for_wifi));
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadProgressView.this.started = false;
                DownloadProgressView.this.setGemViewsVisible(false);
                DownloadProgressView.this.progressBar.setVisibility(View.INVISIBLE);
                FragmentManager fragmentManager = DownloadProgressView.this.hostFragment.getFragmentManager();
                if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                    DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
                    Bundle bundle = new Bundle();
                    bundle.putString("shortname", DownloadProgressView.this.shortname);
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "DownloadProgressView");
                }
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickDownload", DownloadProgressView.this.shortname);
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, paired with the unregister in onDetachedFromWindow.
        BusUtils.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusUtils.unregister(this);
        // No handler may have been set, hence the null check.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same two actions again, for inflation with a default style attribute.
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadPackageService.doSavePendingWifiDownload(DownloadProgressView.this.getContext(),
                        DownloadProgressView.this.shortname,
                        ThemeFileUtils.getFilesSubdir(DownloadProgressView.this.getContext(), "downloadedThemes/")
                        .getAbsolutePath(),
                        DownloadProgressView.this.payload != null ? DownloadProgressView.this.payload.toJson() : null);
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickWaitWifi", DownloadProgressView.this.shortname);
                DownloadProgressView view = DownloadProgressView.this;
                view.setStarted(view.getResources().getString(R.string.download_waiting_for_wifi));
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        new ActionCallback() {
            @Override
            public void callback() {
                DownloadProgressView.this.started = false;
                DownloadProgressView.this.setGemViewsVisible(false);
                DownloadProgressView.this.progressBar.setVisibility(View.INVISIBLE);
                FragmentManager fragmentManager = DownloadProgressView.this.hostFragment.getFragmentManager();
                if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                    DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
                    Bundle bundle = new Bundle();
                    bundle.putString("shortname", DownloadProgressView.this.shortname);
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "DownloadProgressView");
                }
                ((AnalyticsTracker) null).trackEvent("DownloadedWallpaper", "ClickDownload", DownloadProgressView.this.shortname);
                if (DownloadProgressView.this.followUpCallback != null) {
                    DownloadProgressView.this.followUpCallback.callback();
                }
            }
        };
        initViews();
    }

    protected void showDownloadedState(String downloadedShortname) {
        // Events for other themes are ignored; only a matching shortname hides the download button
        // and gem views and shows gemPriceText.
        if (!shortname.equals(downloadedShortname)) {
            return;
        }
        getFreeButton.setVisibility(GONE);
        setGemViewsVisible(false);
        gemPriceText.setVisibility(View.VISIBLE);
        // Stops listening for download status once the theme is shown as downloaded.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

    protected void setProgress(int progress) {
        // Unless buttonState is 2, resetButton runs before each update; the button is then made
        // visible and given the value as it is.
        if (buttonState != 2) {
            resetButton(getFreeButton);
        }
        getFreeButton.setVisibility(VISIBLE);
        getFreeButton.setProgress(progress);
    }

    public void setRewardedVideoMediator(VideoAdProvider rewardedVideoMediator) {
        this.rewardedVideoMediator = rewardedVideoMediator;
    }


    protected void setStarted(String statusText) {
        setGemViewsVisible(false);
        // A given text replaces the status line as it is, such as the waiting-for-Wi-Fi message;
        // null brings back defaultStatusText and resets the button.
        if (statusText != null) {
            downloadingText.setText(statusText);
        } else {
            // Restore default starting state
            downloadingText.setText(defaultStatusText);
            resetButton(getFreeButton);
        }

    }

    protected void hideGemViews() {
        // Any exception, such as one from a view not found, is swallowed, and the views after the
        // failing one keep their state.
        try {
            findViewById(R.id.iconGem).setVisibility(View.GONE);
            findViewById(R.id.txtPrice).setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Hook for subclasses; the base class has no gem views of its own and does nothing here.
     */
    protected void setGemViewsVisible(boolean visible) {
        // Override in subclass
    }

    private int getLayoutId() {
        return R.layout.download_progress_view;
    }

    private void resetButton(LinearProgressButton button) {
    }

    protected void initViews() {
        // Inflates into this view itself, so the layout's children become children of this
        // RelativeLayout.
        inflate(getContext(), getLayoutId(), this);
        downloadingText = (TextView) findViewById(R.id.txtDownloading);
        // The text, spinner, cancel icon and title start invisible and keep their space, while the
        // button starts visible.
        downloadingText.setVisibility(INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(INVISIBLE);

        cancelButton = (ImageView) findViewById(R.id.btnCancel);
        cancelButton.setVisibility(INVISIBLE);

        getFreeButton = (LinearProgressButton) findViewById(R.id.get_free);
        getFreeButton.setVisibility(View.VISIBLE);
        styleButton(getFreeButton);

        titleText = (TextView) findViewById(R.id.txtProgressPercent);
        titleText.setVisibility(INVISIBLE);
    }

    private void styleButton(MorphingButton morphingButton) {
        // Normal look: size from the detail_download_normal dimensions, corner radius 4, a
        // transparent fill with orange_bright when pressed, the download text and a 2 ms morph.
        buttonState = 1;
        // Normal dimensions
        int width = (int) getContext().getResources().getDimension(R.dimen.detail_download_normal_width);
        int height = (int) getContext().getResources().getDimension(R.dimen.detail_download_normal_height);
        MorphingButton.Params builder = MorphingButton.Params.create();
        builder.width(width);
        builder.height(height);
        builder.cornerRadius(4);
        builder.color(androidx.core.content.ContextCompat.getColor(getContext(), R.color.transparent));
        builder.colorPressed(androidx.core.content.ContextCompat.getColor(getContext(), R.color.orange_bright));
        builder.duration(2);
        builder.text(getContext().getString(R.string.download));
        morphingButton.morph(builder);
        // Lets the button receive touches again after morphing.
        morphingButton.unblockTouch();
        morphingButton.setGravity(Gravity.CENTER);
    }


}
