/*
 * Shows the time left in the shared countdown and keeps the upgrade button disabled until that
 * time runs out. A tap on the enabled button asks the RewardsViewModel to set the unlocked state.
 * The view is filled once when created and then refreshed every second while the fragment is
 * resumed.
 */
package com.privolor.livewallpaper.onboarding.morethemes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.livewallpaper.reward.RewardsViewModel;
import com.privolor.livewallpaperpro.R;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class MoreWallpapersTimerFragment extends Fragment {

    /**
     * These views are set in onViewCreated and read by updateCountdown, so they are null before
     * the view exists.
     */
    private View titleView;
    private TextView countdownView;
    private View upgradeButton;

    private CountdownViewModel timerViewModel;
    private RewardsViewModel rewardsViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.newLogger(getContext());
        // Both view models come from the host activity, so the countdown start and the reward
        // state are shared with everything else in that activity.
        timerViewModel = ViewModelProviders.of(getActivity()).get(CountdownViewModel.class);
        rewardsViewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_wallpapers_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        titleView = view.findViewById(R.id.more_wallpapers_title);
        countdownView = view.findViewById(R.id.more_wallpapers_countdown);
        upgradeButton = view.findViewById(R.id.more_themes_upgrade);

        // The click can only happen after updateCountdown has enabled the button at zero or less.
        upgradeButton.setOnClickListener(upgradeView -> rewardsViewModel.setUnlockedState());

        // Fills in the countdown at once, because the first tick arrives only a second after
        // onResume.
        updateCountdown(timerViewModel.remainingMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // AutoDispose ends the subscription at the lifecycle event matching onResume, which is
        // onPause, and the empty error handler ignores failures. The stream completes on its own
        // after it emits the expired value.
        timerViewModel.countdownTicks()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(remaining -> updateCountdown((long) remaining), e -> {});
    }

    private void updateCountdown(long remainingMillis) {
        // Zero or less ends the countdown: the title and timer are hidden and upgrading is
        // enabled. Any positive value shows the timer and keeps the button disabled.
        if (remainingMillis <= 0) {
            titleView.setVisibility(View.INVISIBLE);
            countdownView.setVisibility(View.INVISIBLE);
            upgradeButton.setEnabled(true);
        } else {
            titleView.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.VISIBLE);
            countdownView.setText(formatTime(remainingMillis));
            upgradeButton.setEnabled(false);
        }
    }

    // Formats the time as mm:ss
    private String formatTime(long millis) {
        // Period splits the millis into fields, and any leftover milliseconds are not printed.
        // Example: 125900 ms becomes 2 minutes and 5 seconds, printed as "02:05". Minutes and
        // seconds are always padded to two digits.
        final Period period = new Period(millis);
        final PeriodFormatter formatter = new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendMinutes()
                .appendSuffix(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendSeconds()
                .toFormatter();

        return formatter.print(period);
    }
}
