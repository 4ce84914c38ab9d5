/*
 * Counts new installs over four runs spaced about five minutes apart and logs an app event for
 * each run that sees a higher install count. Each run increments a persisted run counter, compares
 * AppInstallUtils.getInstallCount with the stored previous count, logs, and then reschedules
 * itself. scheduleJob refuses to schedule once the counter reaches 4, so the chain stops after the
 * fourth run.
 */
package com.privolor.feature.stats;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.utils.AppInstallUtils;

import java.util.concurrent.TimeUnit;

public class StatisticsJobService extends JobService {
    private static final int windowStartSeconds = (int)TimeUnit.MINUTES.toSeconds(5);
    private static final int windowEndSeconds = (int)TimeUnit.MINUTES.toSeconds(6);
    private static final JobTrigger installTrigger =
            Trigger.executionWindow(windowStartSeconds, windowEndSeconds);

    public static void scheduleJob(Context context) {
        // The persisted counter caps the chain; calls after the fourth run return without
        // scheduling anything.
        if (AppPreferences.getInstallCountJobTotalRuns(context) >= 4) {
            // All jobs have already run
            return;
        }

        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(StatisticsJobService.class)
                .setTag("InstallCountJob")
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(installTrigger)
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Failures in the Facebook logger are swallowed so they cannot fail the job.
     */
    private void logAchievement() {
        try {
            Bundle params = new Bundle();
            params.putString("fb_description", "app_installed_5min");
            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        if ("InstallCountJob".equals(job.getTag())) {
            recordInstall();
        }
        // All work finishes synchronously, so the job reports nothing left running.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters job) {
        return false;
    }

    private void recordInstall() {
        Context ctx = getApplicationContext();
        // Gather completed run count
        final int completedRuns = AppPreferences.getInstallCountJobTotalRuns(ctx) + 1;
        // The counter is saved before the install comparison, so a run counts even when nothing is
        // logged. The > 4 check stops a run that arrives after the cap.
        if (completedRuns > 4) {
            return;
        }
        AppPreferences.setInstallCountJobTotalRuns(ctx, completedRuns);

        int prevInstalls = AppPreferences.getPrevInstallCount(ctx);
        int currentInstalls = AppInstallUtils.getInstallCount(ctx);
        if (currentInstalls > prevInstalls) {
            // Multiplication binds before concatenation, so runs 1 to 4 log installs_after_min5,
            // installs_after_min10, installs_after_min15 and installs_after_min20.
            logEvent("installs_after_min" + completedRuns * 5);
            // The achievement is logged only on the first run, and only when installs rose.
            if (completedRuns == 1)
                logAchievement();
        }
        // Rescheduling here continues the chain; after the fourth run, scheduleJob sees the
        // counter at 4 and returns.
        scheduleJob(ctx);
    }

    private void logEvent(String name) {
        try {
            Bundle params = new Bundle();
            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            logger.logEvent(name, params);
        } catch (Exception ignored) {
        }
    }
}
