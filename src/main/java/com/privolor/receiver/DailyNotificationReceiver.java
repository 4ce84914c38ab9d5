/*
 * A daily receiver whose boot and alarm handlers, like setNotificationsEnabled, have empty bodies,
 * so every broadcast it receives and every toggle call has no effect.
 */
package com.privolor.receiver;

import android.content.Context;
import android.content.Intent;

public class DailyNotificationReceiver extends BaseDailyReceiver {
    public DailyNotificationReceiver() {
        super();
    }

    @Override
    protected void onBootCompleted(Context context) {
    }

    @Override
    protected void onDailyAlarm(Context context, Intent intent) {
    }

    public static void setNotificationsEnabled(Context context, boolean enable) {
    }
}
