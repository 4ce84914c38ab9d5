/*
 * Runs as WorkManager work that posts the wallpapers-discount notification through
 * LocalNotifications.showWallpapersDiscount with the application context, then reports success.
 */
package com.privolor.livewallpaper.notifications.local;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DiscountedWallpapersNotificationWorker extends Worker {

    public DiscountedWallpapersNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        LocalNotifications.showWallpapersDiscount(getApplicationContext());
        return Result.success();
    }
}
