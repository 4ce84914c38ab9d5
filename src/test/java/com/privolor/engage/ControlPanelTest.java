/*
 * Goes from the main control panel to its notifications screen and posts the daily reward
 * notification from there. The intent the panel starts is caught with Host.nextStarted and used to
 * build the second activity, because under Robolectric a started activity does not run by itself.
 * The notification posted under id 11 must open MainActivity with the claim-reward extra set.
 */
package com.privolor.engage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privolor.feature.test.ControlPanelNotifications;
import com.privolor.feature.test.MainControlPanel;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The control panel (test screens), started at its own activity. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void notificationsPanelPostsTheDailyRewardNotification() throws Exception {
        MainControlPanel panel = Robolectric.buildActivity(MainControlPanel.class).setup().get();
        panel.findViewById(R.id.cp_main_notifications).performClick();
        // Null here would mean the click started no intent for the notifications screen.
        Intent open = Host.nextStarted(ControlPanelNotifications.class);
        assertNotNull(open);

        ControlPanelNotifications notifications = Robolectric.buildActivity(ControlPanelNotifications.class, open).setup().get();
        notifications.findViewById(R.id.cp_notifications_reward).performClick();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by id 11; the lookup gives null if the reward notification was posted under
        // another id.
        Notification posted = shadowOf(nm).getNotification(11);
        assertNotNull("daily reward notification", posted);
        // The saved intent of the notification's content intent is what a tap on the notification
        // would launch.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(tap.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertTrue(tap.getBooleanExtra("extra_claim_reward", false));
    }
}
