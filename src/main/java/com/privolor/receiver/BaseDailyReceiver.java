/*
 * Splits broadcasts between two hooks: a boot-completed broadcast goes to onBootCompleted, and
 * every other action, including a null one, goes to onDailyAlarm along with its intent.
 */
package com.privolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public abstract class BaseDailyReceiver extends BroadcastReceiver {

    /**
     * Builds a Calendar in the default time zone and locale, set to the given epoch millis.
     */
    public static Calendar calendarFromMillis(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            onBootCompleted(context);
        } else {
            onDailyAlarm(context, intent);
        }
    }

    protected abstract void onBootCompleted(Context context);

    protected abstract void onDailyAlarm(Context context, Intent intent);
}
