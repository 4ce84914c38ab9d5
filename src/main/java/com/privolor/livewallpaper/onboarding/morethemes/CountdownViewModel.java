/*
 * Tracks a five-minute window that starts at the onboarding start time saved in preferences. It
 * exposes the time left both as a direct value and as a stream that ticks once a second. The start
 * time is saved the first time this view model is created with the home screen enabled, so the
 * window carries over to later instances that read it back.
 */
package com.privolor.livewallpaper.onboarding.morethemes;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.feature.config.HomeScreenConfig;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CountdownViewModel extends AndroidViewModel {

    /**
     * Five minutes, which is 300000 ms.
     */
    private static final long WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Stays 0 when the home screen config is disabled. The window then ended at 300000 ms after
     * the epoch, so the time left is hugely negative.
     */
    private long startTimeMillis;

    public CountdownViewModel(Application application) {
        super(application);

        final boolean isHomeScreenEnabled = HomeScreenConfig.fetch().enabled;
        if (isHomeScreenEnabled) {
            startTimeMillis = OnboardingPrefs.getOnboardingStartMillis(application);
            // A value of zero or less means no start was saved, so the current time becomes the
            // start.
            if (startTimeMillis <= 0) {
                startTimeMillis = System.currentTimeMillis();
                OnboardingPrefs.setOnboardingStartMillis(application, startTimeMillis);
            }
        }
    }

    public long remainingMillis() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Example: with a start at T and the clock at T+60000, the result is 300000 − 60000 =
        // 240000 ms. The result goes negative once the window has passed.
        return (startTimeMillis + WINDOW_MILLIS) - currentTimeMillis;
    }

    // Emits the remaining time every second until it runs out
    public Observable<Long> countdownTicks() {
        // The first value arrives one second after subscribing. takeUntil still emits the first
        // value at or below zero and then completes, so observers always see the final expired
        // value. Values arrive on the main thread.
        return Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .map(tick -> remainingMillis())
                .repeat()
                .takeUntil((Predicate<Long>) remaining -> remaining <= 0L)
                .observeOn(AndroidSchedulers.mainThread());
    }
}
