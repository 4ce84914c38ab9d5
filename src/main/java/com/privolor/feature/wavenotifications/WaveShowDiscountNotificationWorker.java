/*
 * One-shot WorkManager worker that posts the discounted-wallpaper local notification and always
 * reports success, so WorkManager never retries it.
 */
package com.privolor.feature.wavenotifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.privolor.livewallpaper.notifications.local.LocalNotifications;

public class WaveShowDiscountNotificationWorker extends Worker {

    public WaveShowDiscountNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        LocalNotifications.showDiscountedWallpaper(context);
        return Result.success();
    }
}
