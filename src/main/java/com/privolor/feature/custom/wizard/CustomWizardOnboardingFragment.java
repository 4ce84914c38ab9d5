/*
 * Shows the onboarding screen for the custom wallpaper wizard, using the layout that
 * WizardOnboardingConfig supplies. Close and skip send the activity-scoped MainViewModel to the
 * main pager, and create sends it to the wizard start screen. Building the view stores the
 * onboarding as complete in preferences and logs that it was shown. In one configuration variant
 * the create button also rises while pressed.
 */
package com.privolor.feature.custom.wizard;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.config.WizardOnboardingConfig;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.DisplayUtils;

public class CustomWizardOnboardingFragment extends BaseFragment  {

    private MainViewModel viewModel;
    private EventLogger tracker;

    /**
     * These are fallbacks in raw pixels; onCreate replaces both with 8dp and 13dp, converted for
     * the activity's display density.
     */
    private int restingElevation = 8;
    private int pressedElevation = 20;

    /**
     * Raises the touched view while it is pressed and lowers it again on release. Returning false
     * leaves the event unconsumed, so the click listener still fires. setElevation needs API 21,
     * which is why the version check is there.
     */
    private final View.OnTouchListener elevationListener = (v, event) -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int eventaction = event.getAction();
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    v.setElevation(pressedElevation);
                    break;
                case MotionEvent.ACTION_UP: {
                    v.setElevation(restingElevation);
                    break;
                }
            }
        }
        return false;
    };

    @Override
    public int getLayoutId() {
        return WizardOnboardingConfig.fetch().layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        viewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
        tracker = new EventLogger(getContext());

        restingElevation = (int) DisplayUtils.dpToPx(8.0F, activity);
        pressedElevation = (int) DisplayUtils.dpToPx(13.0F, activity);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View closeBtn = view.findViewById(R.id.custom_wizard_onb_close);
        View createButton = view.findViewById(R.id.custom_wizard_onb_btn_create);
        View skipButton = view.findViewById(R.id.custom_wizard_onb_btn_skip);

        closeBtn.setOnClickListener(v -> {
            viewModel.navigateTo(Screen.MainPager);
        });
        skipButton.setOnClickListener(v -> {
            viewModel.navigateTo(Screen.MainPager);
        });
        createButton.setOnClickListener(v -> {
            viewModel.navigateTo(Screen.CustomWizardStart);
        });
        // Only the third onboarding variant gets the press elevation, and it is chosen by
        // comparing equals against the config that fetch returns.
        if (WizardOnboardingConfig.fetch().equals(WizardOnboardingConfig.variantThreeConfig)) {
            createButton.setOnTouchListener(elevationListener);
        }
        // The screen is marked complete as soon as its view is built, not when a button is
        // pressed, so merely showing it counts.
        AppPreferences.setClwOnboardingComplete(getContext(), true);

        UiEvents.logFlurryEvent(UiEvents.screenClwOnboarding);
        tracker.logClwOnboardingShown();
    }
}
