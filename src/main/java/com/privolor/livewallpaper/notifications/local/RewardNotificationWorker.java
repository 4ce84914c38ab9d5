/*
 * Runs as the periodic WorkManager work queued by scheduleDailyNotification; each run posts the
 * daily reward notification through LocalNotifications.showDailyReward and reports success.
 */
package com.privolor.livewallpaper.notifications.local;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RewardNotificationWorker extends Worker {

    public RewardNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        LocalNotifications.showDailyReward(getApplicationContext());
        return Result.success();
    }
}
