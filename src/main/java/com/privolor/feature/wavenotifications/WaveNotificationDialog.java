/*
 * Dialog fragment whose layout comes from OfferDialogVariant. onCreateView binds the views, reads
 * the notification from the arguments and then wires the image load and buttons in setupViews.
 * Show, close, back-press and download events all go through logEvent12 to the app-events logger,
 * with a bundle from NotificationHelper when a notification is present.
 */
package com.privolor.feature.wavenotifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

import java.io.Serializable;

/**
 * Opened as intermediate step when a notification is clicked. Shows the preview image
 * of the notification. When clicked logs a 'click_download' event and opens the PlayStore
 * for the app from where the notification came from.
 */
public class WaveNotificationDialog extends DialogFragment {

    private WaveNotification notification; // holds data for this notification
    private AppEventsLogger analyticsLogger;
    private ImageView coverImage;
    private View ctaView; // the download call to action button
    private ProgressBar progressBar;

    void setupViews(View rootView) {

        // glide to retrieve the notification's preview image and set it in the dialog
        String preview = notification.preview;
        // The preview names a file under the server's images/ folder, resolved against the base
        // URL for this context.
        String url = ServerUrls.getBaseUrl(getContext()) + "images/" + preview;
        RequestBuilder<Drawable> builder = Glide.with(getActivity()).load(url);
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide. Nothing here hides the
                // spinner, so on failure it stays visible and the cover stays invisible.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                // Returning false lets Glide still put the drawable into coverImage after the
                // views are swapped.
                return false;
            }
        });
        builder.into(coverImage);

        // if user clicks, register event and open PlayStore
        ctaView.setOnClickListener(view -> {

            logEvent12("Notification_Dialog", "click_download");
            // The referrer is URL-encoded so it stays a single query value; decoded, it reads
            // utm_source=<package>&utm_medium=notification.
            Uri uri = Uri.parse("market://details?id=" + notification.action + "&referrer="
                    + "utm_source%3D" + getContext().getPackageName() + "%26utm_medium%3Dnotification");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // If no app can open the market: link, the exception is swallowed and the dialog stays
            // open.
            try {
                getActivity().startActivity(intent);
            } catch (Exception e) {
            }
        });

        //if close button is clicked - dismiss dialog without opening PlayStore
        View closeView = rootView.findViewById(R.id.offer_dialog_close);
        closeView.setOnClickListener(v -> {
            logEvent12("Notification_Dialog", "dismiss");
            // When hosted as a plain fragment there is no dialog to dismiss, so the tap only logs.
            if (getShowsDialog())
                dismiss();
        });
    }

    // this method is needed only to intercept the backPressed event
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                logEvent12("Notification_Dialog", "dismiss");
                super.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every variant layout has to contain the ids looked up below.
        View rootView = inflater.inflate(OfferDialogVariant.fromRemoteConfig().layoutResId, container, false);
        if (getShowsDialog()) {
            // The title feature must be requested before the dialog's content is set, which
            // happens after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ctaView = rootView.findViewById(R.id.offer_dialog_cta);
        coverImage = (ImageView) rootView.findViewById(R.id.cover);
        coverImage.setVisibility(View.INVISIBLE);
        // progressBar is found before readArguments, which brings it to the front.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        readArguments();
        // setupViews dereferences notification, so it relies on readArguments having found a
        // WaveNotification in the arguments.
        setupViews(rootView);
        TextView titleView = (TextView) rootView.findViewById(R.id.offer_dialog_title);
        if (notification != null)
            titleView.setText(notification.getTitle());
        logEvent12("Notification_Dialog", "show");
        return rootView;
    }

    // read the notification data from arguments.
    void readArguments() {
        Bundle args = getArguments();
        Object serializable = args.getSerializable("extra_notification_data");
        if (serializable instanceof WaveNotification) {
            this.notification = (WaveNotification) serializable;
        }
        progressBar.bringToFront();
    }

    private void logEvent12(String event, String param) {
        try {
            Bundle bundle = null;
            if (notification != null)
                bundle = NotificationHelper.buildEventBundle(param, notification);
            getAnalyticsLogger(getActivity()).logEvent(event, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private AppEventsLogger getAnalyticsLogger(Context ctx) {
        if (analyticsLogger == null)
            analyticsLogger = AppEventsLogger.newLogger(ctx);
        return analyticsLogger;
    }
}
