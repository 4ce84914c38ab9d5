/*
 * Drives a server notification campaign from start to finish under Robolectric. The onboarding
 * activity fetches a set from the backend and schedules the notifications job. The job picks the
 * due entry and starts InvisibleActivity, which posts the notification. setUp starts the host and
 * a notification client and saves both default time zones; noonHere shifts them so the day-0 entry
 * is due, and tearDown puts them back before stopping the host. The second test skips the fetch
 * and the job: it saves a parsed set and starts InvisibleActivity with the intent the job would
 * send.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;

import com.privolor.AppHost;
import com.privolor.feature.wavenotifications.InvisibleActivity;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.feature.wavenotifications.WaveNotificationsJobService;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.ui.activity.MainActivity;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Server notification campaigns, from the onboarding hub's start to the posted notification. */
@RunWith(RobolectricTestRunner.class)
public class WaveNotificationsTest {
    /**
     * The application from Host.start, used for saved-set lookups and for the notification
     * manager.
     */
    private Application app;
    /**
     * Defaults are captured before a test changes them; java.util and Joda keep separate defaults,
     * so both are saved and both restored.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Host.newProcessNotificationClient();
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Restores the zones first, because noonHere changes JVM-wide defaults that would
        // otherwise shift the clocks of later tests.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
        Host.stop();
    }

    /** A zone where it is now about noon, so the day-0 notification (09:00) is due and n2 (18:30) not. */
    private static void noonHere() {
        // Picks a whole-hour GMT offset so that the current UTC hour plus the offset equals 12.
        // Example: at 15:xx UTC the offset is 12 - 15 = -3, giving "GMT-03:00", where it is 12:xx;
        // at 02:xx UTC the offset is +10. The format %+03d always writes a sign and two digits.
        int hour = new org.joda.time.DateTime(DateTimeZone.UTC).getHourOfDay();
        int offset = 12 - hour;
        if (offset < -11) offset += 24;
        TimeZone tz = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
        TimeZone.setDefault(tz);
        // Joda keeps its own default, so it is set from the same zone; schedule checks made with
        // either API then agree.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(tz));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as Android measures it
    public void campaignIsFetchedScheduledAndPosted() throws Exception {
        noonHere();
        // Starting the onboarding hub is what triggers the campaign fetch, and the fetch runs
        // asynchronously, hence the bounded wait on the saved set's id.
        Robolectric.buildActivity(Main.class).setup();

        assertTrue("set fetched", Host.waitFor(() -> "set-1".equals(NotificationHelper.getSavedNotifications(app).set_id)));
        assertTrue(NotificationHelper.isInitDone(app));
        JobInfo job = Host.pendingJob(app, WaveNotificationsJobService.class);
        assertNotNull("job scheduled", job);

        // Runs the scheduled job directly; its outcome is visible only as the activity it starts
        // and the job it schedules again.
        Host.runJob(app, job);
        Intent show = Host.nextStarted(InvisibleActivity.class);
        assertNotNull("job starts InvisibleActivity", show);
        // The chosen entry reaches InvisibleActivity as a Serializable extra under this key; the
        // tap intent checked below carries it the same way.
        WaveNotification chosen = (WaveNotification) show.getSerializableExtra("extra_notification_data");
        assertEquals("n1", chosen.notif_id);
        assertNotNull("the job is rescheduled", Host.pendingJob(app, WaveNotificationsJobService.class));

        // Building InvisibleActivity with the job's intent is what posts the notification; the
        // post may complete later, so the test polls the manager for id 2.
        Robolectric.buildActivity(InvisibleActivity.class, show).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("posted", Host.waitFor(() -> shadowOf(nm).getNotification(2) != null));
        Notification posted = shadowOf(nm).getNotification(2);
        // Checks that the collapsed layout keeps its texts beside the icon, which relies on the
        // native text measuring set on this test.
        assertTrue(AppHost.collapsedTextsBesideIcon(posted));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n1", ((WaveNotification) tap.getSerializableExtra("extra_notification_data")).notif_id);

        // Reads the set back from storage to confirm that posting marked n1 as shown and left the
        // later n2 untouched.
        WaveNotificationSet saved = NotificationHelper.getSavedNotifications(app);
        assertTrue("n1 marked shown", saved.notifications.get(0).shown);
        assertTrue("n2 not shown", !saved.notifications.get(1).shown);
        // Shown once: the next run finds nothing new for today.
        assertTrue(NotificationHelper.selectNextNotification(app).isEmpty());
    }

    @Test
    public void keyboardThemeNotificationWithoutActionIsPosted() throws Exception {
        // A one-entry kb_theme set with no action field, due at 00:00 on day 0, parsed with Gson
        // in the same form a fetched set has.
        WaveNotificationSet set = new com.google.gson.Gson().fromJson("{\"set_id\": \"set-2\", \"reccurence\": 1,"
                + " \"notifications\": [{\"notif_id\": \"k1\", \"day\": \"0\", \"time\": \"00:00\", \"type\": \"kb_theme\","
                + " \"icon\": \"ocean_icon.png\", \"cover\": \"ocean_cover.jpg\", \"preview\": \"ocean_preview.jpg\","
                + " \"text_content\": [{\"language\": \"en\", \"title\": \"Ocean\", \"subtitle\": \"A new keyboard\"}]}]}",
                WaveNotificationSet.class);
        // Saved first, so anything InvisibleActivity reads from storage finds this set.
        NotificationHelper.saveNotifications(app, set);
        // What the job starts to post the due notification.
        Intent show = new Intent(app, InvisibleActivity.class).putExtra("extra_notification_data", set.notifications.get(0));
        Robolectric.buildActivity(InvisibleActivity.class, show).setup();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("posted", Host.waitFor(() -> shadowOf(nm).getNotification(2) != null));
        Intent tap = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        assertEquals("k1", ((WaveNotification) tap.getSerializableExtra("extra_notification_data")).notif_id);
    }
}
