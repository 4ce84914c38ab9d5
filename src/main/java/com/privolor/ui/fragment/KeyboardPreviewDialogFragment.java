/*
 * Shows a dialog that offers a keyboard app and plays a preview video for it in a child
 * ExoPlayerFragment. The newInstance factories store the arguments, and onCreate reads them into
 * three fields that are never null; an empty, ".mp4" or "none" video name switches to the general
 * keyboard package and the default video. Pressing the install button opens the Play Store page
 * and posts a CallbackPayload on the bus. Dismissing without pressing it posts the payload and
 * logs a cancel, so the payload is sent whether or not the user installs.
 */
package com.privolor.ui.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.CallbackPayload;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

public class KeyboardPreviewDialogFragment
    extends DialogFragment {

    private static final String ARG_THEME_SHORTNAME = "arg_theme_shortname";
    private static final String ARG_THEME_VIDEO = "arg_theme_video";
    private static final String ARG_THEME_PREVIEW = "arg_theme_preview";
    public static final String TAG = "KeyboardPreviewDialog";

    private String themeShortname;
    private String themeVideoFilename;
    private String themePreviewFilename;
    /**
     * Set by the install button and read in onDismiss, so the cancel path runs only when the
     * button was never pressed.
     */
    private boolean mDownloadClicked;

    private final View.OnClickListener onDownloadClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDownloadClicked = true;
            Context context = getActivity();
            String packageName = getKeyboardPackageName();
            Bundle b = new Bundle();
            b.putString("option", "final");
            b.putString("theme", packageName);
            AnalyticsEvent.logWithParams("get_keyboard_ok", b);

            // open keyboard page
            String url =
                "market://details?id=" + packageName + "&referrer=" + Uri.encode("utm_source=" + context.getPackageName() + "&utm_medium=getkeyboard");
            openURL(url);
            BusUtils.getBus().post(new CallbackPayload(context, null));

            //send fb event
            Bundle params = new Bundle();
            params.putString("fb_content_type", "Ok");
            params.putDouble("valueToSum", 1d);
            AnalyticsEvent.logWithParams("Try_Keyboard", params);
        }
    };

    private String getImagePreviewUrl() {
        // The general preview has no still image; otherwise the file is looked up under images/ on
        // the live-wallpaper server URL.
        if (isGeneralPreview()) return "";
        return
            ServerUrls.getLiveWallpaperUrl(getContext()) +
                "images/" +
                themePreviewFilename;
    }

    private String getKeyboardPackageName() {
        // For the shortname neon this gives com.privolor.keyboard.theme.neon.
        return isGeneralPreview() ? "com.privolor.keyboard" : "com.privolor.keyboard.theme." + themeShortname;
    }

    private String getVideoPreviewUrl(){
        if (isGeneralPreview()) {
            return
                ServerUrls.getBaseUrl(getContext()) + "videos/defaultwavekeyboard.mp4";
        } else {
            return
                ServerUrls.getBaseUrl(getContext()) +
                    "videos/" +
                    themeVideoFilename;
        }
    }

    private boolean isGeneralPreview() {
        // Decided by the video name alone, so a theme with a shortname but no usable video still
        // gets the general package and the default video.
        return StringUtils.isEmpty(themeVideoFilename) || ".mp4".equals(themeVideoFilename) || "none".equals(themeVideoFilename);
    }

    public static KeyboardPreviewDialogFragment newInstance(AppAttrib data) {
        // A null theme yields a fragment without arguments, which readArguments turns into empty
        // strings and so into the general preview.
        if (data == null) {
            return newInstanceNoPreview();
        }
        return newInstance(data.paired_keyboard, data.paired_keyboard_preview_video, data.paired_keyboard_preview);
    }

    public static KeyboardPreviewDialogFragment newInstanceNoPreview() {
        return new KeyboardPreviewDialogFragment();
    }

    public static KeyboardPreviewDialogFragment newInstance(String shortname, String videoFilename, String previewFilename) {
        Bundle args = new Bundle();
        // Empty values are left out of the bundle, so readArguments falls back to an empty string
        // for them.
        if (StringUtils.isNotEmpty(shortname)) {
            args.putString(ARG_THEME_SHORTNAME, shortname);
        }
        if (StringUtils.isNotEmpty(videoFilename)) {
            args.putString(ARG_THEME_VIDEO, videoFilename);
        }
        if (StringUtils.isNotEmpty(previewFilename)) {
            args.putString(ARG_THEME_PREVIEW, previewFilename);
        }
        KeyboardPreviewDialogFragment fragment = new KeyboardPreviewDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar so the inflated layout fills the window.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Every field is set to a non-null string, so the preview checks and URL concatenation
        // never see null.
        if (args == null) {
            themeShortname = "";
            themeVideoFilename = "";
            themePreviewFilename = "";
        } else {
            themeShortname = args.getString(ARG_THEME_SHORTNAME, "");
            themeVideoFilename = args.getString(ARG_THEME_VIDEO, "");
            themePreviewFilename = args.getString(ARG_THEME_PREVIEW, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            // If building the view throws, the exception is logged and the base class's view is
            // returned instead of crashing.
            return setupDialog(inflater, container);
        } catch (Exception e) {
            CrashReporter.logException(e);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private View setupDialog(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.install_wave_dialog_anim3, container, false);
        TextView installInfoText = (TextView) root.findViewById(R.id.textView1);
        installInfoText.setText(R.string.message_get_keyboard);

        View btnInstall = root.findViewById(R.id.btnGetItNow);
        btnInstall.setOnClickListener(onDownloadClicked);

        // Added through the child fragment manager so the player's lifecycle follows this dialog,
        // and replace keeps a single player in the container.
        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        FragmentTransaction videoFragmentTransaction = getChildFragmentManager().beginTransaction();
        videoFragmentTransaction.replace(R.id.install_wave_dialog_video_view, exoPlayerFragment, "ExoPlayerFragment");
        videoFragmentTransaction.commit();

        Bundle b = new Bundle();
        b.putString("option", "final");
        b.putString("theme", getKeyboardPackageName());
        // Logged each time the view is built, with the same package name the install click uses.
        AnalyticsEvent.logWithParams("get_keyboard", b);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped after an install click, which has already posted the payload.
        if (!mDownloadClicked) {
            BusUtils.getBus().post(new CallbackPayload(getActivity(), null));

            //send fb event
            Bundle params = new Bundle();
            params.putString("fb_content_type", "Cancel");
            params.putDouble("valueToSum", 1d);
            AnalyticsEvent.logWithParams("Try_Keyboard", params);
        }
    }

    public void openURL(String url) {
        // When no app handles the market: scheme, startActivity throws and an error toast is shown
        // instead.
        try {
            Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW);

            webIntent.setData(Uri.parse(url));
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }
}
