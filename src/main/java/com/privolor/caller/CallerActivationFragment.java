/*
 * Shows a caller-theme activation screen with a promo video and guides the user through granting
 * the draw-over-other-apps permission and the caller permissions before turning the caller feature
 * on. The OK and try-again buttons share one listener that checks the overlay permission first,
 * then the caller permissions, and then activates. The activatedState flag records that the user
 * was sent to the overlay settings screen, so onResume can continue the flow when they come back.
 * Activation writes the caller settings, removes this fragment and pops the back stack, while
 * "later" or a missing overlay permission closes the screen without changing settings.
 */
package com.privolor.caller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.StringUtils;
import com.privolor.logging.CrashReporter;

public class CallerActivationFragment extends BaseFragment {

    private ViewGroup bottomInfoView;
    private ViewGroup bottomWarningView;
    private MutableLiveData<Boolean> activatedState;
    private AppEventsLogger eventsLogger;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The promo player is added only on a fresh creation; after a restore the fragment manager
        // already holds the ExoPlayerFragment, and adding it again would restart the video.
        if (savedInstanceState == null) {
            String videoUrl = CallerSettings.getActivationShortname(getContext());
            String url;
            // With no saved activation shortname, a fixed promo video under the base URL is used;
            // otherwise a shortname such as "x" becomes the live wallpaper URL plus
            // "callerthemes/x.mp4".
            if (StringUtils.isEmpty(videoUrl)) {
                url = ServerUrls.getBaseUrl(getContext()) + "videos/callerthemespromo.mp4";
            } else {
                url = ServerUrls.getLiveWallpaperUrl(getContext()) + "callerthemes/" + videoUrl + ".mp4";
            }
            ExoPlayerFragment newFragment = ExoPlayerFragment.newInstance(url, "phone_movie_preview", 0.4861111f);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.caller_activation_promo_video_preview, newFragment, "ExoPlayerFragment");
            transaction.commit();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.caller_activation_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs one event per requested permission, pairing each result with the permission at the
        // same index.
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            String permission = permissions[i];
            boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
            String permissionEvent = granted ? "permission_accepted" : "permission_denied";
            logPermissionEvent("Caller_Activation_Deeplink", permissionEvent, permission);
        }
        // The caller permissions that were just requested are only logged; whether the feature
        // activates depends on the overlay permission alone.
        if (CallerPermissions.canDrawOverlays(getContext())) {
            activateCaller();
        } else {
            closeFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true only after the OK listener sent the user to the overlay settings, so an
        // ordinary resume does nothing here.
        if (isActivated()) {
            if (!CallerPermissions.canDrawOverlays(getContext())) {
                // The user came back still without the overlay permission, so the info panel is
                // swapped for the warning panel, whose try-again button reruns the OK listener.
                bottomInfoView.setVisibility(View.GONE);
                bottomWarningView.setVisibility(View.VISIBLE);
            } else if (!CallerPermissions.hasCallerPermissions(getContext())) {
                // The flag is cleared before the system dialog opens, so the resume that follows
                // the dialog skips this branch and the outcome is handled in
                // onRequestPermissionsResult.
                activatedState.setValue(false);
                CallerPermissions.requestCallerPermissions(this, 1337);
            } else {
                activatedState.setValue(false);
                activateCaller();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        logEvent3("Caller_Activation_Deeplink", "activation_dl_show");
    }

    /**
     * Enables the caller, selects the built-in animated theme and turns on the after-call dialog.
     * It then removes this fragment and pops the whole back stack, because a null name with flag 1
     * (POP_BACK_STACK_INCLUSIVE) pops every entry. If any of these fragment calls throws, the app
     * navigates to the main pager instead.
     */
    private void activateCaller() {
        logEvent3("Caller_Activation_Deeplink", "activation_dl_activated");
        CallerSettings.setCallerEnabled(getContext(), true);
        CallerSettings.saveSelectedCallerTheme(getContext(), "coloredlinesanimatedcaller");
        CallerSettings.saveShowAfterCallDialog(getContext(), true);
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            getFragmentManager().popBackStack(null, 1);
        } catch (Exception e) {
            ThemeActions.navigateTo(Screen.MainPager);
        }
    }

    /**
     * Performs the same removal and pop as activateCaller but leaves the settings unchanged, and
     * it navigates to the main pager whether or not the transaction succeeds.
     */
    private void closeFragment() {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            getFragmentManager().popBackStack(null, 1);
            ThemeActions.navigateTo(Screen.MainPager);
        } catch (Exception e) {
            ThemeActions.navigateTo(Screen.MainPager);
        }
    }

    private boolean isActivated() {
        // Returns false until setupViews has created the flag and given it a value.
        return activatedState != null && activatedState.getValue() != null && activatedState.getValue();
    }

    private void setupViews(View view) {
        // A new flag starting at false is made on each view creation, which drops any pending
        // return from the settings screen.
        activatedState = new MutableLiveData<>();
        activatedState.setValue(false);

        bottomInfoView = view.findViewById(R.id.caller_activation_bottom_info);
        bottomInfoView.setVisibility(View.VISIBLE);

        bottomWarningView = view.findViewById(R.id.caller_activation_bottom_warning);
        bottomWarningView.setVisibility(View.GONE);

        view.findViewById(R.id.caller_activation_next).setOnClickListener(okClickListener);
        view.findViewById(R.id.caller_activation_try_again).setOnClickListener(okClickListener);
        view.findViewById(R.id.caller_activation_later).setOnClickListener(v -> closeFragment());
    }

    /**
     * The activation-startup setting is cleared before any permission check, so it stays cleared
     * even if the user then backs out.
     */
    private final View.OnClickListener okClickListener = view -> {
        logEvent3("Caller_Activation_Deeplink", "activation_dl_click_ok");
        CallerSettings.saveActivationStartup(getContext(), false);
        Context context = getContext();
        if (!CallerPermissions.canDrawOverlays(context)) {
            // Set before leaving for the settings screen so that onResume continues the flow when
            // the user returns.
            activatedState.setValue(true);
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(intent, 9797);
            // The hint is posted 700 ms later, after the settings activity has been started.
            view.postDelayed(() -> CallerPermissions.showDrawOverAppsHint(getContext()), 700);
        } else if (!CallerPermissions.hasCallerPermissions(context)) {
            CallerPermissions.requestCallerPermissions(this, 1337);
        } else {
            activateCaller();
        }
    };


    private void logEvent3(String screen, String action) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            getEventsLogger(getContext()).logEvent(screen, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }


    private void logPermissionEvent(String from, String action, String permission) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("permission", permission);
            getEventsLogger(getContext()).logEvent(from, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }


    /**
     * Created on first use with the context passed at that time, then reused for every later
     * event.
     */
    private AppEventsLogger getEventsLogger(Context context) {
        if (eventsLogger == null) {
            eventsLogger = AppEventsLogger.newLogger(context);
        }
        return eventsLogger;
    }
}
