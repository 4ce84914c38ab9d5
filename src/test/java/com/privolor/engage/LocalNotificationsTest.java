/*
 * Checks that the reminders queued when the main screen starts post working notifications. After
 * startMain it waits for the daily-reward unique work, reads both WorkInfos, finds each one's
 * pending SystemJobService job by the work spec id in the job extras, and runs it with
 * Host.runJob. It then checks notifications 11 and 15: where their content intents lead, which
 * extras they carry, and how their collapsed layouts are laid out.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.privolor.AppHost;
import com.privolor.ui.activity.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Local notifications. The app's start queues the daily-reward and discount reminders on
 * the real WorkManager; JobScheduler then runs them through WorkManager's SystemJobService.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own Application and stub; tearDown stops the stub.
        app = Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as Android measures it
    public void startQueuesRemindersThatPostTheirNotifications() throws Exception {
        // The screen is taken all the way through startup, because queuing happens during the
        // app's start.
        Host.startMain();
        WorkManager work = WorkManager.getInstance(app);
        // Only the daily reward is waited for; the discount work is then read once, with no wait
        // of its own.
        assertTrue("daily reward queued", Host.waitFor(() -> enqueued(work, "daily_reward_notification") != null));
        WorkInfo daily = enqueued(work, "daily_reward_notification");
        WorkInfo discount = enqueued(work, "wallpapers_discount_notification");
        assertNotNull("discount reminder queued", discount);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The job is found by the work's UUID string. jobFor fails the test, listing the pending
        // jobs, if no such job is scheduled.
        Host.runJob(app, jobFor(daily.getId().toString()));
        // Id 11 is the daily-reward notification; running the job may post it asynchronously,
        // hence the wait.
        assertTrue("daily reward posted", Host.waitFor(() -> shadowOf(nm).getNotification(11) != null));
        // The saved intent comes from the shadow of the content PendingIntent. A null component
        // would throw here, not fail the assertion.
        Intent tap = shadowOf(shadowOf(nm).getNotification(11).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("extra_claim_reward", false));
        assertTrue(AppHost.collapsedTextsBesideIcon(shadowOf(nm).getNotification(11)));

        // Same path for the discount reminder, whose notification id is 15.
        Host.runJob(app, jobFor(discount.getId().toString()));
        assertTrue("discount posted", Host.waitFor(() -> shadowOf(nm).getNotification(15) != null));
        assertTrue(shadowOf(shadowOf(nm).getNotification(15).contentIntent).getSavedIntent()
                .getBooleanExtra("extra_enable_24_hours_discount", false));
        assertTrue(AppHost.collapsedTextsBesideIcon(shadowOf(nm).getNotification(15)));
    }

    /**
     * Returns the first WorkInfo for the unique name, or null when there is none. get() blocks on
     * the future, and any exception also gives null, so waitFor keeps polling instead of failing.
     */
    private static WorkInfo enqueued(WorkManager work, String name) {
        try {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A job matches only if it runs SystemJobService and its "EXTRA_WORK_SPEC_ID" extra equals the
     * id. Jobs for other services are ignored.
     */
    private JobInfo jobFor(String workSpecId) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(SystemJobService.class.getName())
                    && workSpecId.equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) return job;
        }
        throw new AssertionError("no job for " + workSpecId + " in " + scheduler.getAllPendingJobs());
    }
}
