/*
 * A daily receiver whose boot and alarm handlers are both empty, so any broadcast routed to it
 * does nothing.
 */
package com.privolor.receiver;

import android.content.Context;
import android.content.Intent;

public class DailyStatusCheckReceiver extends BaseDailyReceiver {
    @Override
    protected void onBootCompleted(Context context) {
    }

    @Override
    protected void onDailyAlarm(Context context, Intent intent) {
    }
}
