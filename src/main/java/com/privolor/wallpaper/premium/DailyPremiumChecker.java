/*
 * Runs the subscription check service at most once a day from a repeating alarm. A TimeCooldown
 * under the key "dailyStatus" with a one-day span records when the last check ran. On each alarm,
 * an expired cooldown is restarted and the service started, and the alarm is then rescheduled for
 * when the cooldown ends. After boot, only the alarm is rescheduled.
 */
package com.privolor.wallpaper.premium;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.privolor.receiver.BaseDailyReceiver;
import com.privolor.utils.TimeCooldown;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DailyPremiumChecker extends BaseDailyReceiver {
    /**
     * 86,400,000 ms, used both as the cooldown length and as the alarm's repeat interval.
     */
    private static final long dayIntervalMillis = TimeUnit.DAYS.toMillis(1);

    @Override
    public void onDailyAlarm(Context context, Intent intent) {
        TimeCooldown timeCooldown = new TimeCooldown(context, "dailyStatus", dayIntervalMillis);
        if (timeCooldown.isCooldownExpired()) {
            timeCooldown.startDefaultCooldown();
            startSubscriptionService(context);
        }
        else {
            String message = "doOnReceive not expired, remaining hours " + TimeUnit.MILLISECONDS.toHours(timeCooldown.getRemainingMs());
        }
        context.startService(new Intent(context, UserSubscriptionChecker.class));
        // If 5 hours of cooldown remain, the next alarm fires 5 hours from now and then once a day
        // after that.
        scheduleAlarm(context, timeCooldown.getRemainingMs() + System.currentTimeMillis());
    }

    public void startSubscriptionService(Context context) {
        context.startService(new Intent(context, UserSubscriptionChecker.class));
    }

    @Override
    protected void onBootCompleted(Context context) {
        long remainingMs = new TimeCooldown(context, "dailyStatus", dayIntervalMillis).getRemainingMs();
        long startTime = System.currentTimeMillis() + remainingMs;
        scheduleAlarm(context, startTime);
    }

    private void scheduleAlarm(Context context, long startTime) {
        scheduleRepeating(context, startTime, dayIntervalMillis);
    }

    private static void scheduleRepeating(Context context, long startTime, long intervalMillis) {
        Calendar calendar = calendarFromMillis(startTime);
        Intent intent = new Intent(context, DailyPremiumChecker.class);
        // The same intent and request code 0 give the same PendingIntent each time. cancel
        // therefore removes any earlier alarm before setRepeating, so only one stays scheduled.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMillis, pending);
    }
}
