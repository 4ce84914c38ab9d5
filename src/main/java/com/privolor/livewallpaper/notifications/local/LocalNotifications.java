/*
 * Builds and posts the app's local notifications, and schedules the WorkManager jobs that post two
 * of them later. Most static show methods log a show event and pick a RemoteViews layout. When
 * CustomMainConfig.load() reports dimmed, they switch to a teal or white layout with a different
 * small icon, then pass the view and a list of boolean extra names to postNotification.
 * postNotification wraps a MainActivity intent in a PendingIntent, creates the
 * "local_notifications" channel on API 26 and up, and posts the notification under the request
 * code. showActionNotification and showRemindWallpaper open Main instead and record the reminder
 * in OnboardingPrefs.
 */
package com.privolor.livewallpaper.notifications.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.squareup.picasso.Picasso;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalNotifications {

    /**
     * Each ID serves as both the PendingIntent request code and the notification id. Reposting
     * with the same ID replaces the visible notification and, through FLAG_UPDATE_CURRENT,
     * refreshes the extras of its pending intent.
     */
    private static final int ID_REWARD = 11;
    private static final int ID_DISCOUNT_THEME = 10;
    private static final int ID_APP_INVITE = 9;

    /**
     * Posts the keyboard-reminder layout under notification id 2; a tap opens Main in a fresh task
     * with the action in the "extra_local_notification_action" string extra. Request code 5 and
     * the target Main are shared with showRemindWallpaper, and extras play no part in matching
     * PendingIntents. So whichever of the two posts last sets the action both notifications
     * deliver.
     */
    public void showActionNotification(Context context, String action) {
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("extra_local_notification_action", action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainIntent = PendingIntent.getActivity(context, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final CharSequence notificationChannelName = context.getString(R.string.important_notifications_channel_name);

        // The builder's channel id starts out as the channel's display name. On API 26 and up it
        // is replaced by "local_notifications", and older versions ignore channel ids.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannelName.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //notification channels supported with API >= 26
            NotificationChannel channel = new NotificationChannel("local_notifications", notificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists adds no second channel, so this can run
            // on every post.
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("local_notifications");
        }

        RemoteViews collapsedView = buildKeyboardRemindViews(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        notificationBuilder.setContentIntent(mainIntent);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setCustomContentView(collapsedView);
        notificationManager.notify(2, notificationBuilder.build());
        // Sets the same OnboardingPrefs flag that showRemindWallpaper sets.
        OnboardingPrefs.setRemindWallpaperShown(context);
    }

    /**
     * Inflates the keyboard reminder layout unchanged; no text or image is set, so everything it
     * shows comes from the layout resource.
     */
    private RemoteViews buildKeyboardRemindViews(Context context) {
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_remind_keyboard);
        return collapsedView;
    }

    public void dismiss(Context context) {
    }

    /**
     * Posts the wallpaper reminder under notification id 3. It shows the paired live wallpaper's
     * preview when the stored theme config has one, and the bundled wallpaper_preview drawable
     * otherwise.
     */
    public void showRemindWallpaper(Context context, String action) {
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("extra_local_notification_action", action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainIntent = PendingIntent.getActivity(context, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final CharSequence notificationChannelName = context.getString(R.string.important_notifications_channel_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannelName.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //notification channels supported with API >= 26
            NotificationChannel channel = new NotificationChannel("local_notifications", notificationChannelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("local_notifications");
        }

        RemoteViews collapsedView = buildRemindWallpaperViews(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        notificationBuilder.setContentIntent(mainIntent);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setCustomContentView(collapsedView);
        Notification notification = notificationBuilder.build();
        // The reminder is recorded as shown here, before the preview loads and before either
        // branch posts anything.
        OnboardingPrefs.setRemindWallpaperShown(context);

        ConfigResponse themeConfig = OnboardingPrefs.getThemeConfig(context);
        // For a preview named "a.png", the image is fetched from the live wallpaper base URL
        // followed by "images/a.png". Picasso then puts it into notificationImageIcon and notifies
        // under id 3.
        if (themeConfig != null && themeConfig.hasPairedLW()) {
            // Picasso posts the notification once the preview image is loaded
            Picasso.get()
                    .load(ServerUrls.getLiveWallpaperUrl(context) + "images/" + themeConfig.pairedLW.preview)
                    .into(collapsedView, R.id.notificationImageIcon, 3, notification);
        } else {
            // Without a paired wallpaper, the static preview is set and the notification is posted
            // at once, under the same id 3 that Picasso would use.
            collapsedView.setImageViewResource(R.id.notificationImageIcon,
                    R.drawable.wallpaper_preview);
            notificationManager.notify(3, notification);
        }
    }

    private RemoteViews buildRemindWallpaperViews(Context context) {
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_remind_wallpaper);
        return collapsedView;
    }

    /**
     * Queues RewardNotificationWorker once a day, the first run a day from now. KEEP leaves an
     * already queued work as it is, so calling this on every start does not push it back.
     */
    public static void scheduleDailyNotification(Context context) {
        // "daily_reward_notification" is the name KEEP matches on. Under a different name, a
        // second periodic job would run beside one already queued under this name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("daily_reward_notification", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(RewardNotificationWorker.class, 1, TimeUnit.DAYS).setInitialDelay(1, TimeUnit.DAYS).build());
    }

    /**
     * Queues DiscountedWallpapersNotificationWorker to remind of the wallpaper discount a day from
     * now. While it is queued, later calls leave it as it is; once it has run, the next call queues
     * it again.
     */
    public static void scheduleReminderNotification(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork("wallpapers_discount_notification", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(DiscountedWallpapersNotificationWorker.class).setInitialDelay(1, TimeUnit.DAYS).build());
    }

    /**
     * Posts the daily reward notification under ID_REWARD; RewardNotificationWorker runs it once
     * per period. Before building the view, it calls logDailyRewardClick and logs a "Daily_Reward"
     * show event.
     */
    public static void showDailyReward(Context context) {
        new EventLogger(context).logDailyRewardClick();
        EventLogger.logNotification(context, "Daily_Reward", "show");
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_daily_reward_multiple_chests);

        int iconResId = R.drawable.ic_stat_default;
        CustomMainConfig customConfig = CustomMainConfig.load();
        // When dimmed, the multiple-chests layout gives way to the teal layout (bordered) or the
        // white one. Its title, second title with a small gem drawable on the left, and text are
        // filled from strings. Otherwise the chests layout keeps its own content.
        if (customConfig.dimmed) {
            iconResId = R.drawable.ic_logo_notifv;
            int layoutId = customConfig.bordered ? R.layout.custom_notification_teal : R.layout.custom_notification_white;
            collapsedView = new RemoteViews(context.getPackageName(),
                    layoutId);
            collapsedView.setTextViewText(R.id.title, context.getString(R.string.notif_daily_reward_title1));
            collapsedView.setTextViewText(R.id.title2, context.getString(R.string.notif_daily_reward_title2));
            collapsedView.setTextViewCompoundDrawables(R.id.title2, R.drawable.ic_wp_gem_small, 0, 0, 0);
            collapsedView.setTextViewText(R.id.text, context.getString(R.string.notif_daily_reward_text));
        }

        // postNotification turns each of these three names into a boolean extra set to true; no
        // WaveNotification is attached, because the data key is null.
        String action = "extra_claim_reward";
        ArrayList<String> actions = new ArrayList<>(Arrays.asList(
                action, "extra_reward_notification_click", "extra_skip_startup_ad"));
        postNotification(context, actions, null,
                null, ID_REWARD, iconResId, collapsedView, null);
    }

    /**
     * Posts the app invite as a standard notification rather than a custom layout: title, message
     * and a gift bitmap as the large icon. It uses ID_APP_INVITE as both request code and
     * notification id.
     */
    public static void showAppInvite(Context context) {
        WaveNotification wn = new WaveNotification();
        wn.type = "app_screen";
        wn.action = "app_invite";

        // app invite notification
        Intent h = new Intent(context, MainActivity.class);
        // The WaveNotification (type "app_screen", action "app_invite") reaches MainActivity under
        // "extra_notification_data", the same key showDiscountedWallpaper passes to
        // postNotification.
        h.putExtra("extra_notification_data", wn);
        h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent happInvIntent = PendingIntent.getActivity(context, ID_APP_INVITE, h, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final CharSequence notificationChannelName = context.getString(R.string.important_notifications_channel_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannelName.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //notification channels supported with API >= 26
            NotificationChannel channel = new NotificationChannel("local_notifications", notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("local_notifications");
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        notificationBuilder.setContentIntent(happInvIntent);
        notificationBuilder.setAutoCancel(true);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_notif_gift);
        notificationBuilder.setLargeIcon(bitmap);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.appinv_notif_claim_title));
        notificationBuilder.setContentText(context.getResources().getString(R.string.appinv_notif_claim_message));
        notificationManager.notify(ID_APP_INVITE, notificationBuilder.build());
    }

    /**
     * Shared builder for most notifications here: each name in extras becomes a boolean extra set
     * to true, and data is attached under extraNotificationData only when both are non-null. For
     * example, showDiscountedWallpaper passes an empty list, that key and a WaveNotification, so
     * the intent carries only the WaveNotification. showDailyReward passes three names and null
     * data, so it carries three true booleans.
     */
    public static void postNotification(Context context, ArrayList<String> extras, String extraNotificationData, WaveNotification data, int requestCode,
                                        int iconResId, RemoteViews collapsedView, RemoteViews expandedView) {
        Intent h = new Intent(context, MainActivity.class);
        if (extras != null) {
            for (String extra: extras) {
                h.putExtra(extra, true);
            }
        }
        if (extraNotificationData != null && data != null) {
            h.putExtra(extraNotificationData, data);
        }
        // NEW_TASK lets the activity start from a non-activity context such as a worker;
        // CLEAR_TASK removes the task's existing activities, so MainActivity starts afresh.
        h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // requestCode also becomes the notification id below. Callers with distinct codes keep
        // separate pending intents and notifications, while a repeated code replaces both.
        PendingIntent happInvIntent = PendingIntent.getActivity(context, requestCode, h, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final CharSequence notificationChannelName = context.getString(R.string.important_notifications_channel_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannelName.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //notification channels supported with API >= 26
            NotificationChannel channel = new NotificationChannel("local_notifications", notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("local_notifications");
        }

        notificationBuilder.setSmallIcon(iconResId);
        notificationBuilder.setContentIntent(happInvIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setCustomContentView(collapsedView);
        // With a null expandedView, only the collapsed layout is shown.
        if (expandedView != null ) {
            notificationBuilder.setCustomBigContentView(expandedView);
        }

        notificationManager.notify(requestCode, notificationBuilder.build());
    }

    /**
     * Posts the discounted-wallpaper notification under ID_DISCOUNT_THEME. It adds no boolean
     * extras, so the WaveNotification with action "open_theme_with_discount" is the only payload.
     */
    public static void showDiscountedWallpaper(Context context) {
        EventLogger.logNotification(context, "discounted_wallpaper", "show");
        int iconResId = R.drawable.ic_stat_default;
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.notification_discount_wallpaper);
        CustomMainConfig customMainConfig = CustomMainConfig.load();
        // When dimmed, the discount layout gives way to the teal or white layout with the
        // free-wallpaper title and text, and the small icon changes to ic_logo_notifv.
        if (customMainConfig.dimmed) {
            int layoutId = customMainConfig.bordered ? R.layout.custom_notification_teal : R.layout.custom_notification_white;
            collapsedView = new RemoteViews(context.getPackageName(),
                    layoutId);
            iconResId = R.drawable.ic_logo_notifv;
            collapsedView.setTextViewText(R.id.title, context.getString(R.string.notif_discount_free_wlp_title));
            collapsedView.setTextViewText(R.id.text, context.getString(R.string.notif_discount_free_wlp_text));
        }

        WaveNotification wn = new WaveNotification();
        wn.type = "discounted_wallpaper";
        wn.action = "open_theme_with_discount";
        postNotification(context, new ArrayList<String>(), "extra_notification_data", wn,
             ID_DISCOUNT_THEME, iconResId, collapsedView, null);
    }

    /**
     * DiscountedWallpapersNotificationWorker calls this; it posts under id 15. The small icon is
     * ic_logo_notifv regardless of CustomMainConfig, whereas the other show methods use it only
     * when dimmed.
     */
    public static void showWallpapersDiscount(Context context) {
        EventLogger.logNotification(context, "wallpapers_discount", "show");
        int iconResId = R.drawable.ic_logo_notifv;
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_wallpapers_discount);
        CustomMainConfig customConfig = CustomMainConfig.load();
        // The title is replaced only when level equals 2; any other level keeps the layout's own
        // title.
        if (customConfig.level == 2) {
            collapsedView.setTextViewText(R.id.title, context.getString(R.string.notif_24h_discount_wlps_all_video));
        }

        // MainActivity receives these two names as boolean extras set to true.
        String action = "extra_enable_24_hours_discount";
        ArrayList<String> actions = new ArrayList<>(Arrays.asList(
                action, "extra_skip_startup_ad"));
        postNotification(context, actions, null,
                null, 15, iconResId, collapsedView, null);
    }

    public static void clearNotifications(Context context) {
    }

    public static void resetNotifications(Context context) {
    }

    /**
     * Posts notification id 14 announcing auto-created wallpapers, and the dimmed variant shows up
     * to three previews when expanded.
     */
    public static void showAutocreatedWallpapers(Context context, List<Uri> previews) {
        EventLogger.logNotification(context, "autocreated_wlps", "show");
        int iconResId = R.drawable.ic_stat_default;
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_autocreated_wallpapers);
        // When not dimmed, both views use the same layout and previews is never read.
        RemoteViews expandedView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_autocreated_wallpapers);
        CustomMainConfig customMainConfig = CustomMainConfig.load();
        if (customMainConfig.dimmed) {
            int layoutId = customMainConfig.bordered ? R.layout.custom_notification_teal : R.layout.custom_notification_white;
            collapsedView = new RemoteViews(context.getPackageName(),
                    layoutId);
            layoutId = customMainConfig.bordered ? R.layout.custom_notification_teal_big : R.layout.custom_notification_white_big;
            expandedView = new RemoteViews(context.getPackageName(),
                    layoutId);
            iconResId = R.drawable.ic_logo_notifv;
            collapsedView.setTextViewText(R.id.title, context.getString(R.string.notif_autocreated_wlps_title));
            collapsedView.setTextViewText(R.id.text, context.getString(R.string.notif_autocreated_wlps_text));
            expandedView.setTextViewText(R.id.title, context.getString(R.string.notif_autocreated_wlps_title));
            expandedView.setTextViewText(R.id.text, context.getString(R.string.notif_autocreated_wlps_text));

            // All three effect overlays are hidden first, and each preview then fills one slot and
            // reveals its overlay. The first goes to the middle slot wlp2, the second to wlp1 and
            // the third to wlp3, and any further previews are ignored. With two previews, wlp2 and
            // wlp1 are filled, wlpVfx2 and wlpVfx1 become visible, and wlpVfx3 stays gone. A null
            // list throws after the hiding calls; the catch prints it and keeps the expanded view
            // with every overlay hidden.
            try {
                expandedView.setViewVisibility(R.id.wlpVfx1, View.GONE);
                expandedView.setViewVisibility(R.id.wlpVfx2, View.GONE);
                expandedView.setViewVisibility(R.id.wlpVfx3, View.GONE);
                if (previews.size() > 0) {
                    expandedView.setViewVisibility(R.id.images, View.VISIBLE);
                    expandedView.setImageViewUri(R.id.wlp2, previews.get(0));
                    expandedView.setViewVisibility(R.id.wlpVfx2, View.VISIBLE);
                    if (previews.size() > 1) {
                        expandedView.setImageViewUri(R.id.wlp1, previews.get(1));
                        expandedView.setViewVisibility(R.id.wlpVfx1, View.VISIBLE);
                        if (previews.size() >= 3) {
                            expandedView.setImageViewUri(R.id.wlp3, previews.get(2));
                            expandedView.setViewVisibility(R.id.wlpVfx3, View.VISIBLE);
                        }
                    }
                } else {
                    // With no previews, the expanded view is dropped, so postNotification sets
                    // only the collapsed layout.
                    expandedView = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both names become boolean extras set to true, and no WaveNotification is attached.
        String action = "extra_autocreated_wlps_ready";
        ArrayList<String> actions = new ArrayList<>(Arrays.asList(
                action, "extra_skip_startup_ad"));
        postNotification(context, actions, null,
                null, 14, iconResId, collapsedView, expandedView);
    }
}
