/*
 * Runs about every half hour by rescheduling a one-off job at the start of each run, then shows
 * the next notification and checks invite rewards. A due notification is not displayed here; it is
 * passed to InvisibleActivity, which shows it only if it stays in the foreground. The invite check
 * runs asynchronously, and onStartJob can return before it completes.
 */
package com.privolor.feature.wavenotifications;

import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.invite.InviteHelper;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class WaveNotificationsJobService extends JobService {
    /**
     * Only the window values are used in this class: 30 and 31 minutes, that is 1800 and 1860
     * seconds. The 4- and 5-minute delays come to 240 and 300 seconds.
     */
    public static final int SHORT_DELAY_SECONDS;
    public static final int MEDIUM_DELAY_SECONDS;
    public static final int DEFAULT_WINDOW_START_SECONDS;
    public static final int DEFAULT_WINDOW_END_SECONDS;
    public static final int EXECUTION_WINDOW_START;
    public static final int EXECUTION_WINDOW_END;

    static {
        TimeUnit.MINUTES.toSeconds(1);
        TimeUnit.MINUTES.toSeconds(2);
        int SHORT_DELAY_MINUTES = 4;
        SHORT_DELAY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(SHORT_DELAY_MINUTES);
        int MEDIUM_DELAY_MINUTES = 5;
        MEDIUM_DELAY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(MEDIUM_DELAY_MINUTES);
        DEFAULT_WINDOW_START_SECONDS = (int) TimeUnit.MINUTES.toSeconds(30);
        DEFAULT_WINDOW_END_SECONDS = (int) TimeUnit.MINUTES.toSeconds(31);
        EXECUTION_WINDOW_START = DEFAULT_WINDOW_START_SECONDS;
        EXECUTION_WINDOW_END = DEFAULT_WINDOW_END_SECONDS;
    }

    private void scheduleJob(Context context) {

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // A non-recurring job that replaces any pending job under the same tag, so each run books
        // exactly the next one.
        Job job = dispatcher.newJobBuilder()
                .setService(WaveNotificationsJobService.class)
                .setTag("WaveNotificationsJobService")
                .setRecurring(false)
                .setLifetime(2) // forever
                .setTrigger(Trigger.executionWindow(EXECUTION_WINDOW_START, EXECUTION_WINDOW_END))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(2)  // any network
                .build();

        // mustSchedule throws rather than returning a failure code, so a scheduling failure
        // surfaces as an exception in onStartJob.
        dispatcher.mustSchedule(job);
    }

    private void showNotificationIfAny() {
        WaveNotification notification = NotificationHelper.selectNextNotification(getApplicationContext());
        // Both null and an empty notification mean nothing is started.
        if (notification == null || notification.isEmpty()) {
            return;
        }

        Intent invisibleActivityIntent = new Intent(getApplicationContext(), InvisibleActivity.class);
        invisibleActivityIntent.putExtra("extra_notification_data", notification);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        invisibleActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(invisibleActivityIntent);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Rescheduling comes first, so the chain continues even if showing the notification or the
        // invite check throws.
        scheduleJob(getApplicationContext());

        showNotificationIfAny();

        syncInviteStatus();
        return false; // Answers the question: "Is there still work going on?"
    }

    private void syncInviteStatus() {
        final Context ctx = getApplicationContext();
        InviteHelper.checkPendingRewards(ctx)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean gotResult) throws Exception {
                        // The reminder is posted only when rewards are pending and the interval
                        // has elapsed. The time stored here starts the next interval.
                        if (gotResult) {
                            boolean showNotification = InviteHelper.isRewardIntervalElapsed(ctx);
                            if (showNotification) {
                                LocalNotifications.showAppInvite(ctx);
                                AppPreferences.setInviteRewardNotificationMillis(ctx, System.currentTimeMillis());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // The empty error consumer keeps a failed check from reaching RxJava's global
                    // error handler.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
