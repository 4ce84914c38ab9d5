package com.privolor.feature.wavenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.privolor.app.WallpaperStore;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Broadcast receiver that refreshes the notification set from the server
 * and advances the current notification day.
 */

public class WaveNotificationsDailyChecker extends BroadcastReceiver {

    /**
     * Requests the set of notifications from the server when forced, when a day has passed
     * since the last request or when no notifications are saved.
     */
    public void requestNotifications(Context ctx, boolean force) {

        long lastRequest = NotificationHelper.getLastUpdateRequest(ctx);
        long now = System.currentTimeMillis();
        // For example, a last request 20 hours ago means no fetch, unless it is forced or nothing
        // is saved.
        boolean updateRequired = now - lastRequest >= TimeUnit.DAYS.toMillis(1);

        WaveNotificationSet savedNotifications = NotificationHelper.getSavedNotifications(ctx);
        // In case notifications were erased.
        if(savedNotifications.notifications == null) {
            updateRequired = true;
        }

        boolean isUpdateRequired = force || updateRequired;
        if (!isUpdateRequired) {
            return;
        }

        WallpaperStore wallpaperStore = WallpaperStore.getInstance(ctx);
        String localeParamWithQuestionMark = wallpaperStore.getLocalQuery(true);
        // Turns "?local=xx" into "xx" for the query parameter.
        String localeParam = localeParamWithQuestionMark.replace("?local=", "");
        String keyboardPackage;
        // After onboarding the set is requested for this app's package. Before that, it is
        // requested for the keyboard theme short name from onboarding.
        if (AppPreferences.isOnboardingComplete(ctx)) {
            keyboardPackage = "com.privolor.livewallpaperpro";
        } else {
            keyboardPackage = OnboardingPrefs.getKeyboardThemeShortname(ctx);
        }
        NotificationApiClient.createService(NotificationApiClient.NotificationsEndpoint.class)
                .fetchNotifications(keyboardPackage, localeParam)
                .enqueue(new Callback<WaveNotificationSet>() {
                    @Override
                    public void onResponse(Call<WaveNotificationSet> call, Response<WaveNotificationSet> response) {
                        // The last-request time is left unchanged, so the next broadcast tries
                        // again.
                        if (!response.isSuccessful()) {
                            return;
                        }
                        //store last refresh time
                        long currentTime = System.currentTimeMillis();
                        // Stored only on success, so each day window starts from the last good
                        // fetch.
                        NotificationHelper.setLastUpdateRequest(ctx, currentTime);
                        // The body may be null. handleNotificationSet then only advances the day.
                        handleNotificationSet(ctx, response.body());
                    }

                    @Override
                    public void onFailure(Call<WaveNotificationSet> call, Throwable t) {
                    }
                });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null intent the update is not forced.
        boolean forceUpdate = false;
        if(intent != null) {
            forceUpdate = intent.getBooleanExtra("extra_force_update", false);
        }
        requestNotifications(context, forceUpdate);
    }

    /**
     * Called when notification set is returned
     */
    public void handleNotificationSet(Context context, WaveNotificationSet set) {
        // A new set id restarts at day 0, iteration 1. The same id or a null set moves the day
        // forward by one, so each successful fetch is one day step.
        if (set != null && hasNotificationsIdChanged(set.set_id, context)) {
            // new set: start over from day 0 with the first iteration
            NotificationHelper.setCurrentDay(0, context);
            NotificationHelper.setIteration(1, context);
            NotificationHelper.saveNotifications(context, set);
        } else {
            int day = NotificationHelper.getCurrentDay(context);
            NotificationHelper.setCurrentDay(day + 1, context);
        }
    }

    /**
     * Compares the id of the newly fetched set to the one saved in shared preferences.
     */
    public boolean hasNotificationsIdChanged(String newNotificationsId, Context context) {
        //notifications are not saved. No id stored. Notification id has essentially changed.
        String currentNotificationsId = MultiprocessPreferences.reader(context)
                .getString("notifications_id", "not_saved");

        //not saved. aka no value stored. This means notifications have changed so return true.
        if (currentNotificationsId.equals("not_saved")) return true;

        //if notifications id are the same then no changes are required so return false.
        //basically if they are NOT the same return true.
        return !newNotificationsId.equals(currentNotificationsId);
    }


    /**
     * Returns the saved notifications scheduled for the current day. If none is left for a
     * later day, the day is reset to 0, the iteration is advanced and the shown flags are cleared.
     */
    public static ArrayList<WaveNotification> getTodaysNotifications(Context ctx) {
        ArrayList<WaveNotification> todaysNotifications = new ArrayList<>();
        Gson gson = new Gson();
        String json = NotificationHelper.getStringPref(ctx, "notifications_saved", "no_value");
        WaveNotificationSet mSet = gson.fromJson(json, WaveNotificationSet.class);
        int currentDay = NotificationHelper.getCurrentDay(ctx);
        // Notification days are strings, so they are compared as text: "3" matches day 3, but "03"
        // does not.
        String currentDayStr = String.valueOf(currentDay);
        for (WaveNotification notification : mSet.notifications) {
            if (currentDayStr.equals(notification.day)) {
                todaysNotifications.add(notification);
            }
        }

        //no today notification so check if current day is valid in notifications.reccurence section.
        //if not reset timer and set iteration + 1.
        if (todaysNotifications.size() > 0)
            return todaysNotifications;

        //check to see if we need to resent the recurence
        boolean recurrence = false;
        for (WaveNotification wn : mSet.notifications) {
            // Throws NumberFormatException if a day is not numeric.
            if (Integer.parseInt(wn.day) > currentDay) {
                recurrence = true;
                break;
            }
        }

        // No notification is left for a later day, so the cycle restarts: day 0, next iteration,
        // and shown flags cleared so the notifications can appear again. The list returned this
        // time is empty.
        if (!recurrence) {
            NotificationHelper.setCurrentDay(0, ctx);
            NotificationHelper.setIteration(NotificationHelper.getIteration(ctx) + 1, ctx);
            WaveNotificationSet savedNotifications = NotificationHelper.getSavedNotifications(ctx);
            for (WaveNotification notification : savedNotifications.notifications) {
                notification.setShown(false);
            }
            NotificationHelper.saveNotifications(ctx, savedNotifications);
        }
        return todaysNotifications;
    }

}
