/*
 * Shows a pop-up reminding the user to get the selected keyboard theme from Google Play. The text
 * includes the theme title from the saved config when it has one. The download button logs a click
 * event and opens the store listing for a package name built from the saved theme shortname, and
 * the close button dismisses the pop-up.
 */
package com.privolor.livewallpaper.onboarding.customization;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

/**
 * Pop up to display reminder to download app from GooglePlay
 * with a button to redirect to GP and another to close the dialog.
 */
public class DownloadFromStoreDialog extends DialogFragment {

    private AppEventsLogger logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppEventsLogger.newLogger(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_download_from_store, container);

        // Only when shown as a dialog, the title bar is removed and the window background made
        // transparent so only the layout's own drawing shows; requestFeature works here because
        // the dialog content is not set until after onCreateView.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final TextView textView = (TextView) view.findViewById(R.id.dialog_download_gp_text);
        final View closeButton = view.findViewById(R.id.dialog_download_gp_close);
        final View downloadButton = view.findViewById(R.id.dialog_download_gp_btn);

        ConfigResponse config = OnboardingPrefs.getThemeConfig(getContext());
        // With no title, the layout's default text stays in place.
        if (StringUtils.isNotEmpty(config.title)) {
            String text = getString(R.string.onboard_download_app_from_gp, config.title);
            textView.setText(text);
        }

        downloadButton.setOnClickListener(v -> openStoreListing());
        closeButton.setOnClickListener(v -> {
            // When the fragment is embedded rather than shown as a dialog, the close button does
            // nothing.
            if (getShowsDialog()) {
                dismiss();
            }
        });
    }

    //region GooglePlay
    private void openStoreListing() {

        Bundle bundle = new Bundle();
        bundle.putString("label", "apply_kb");
        logger.logEvent("buttonClick", bundle);

        Context context = getContext();

        String pkg = OnboardingPrefs.getKeyboardThemeShortname(getContext());
        StringUtils.isEmpty(pkg);

        // Example: shortname "neon" gives "com.privolor.keyboard.theme.neon".
        String pkgName = "com.privolor.keyboard.theme" + "." + pkg;

        // The referrer is URL-encoded so Play receives it as one value: utm_source=<this app's
        // package>&utm_medium=getkeyboard.
        String marketUrl = "market://details?id=" + pkgName +
                "&referrer=utm_source%3D"
                + context.getPackageName()
                + "%26utm_medium%3Dgetkeyboard";
        KeyboardLauncher.openUrl(context, marketUrl);
    }
    //endregion


}
