/*
 * On each screen unlock, shows at most one saved notification whose time today has passed, and
 * marks all such notifications as shown. It stops early when the saved set has a reccurence of 0
 * or the stored iteration is already past it. Otherwise it asks WaveNotificationsDailyChecker for
 * today's entries, a call that may itself reset the day counter and iteration. The shown flags are
 * written back to the saved set in preferences, so later unlocks skip them.
 */
package com.privolor.feature.wavenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NewPhoneWakeListener extends BroadcastReceiver {
    public NewPhoneWakeListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            // Iterations run from 1 up to reccurence inclusive: with reccurence 2, iteration 3
            // stops here, while iteration 2 goes on.
            WaveNotificationSet theSet = NotificationHelper.getSavedNotifications(context);
            //no notifications at all. check if reccurence is 0
            if (theSet.reccurence == 0) {
                return;
            }

            //check if the reccurence number allows for another recuurence
            if (NotificationHelper.getIteration(context) > theSet.reccurence) {
                return;
            }

            long timeNow = System.currentTimeMillis();
            ArrayList<WaveNotification> todaysNotifications = WaveNotificationsDailyChecker.getTodaysNotifications(context);
            ArrayList<WaveNotification> notificationsToShow = new ArrayList<>();

            if (todaysNotifications.size() > 0) {

                for (WaveNotification todaysNotification : todaysNotifications) {
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                    DateTime dt = new DateTime(DateTimeZone.getDefault());
                    String now = dt.getDayOfMonth() + "/" + dt.getMonthOfYear() + "/" + dt.getYear();
                    // Joins today's date in the default zone with the notification's HH:mm time
                    // before parsing. A notification at 09:30 is therefore due on any unlock after
                    // 09:30 today.
                    DateTime parsedTime = dtf.parseDateTime(now + " " + todaysNotification.time);
                    long notificationTime = parsedTime.getMillis();
                    if (timeNow > notificationTime) {
                        notificationsToShow.add(todaysNotification);
                    }
                }

                // With several due, only the last in list order is shown. Either way it is skipped
                // if already marked shown.
                //no notifications to show
                if (notificationsToShow.size() == 0) return;

                //if 1 notification - show it
                if (notificationsToShow.size() == 1 && !notificationsToShow.get(0).shown)
                    NotificationHelper.downloadAndShow(context, notificationsToShow.get(0), 1);

                //if more than 1 - show only the last one
                if (notificationsToShow.size() > 1 && !notificationsToShow.get(notificationsToShow.size() - 1).shown)
                    NotificationHelper.downloadAndShow(context, notificationsToShow.get(notificationsToShow.size() - 1), 1);

                // Read again from preferences because getTodaysNotifications may have rewritten
                // the saved set. Matching is by notif_id, so every due entry is flagged, including
                // due ones that were not displayed.
                WaveNotificationSet savedNotifications = NotificationHelper.getSavedNotifications(context);

                for (int i = 0; i < notificationsToShow.size(); i++) {
                    String id = notificationsToShow.get(i).notif_id;
                    for (WaveNotification notification : savedNotifications.notifications) {
                        if (notification.notif_id.equals(id)) {
                            notification.shown = true;
                        }
                    }
                }
                NotificationHelper.saveNotifications(context, savedNotifications);
            }
        }
    }
}
