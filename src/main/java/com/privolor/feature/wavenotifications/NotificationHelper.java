/*
 * Keeps a server-supplied set of "wave" notifications as JSON in multiprocess preferences, decides
 * which one is due today, downloads its images, posts it, and then marks it shown and logs an
 * analytics event. initialize wires up the timing: a daily alarm for
 * WaveNotificationsDailyChecker, the init flag, and a one-off network job. There are two display
 * paths. showWithImages loads the cover and preview with RxJava and builds custom RemoteViews
 * coloured from a palette. downloadAndShow chains Picasso targets (icon, then cover) that are held
 * in static fields and ends in a BigPictureStyle notification. Every path posts under notification
 * id 2, so a new notification replaces the previous one.
 */
package com.privolor.feature.wavenotifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.facebook.appevents.AppEventsLogger;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.wavenotifications.model.TextContent;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.StringUtils;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class NotificationHelper {

	/**
	 * Strong references to in-flight Picasso targets; Picasso keeps targets only weakly, so
	 * without these fields a load could be collected before its callback fires.
	 */
	private static CoverTarget pendingCoverTarget;
	private static IconTarget pendingIconTarget;

	static void releaseTargets() {
		clearTargets();
	}
	/**
	 * Counter stored under "iteration"; selectNextNotification compares it against the set's
	 * reccurence limit.
	 */
	public static int getIteration(Context context) {
		return getIntPref(context, "iteration", 0);
	}

	public static boolean shouldShowDiscountNotification(Context context) {
		return MultiprocessPreferences.reader(context).getBoolean("key_pref_wave_should_show_discount_notification", false);
	}

	public static boolean isInitDone(Context context) {
		return MultiprocessPreferences.reader(context).getBoolean("key_pref_wave_notifications_init_done", false);
	}

	/**
	 * Marks as shown every saved notification whose notif_id matches one of today's notifications
	 * whose HH:mm time has already passed. For example, if today holds 09:30 and 18:00 and it is
	 * now 10:00, only the 09:30 entry gets shown=true. The updated set is written back.
	 */
	private static void markShownNotifications(Context context) {
		long currentMillis = System.currentTimeMillis();
		ArrayList<WaveNotification> notifications = WaveNotificationsDailyChecker.getTodaysNotifications(context);

		ArrayList<WaveNotification> newNotifications = new ArrayList();
		for(WaveNotification not : notifications) {
			DateTime now = new DateTime(DateTimeZone.getDefault());
			// Builds today's date in the default time zone, appends the notification's "HH:mm"
			// time, and parses the result into epoch millis for comparison with the current time.
			long notificationAlarmMillis = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
					.parseDateTime(now.getDayOfMonth() + "/" +
							now.getMonthOfYear() + "/" + now.getYear() + " " +
							not.time).
							getMillis();

			if (currentMillis > notificationAlarmMillis) {
				newNotifications.add(not);
			}
		}

		WaveNotificationSet saveNotifications = getSavedNotifications(context);
		for(WaveNotification newNot : newNotifications) {
			String id = newNot.notif_id;
			// Compares every matching id rather than stopping at the first, so duplicate ids in
			// the saved set are all flagged.
			for (WaveNotification savedNot : saveNotifications.notifications) {
				if (savedNot.notif_id.equals(id)) {
					savedNot.shown = true;
				}
			}
		}

		saveNotifications(context, saveNotifications);
	}

	static long getLastUpdateRequest(Context context) {
		return MultiprocessPreferences.reader(context).getLong("key_pref_last_update_request", 0L);
	}

	/**
	 * Falls back to the JSON of WaveNotificationSet.EMPTY when nothing is stored, so callers
	 * always get a parsed set.
	 */
	public static WaveNotificationSet getSavedNotifications(Context context) {
		Gson gson = new Gson();
		return gson.fromJson(getStringPref(context, "notifications_saved", gson.toJson(WaveNotificationSet.EMPTY)), WaveNotificationSet.class);
	}

	/**
	 * Clearing the init flag makes isInitDone report false again until initialize runs.
	 */
	public static void resetNotifications(Context context) {
		saveNotifications(context, WaveNotificationSet.EMPTY);
		setInitDone(context, false);
	}

    public static void resetShownFlags(Context context) {
        WaveNotificationSet set = getSavedNotifications(context);
        for(WaveNotification not : set.notifications) {
            not.shown = false;
        }
        saveNotifications(context, set);
    }

	/**
	 * Returns WaveNotification.EMPTY unless the set allows notifications, the iteration is within
	 * the limit, and the latest of today's already-due notifications is unshown and has a
	 * recognised type (and, for "app_screen", a recognised action).
	 */
	public static WaveNotification selectNextNotification(Context context) {

		WaveNotification notification = WaveNotification.EMPTY;

		WaveNotificationSet notificationSet = getSavedNotifications(context);

		if (notificationSet.reccurence == 0) { // never show notifications
			return notification;
		}

		int currentIteration = getIteration(context);
		// The check is strict, so an iteration equal to reccurence still passes. With reccurence
		// 3, iterations 0 to 3 may show and 4 stops.
		if (currentIteration > notificationSet.reccurence) { // reached threshold
			return notification;
		}

		ArrayList<WaveNotification> notifications = WaveNotificationsDailyChecker.getTodaysNotifications(context);
		ArrayList<WaveNotification> notificationsToShow = new ArrayList();

		if (notifications != null && notifications.size() > 0) {

			// keep those whose time today has already passed
			long currentMillis = System.currentTimeMillis();
			for(WaveNotification not : notifications) {
				DateTime now = new DateTime(DateTimeZone.getDefault());
				long notificationAlarmMillis = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
                        .parseDateTime(now.getDayOfMonth() + "/" +
                                now.getMonthOfYear() + "/" + now.getYear() + " " +
                                not.time).
						getMillis();

				if (currentMillis > notificationAlarmMillis) {
					notificationsToShow.add(not);
				}
			}

			if (notificationsToShow.size() == 0) {
				return notification;
			}
			WaveNotification firstNotification;
			// Both branches take the last element, because with a single element index size-1 is
			// 0. With due times [08:00, 12:00] at 13:00, the 12:00 entry is chosen, following the
			// list order from getTodaysNotifications.
			if (notificationsToShow.size() > 1) {
				firstNotification = notificationsToShow.get(notificationsToShow.size() - 1);
			} else {
				firstNotification = notificationsToShow.get(0);
			}

			boolean isUnknownType = !WaveNotification.TYPES.contains(firstNotification.type);

			boolean isUnknownAction = false;
			if ("app_screen".equals(firstNotification.type)) {
				isUnknownAction = !WaveNotification.ACTIONS.contains(firstNotification.action);
			}

			// An already-shown candidate yields EMPTY; no earlier due notification is tried
			// instead.
			if (!firstNotification.shown) {
				if (isUnknownType) {
					// An unknown type is skipped.
				} else if (isUnknownAction) {
					// An unknown action is skipped.
				} else {
					notification = firstNotification;
				}
			}

		}

		return notification;
	}

	/**
	 * Registers a repeating RTC alarm at 10:00:00 of the current day that broadcasts to
	 * WaveNotificationsDailyChecker every 24 hours, then asks the checker for notifications right
	 * away.
	 */
	private void scheduleDailyCheck(Context context) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		Calendar calendarRepeat = Calendar.getInstance();
		calendarRepeat.set(Calendar.HOUR_OF_DAY, 10); // at 10 am check
		calendarRepeat.set(Calendar.MINUTE, 0);
		calendarRepeat.set(Calendar.SECOND, 0);

		Intent alarmIntent = new Intent(context, WaveNotificationsDailyChecker.class);
		// A fixed request code with FLAG_UPDATE_CURRENT resolves to the same PendingIntent on each
		// call, so calling again replaces the existing alarm instead of adding a second one.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 258,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//24 hours = 24*60*60*1000 = 86400000 milliseconds
		alarmManager.setRepeating(AlarmManager.RTC, calendarRepeat.getTimeInMillis(), 86400000L, pendingIntent);

		new WaveNotificationsDailyChecker().requestNotifications(context, false);
	}

	/**
	 * Schedules a one-off job that runs between SHORT_DELAY_SECONDS and MEDIUM_DELAY_SECONDS from
	 * now once any network is available. It replaces a pending job with the same tag and persists
	 * across reboots. mustSchedule throws rather than returning a failure code.
	 */
	private void scheduleJob(Context context) {
		int delaySeconds = WaveNotificationsJobService.MEDIUM_DELAY_SECONDS;
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		Job myJob = dispatcher.newJobBuilder()
				.setService(WaveNotificationsJobService.class)
				.setTag("WaveNotificationsJobService")
				.setRecurring(false)
				.setLifetime(Lifetime.FOREVER)
				.setTrigger(Trigger.executionWindow(WaveNotificationsJobService.SHORT_DELAY_SECONDS, delaySeconds))
				.setReplaceCurrent(true)
				.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
				.setConstraints(Constraint.ON_ANY_NETWORK)
				.build();

		dispatcher.mustSchedule(myJob);
	}

	public static void setCurrentDay(int day, Context context) {
		saveIntPref(context, "current_day", day);
	}

	public static int getCurrentDay(Context context) {
		return getIntPref(context, "current_day", 0);
	}

	public static void setIteration(int iteration, Context context) {
		saveIntPref(context, "iteration", iteration);
	}

	public static void setShouldShowDiscountNotification(Context context, boolean shouldShow) {
		MultiprocessPreferences.PreferenceWriter pw = MultiprocessPreferences.reader(context).edit();
		pw.putBoolean("key_pref_wave_should_show_discount_notification", shouldShow);
		pw.commit();
	}

	/**
	 * Drops both held targets so they can be garbage-collected once the chain finishes or fails.
	 */
	private static void clearTargets() {
		if (pendingIconTarget != null) {
			pendingIconTarget = null;
		}
		if (pendingCoverTarget != null) {
			pendingCoverTarget = null;
		}
	}

	/**
	 * Order: alarm and immediate request first, then the init flag, then the job.
	 */
	public void initialize(Context context) {
		scheduleDailyCheck(context);  // launch the alarm service
		// Initialize prefs
		setInitDone(context, true);

		// schedule the notifications job
		scheduleJob(context);
	}

	static void setInitDone(Context context, boolean done) {
		MultiprocessPreferences.PreferenceWriter pw = MultiprocessPreferences.reader(context).edit();
		pw.putBoolean("key_pref_wave_notifications_init_done", done);
		pw.commit();
	}

	/**
	 * Wraps a possibly missing bitmap, because an RxJava Single cannot emit null; EMPTY stands for
	 * a failed load.
	 */
	static class BitmapHolder {

		static final BitmapHolder EMPTY = new BitmapHolder(null);

		Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Mutable bag carried through the download pipelines. It is filled step by step (text first,
	 * then the images, then the palette) before it reaches showNotification.
	 */
	static class NotificationData {

		Context context;

		Bitmap image;

		Bitmap bigImage;

		androidx.palette.graphics.Palette palette;

		WaveNotification notification;

		String title;

		String text;

		Bitmap icon;

		int layoutType;

		private NotificationData() {
		}
	}

	/**
	 * Posts the custom-layout notification built from data. The invite path can take over and post
	 * its own view instead. Otherwise the large layout is used, plus an expanded view when a cover
	 * exists, and afterwards the due notifications are marked shown and a "show" event is logged.
	 */
	private static void showNotification(NotificationData data) {

		Context context = data.context;
		WaveNotification notification = data.notification;

		PendingIntent intent = createContentIntent(context, notification);
		if (intent == null) {
			return;
		}

		if (showInviteNotification(data)) return;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = context.getString(R.string.wave_notifications_channel_name);
		// Channels exist only from Android O; creating an existing channel id again leaves it
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel("wave_announcements", name, importance);
			notificationManager.createNotificationChannel(mChannel);
		}

		// pick the swatch used as background color
		androidx.palette.graphics.Palette.Swatch swatch;
		androidx.palette.graphics.Palette dt = data.palette;
		// getMutedSwatch may return null for a palette, so the dominant swatch is the fallback
		// source of the background colour.
		swatch = dt.getMutedSwatch();
		if (swatch == null) {
			swatch = dt.getDominantSwatch();
		}

		boolean useDefaultLayout = data.notification.useDefaultLayout();
		// The default layout shows only title and body; the wave layout also takes the preview
		// image.
		int layoutType = useDefaultLayout ? R.layout.custom_notification_default : R.layout.custom_notification_wave;
		RemoteViews notificationLarge = new RemoteViews(context.getPackageName(), layoutType);
		notificationLarge.setTextViewText(R.id.notif_title, data.title);
		notificationLarge.setTextViewText(R.id.notif_body, data.text);
		// set back color here
		notificationLarge.setInt(R.id.layout, "setBackgroundColor", swatch.getRgb());

		if (!useDefaultLayout) {
			if (data.image != null) {
				notificationLarge.setImageViewBitmap(R.id.notificationImageIcon, data.image);
			}
		}

		// The expanded view is attached only for the wave layout and only when the cover loaded;
		// otherwise the notification has just the collapsed view.
		boolean showWaveNotifLayout = !useDefaultLayout && data.bigImage != null;
		RemoteViews expandedView = null;
		if (showWaveNotifLayout) {
			expandedView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_wave_big);
			expandedView.setTextViewText(R.id.notif_title, data.title);
			expandedView.setTextViewText(R.id.notif_body, data.text);
			expandedView.setInt(R.id.layout, "setBackgroundColor", swatch.getRgb());
			expandedView.setImageViewBitmap(R.id.notif_wave_big_image, data.bigImage);
			if (data.image != null) {
				expandedView.setImageViewBitmap(R.id.notificationImageIcon, data.image);
			}
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "wave_announcements")
						.setContentIntent(intent)
						.setSmallIcon(R.drawable.ic_stat_default)
						.setAutoCancel(true)
						.setCustomContentView(notificationLarge);
		if (expandedView != null) {
			builder.setCustomBigContentView(expandedView);
		}

		notificationManager.notify(2, builder.build());

		markShownNotifications(context);

		logNotificationEvent(context,
				"Notification",
				"show",
				notification);
	}

	/**
	 * First stage of the downloadAndShow chain. It stores the icon and then starts loading the
	 * cover from the API root into a CoverTarget kept in the static field. If the icon fails, both
	 * targets are released and nothing is shown.
	 */
	private static class IconTarget implements Target {

		private NotificationData data;

		IconTarget(NotificationData data) {
			this.data = data;
		}

		@Override public void onBitmapLoaded(Bitmap icon, Picasso.LoadedFrom from) {
			data.icon = icon;

			pendingCoverTarget = new CoverTarget(data);
			Picasso.get().load(ServerUrls.getApiRoot() + "images/" + data.notification.cover)
					.into(pendingCoverTarget);
		}

		@Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			releaseTargets();
		}

		@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	/**
	 * Second stage: once the cover arrives, it posts through showWithBitmaps and then releases
	 * both targets. A failed cover releases them without posting.
	 */
	private static class CoverTarget implements Target {

		private NotificationData data;

		public CoverTarget(NotificationData data) {
			this.data = data;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			data.bigImage = bitmap;
			showWithBitmaps(data.context, data.notification, data.layoutType, data.title, data.text, data.icon, data.bigImage);
			releaseTargets();
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			releaseTargets();
		}

		@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	/**
	 * Posts a BigPictureStyle notification with the icon as large icon, but only when layoutType
	 * is 1. For any other value nothing is posted, yet the due notifications are still marked
	 * shown and the event is logged. Both SDK branches build the same notification; before O the
	 * channel id is passed but not used.
	 */
	public static void showWithBitmaps(Context context, WaveNotification notification, int layoutType, String title, String text, Bitmap icon, Bitmap cover) {
		PendingIntent intent = createContentIntent(context, notification);
		if (intent == null) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		final String NOTIFICATION_CHANNEL_ID = "wave_announcements";
		CharSequence name = context.getString(R.string.wave_notifications_channel_name);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			notificationManager.createNotificationChannel(mChannel);
			if ( layoutType == 1) // icon with big picture
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
						.setContentTitle(title)
						.setContentText(text)
						.setSmallIcon(R.drawable.ic_stat_default)
						.setLargeIcon(icon)
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(cover));
				builder.setContentIntent(intent);
				notificationManager.notify(2, builder.build());

			}

		}
		else
		{

			if ( layoutType == 1) // icon with big picture
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
						.setContentTitle(title)
						.setContentText(text)
						.setContentIntent(intent)
						.setSmallIcon(R.drawable.ic_stat_default)
						.setLargeIcon(icon)
						.setAutoCancel(true)
						.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(cover));

				notificationManager.notify(2, builder.build());
			}
		}



		markShownNotifications(context);

		logNotificationEvent(context,
				"Notification",
				"show",
				notification);
	}

	/**
	 * Opens MainActivity in a fresh task, carrying the notification and a flag to skip the startup
	 * ad. Because the request code is fixed and FLAG_UPDATE_CURRENT is used, each call overwrites
	 * the extras of the previous PendingIntent.
	 */
	private static PendingIntent createContentIntent(Context context, WaveNotification notification) {
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra("extra_notification_data", notification);
		resultIntent.putExtra("extra_skip_startup_ad", true);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int NOTIFICATION_INTENT_REQUEST_CODE = 654654;
		return PendingIntent.getActivity(context, NOTIFICATION_INTENT_REQUEST_CODE, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Picks title and subtitle for the device language, falling back to "en" only when no title
	 * was found. For example, on a "fr" device with en and de content, the en text is used. If
	 * both are still empty, the saved JSON is sent to the crash log and nothing is shown.
	 * Otherwise it starts the icon, then cover, Picasso chain.
	 */
	public static void downloadAndShow(Context context, WaveNotification notification, int layoutType) {
		String language = Locale.getDefault().getLanguage();
		String title = "";
		String text = "";
		for (TextContent content : notification.text_content) {
			if (language.equals(content.getLanguage())) {
				title = content.getTitle();
				text = content.getSubtitle();
				break;
			}
		}

		if (StringUtils.isEmpty(title)) {
			for (TextContent content : notification.text_content) {
				if ("en".equals(content.getLanguage())) {
					title = content.getTitle();
					text = content.getSubtitle();
					break;
				}
			}
		}

		if (StringUtils.isEmpty(title) && StringUtils.isEmpty(text)) {
			CrashReporter.log("WaveNotificationsHelper", getStringPref(context, "notifications_saved", new Gson().toJson(new WaveNotificationSet())));
			return;
		}

		try {
			NotificationData data = new NotificationData();
			data.context = context;
			data.notification = notification;
			data.title = title;
			data.text = text;
			data.layoutType = layoutType;

			pendingIconTarget = new IconTarget(data);
			// The icon is fetched from the live-wallpaper URL while the cover uses the API root.
			// Exceptions thrown while starting the load are swallowed.
			Picasso.get().load(ServerUrls.getLiveWallpaperUrl(context) + "images/" + data.notification.icon).into(pendingIconTarget);
		}
		catch(Exception e)
		{
			// image loading errors are ignored
		}
	}

	/**
	 * Wraps Picasso's blocking get() in a Single, so the load happens on whichever thread
	 * subscribes. tryOnError avoids delivering an error to a subscriber that is already disposed.
	 */
	private static Single<Bitmap> loadBitmap(Picasso picasso, String imageUrl) {
		return Single.create((SingleOnSubscribe<Bitmap>) e -> {
			try {
				if (e.isDisposed()) return;
				e.onSuccess(picasso.load(imageUrl).get());
			} catch (Throwable ex) {
				e.tryOnError(ex);
			}
		});
	}

	/**
	 * With no preview bitmap, builds a palette from a single white swatch of population 100;
	 * otherwise generates the palette synchronously on the subscribing thread.
	 */
	private static Single<androidx.palette.graphics.Palette> extractPalette(Bitmap bitmap) {
		return Single.create((SingleOnSubscribe<androidx.palette.graphics.Palette>) emitter -> {
			try {
				if (emitter.isDisposed()) return;
				androidx.palette.graphics.Palette palette;
				if (bitmap == null) {
					List<androidx.palette.graphics.Palette.Swatch> swatches = new ArrayList<>();
					swatches.add(new androidx.palette.graphics.Palette.Swatch(Color.WHITE, 100));
					palette = androidx.palette.graphics.Palette.from(swatches);
				} else {
					palette = androidx.palette.graphics.Palette.from(bitmap).generate();
				}
				emitter.onSuccess(palette);
			} catch (Throwable ex) {
				emitter.tryOnError(ex);
			}
		});
	}

	// ========================================================================================================
	// Wave Invite Code
	// ========================================================================================================
	private static boolean showInviteNotification(NotificationData data) {

		// The invite layout is used only when the config's dimmed flag is set and the
		// notification's action is "app_invite". Returning true tells showNotification the
		// notification has already been posted.
		CustomMainConfig customMainConfig = CustomMainConfig.load();
		if(!customMainConfig.dimmed) {
			return false;
		}

		if (data == null || data.notification==null || !"app_invite".equals(data.notification.action)) {
			return false;
		}

		Context context = data.context;

		RemoteViews notificationViewInvite;
		// bordered selects the teal layout; otherwise the white layout is used.
		notificationViewInvite = customMainConfig.bordered
				? new RemoteViews(context.getPackageName(), R.layout.custom_notification_teal)
				: new RemoteViews(context.getPackageName(), R.layout.custom_notification_white);
		notificationViewInvite.setTextViewText(R.id.title, context.getString(R.string.notif_invite_friends_title1));
		notificationViewInvite.setTextViewText(R.id.title2, context.getString(R.string.notif_invite_friends_title2));
		notificationViewInvite.setTextViewCompoundDrawables(R.id.title2, R.drawable.ic_wp_gem_small, 0,0 ,0);
		notificationViewInvite.setTextViewText(R.id.text, context.getString(R.string.notif_invite_friends_text));

		WaveNotification notification = data.notification;
		// Posts through LocalNotifications with the same id 2 and the same extras keys as
		// createContentIntent, so the tap lands in MainActivity the same way.
		LocalNotifications.postNotification(
				context,
				new ArrayList<String>(Collections.singletonList("extra_skip_startup_ad")),
				"extra_notification_data",
				notification,
				2,
				R.drawable.ic_logo_notifv,
				notificationViewInvite,
				null);

		markShownNotifications(context);

		logNotificationEvent(context,
				"Notification",
				"show",
				notification);

		return true;
	}

	/**
	 * Any failure while logging is passed to the crash reporter, so analytics never interrupts the
	 * display flow.
	 */
	private static void logNotificationEvent(Context context, String event, String action, WaveNotification notification) {
		try {
			Bundle params = buildEventBundle(action, notification);
			AppEventsLogger logger = AppEventsLogger.newLogger(context);
			logger.logEvent(event, params);
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}

	/**
	 * The notification's action is sent under the "shortname" key.
	 */
	public static Bundle buildEventBundle(String action, WaveNotification notification) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("type", notification.type);
		params.putString("day", notification.day);
		params.putString("time", notification.time);
		params.putString("title", notification.getTitle());
		params.putString("shortname", notification.action);
		return params;
	}

	static void saveStringPref(Context context, String key, String value) {
		MultiprocessPreferences.PreferenceWriter pw = MultiprocessPreferences.reader(context).edit();
		pw.putString(key, value);
		pw.save();
	}

	static void saveIntPref(Context context, String key, int value) {
		MultiprocessPreferences.PreferenceWriter pw = MultiprocessPreferences.reader(context).edit();
		pw.putInt(key, value);
		pw.save();
	}

	/**
	 * Resolves the text the same way as downloadAndShow, then loads the cover and preview,
	 * extracts a palette from the preview, and calls showNotification on the main thread.
	 */
	public static void showWithImages(Context context, WaveNotification notification) {
		String language = Locale.getDefault().getLanguage();
		String title = "";
		String text = "";
		for (TextContent content : notification.text_content) {
			if (language.equals(content.getLanguage())) {
				title = content.getTitle();
				text = content.getSubtitle();
				break;
			}
		}

		if (StringUtils.isEmpty(title)) {
			for (TextContent content : notification.text_content) {
				if ("en".equals(content.getLanguage())) {
					title = content.getTitle();
					text = content.getSubtitle();
					break;
				}
			}
		}

		if (StringUtils.isEmpty(title) && StringUtils.isEmpty(text)) {
			CrashReporter.log("WaveNotificationsHelper", getStringPref(context, "notifications_saved", new Gson().toJson(new WaveNotificationSet())));
			return;
		}

		NotificationData data = new NotificationData();
		data.context = context;
		data.notification = notification;
		data.title = title;
		data.text = text;

		Picasso picasso = Picasso.get();
		String imageUrl = ServerUrls.getApiRoot() + "images/" + data.notification.cover;
		String imageUrlPreview = ServerUrls.getApiRoot() + "images/" + data.notification.preview;

		// big image load
		Single<Bitmap> bitmap = loadBitmap(picasso, imageUrl);
		// A failed load becomes BitmapHolder.EMPTY, so zip always completes and a missing image
		// just leaves the field null.
		Single<BitmapHolder> coverLoader = bitmap.map(BitmapHolder::new).onErrorReturn(t -> BitmapHolder.EMPTY);

		// notification image load
		Single<Bitmap> bitmapPreview = loadBitmap(picasso, imageUrlPreview);
		Single<BitmapHolder> previewLoader = bitmapPreview.map(BitmapHolder::new).onErrorReturn(t -> BitmapHolder.EMPTY);

		// big image + notification image
		Single<NotificationData> bitmapsLoader = Single.zip(coverLoader, previewLoader,
				(coverHolder, previewHolder) -> {
					data.bigImage = coverHolder.bitmap;
					data.image = previewHolder.bitmap;
					return data;
				});

		io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();
		disposable.add(bitmapsLoader
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.flatMap(loadedData -> {
					// The palette is generated on the io thread that emits the zip result;
					// observeOn moves only the following map onto the computation scheduler.
					return extractPalette(data.image)
							.observeOn(io.reactivex.schedulers.Schedulers.computation())
							.map(palette -> {
								data.palette = palette;
								return data;
							});
				})
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(notificationData -> {
					showNotification(notificationData);
					disposable.dispose();
				}, throwable -> disposable.dispose()));
	}





	static String getStringPref(Context context, String key, String def) {
		return MultiprocessPreferences.reader(context).getString(key, def);
	}

	static int getIntPref(Context context, String key, int def) {
		return MultiprocessPreferences.reader(context).getInt(key, def);
	}

	static void setLastUpdateRequest(Context context, long timeMS ) {
		MultiprocessPreferences.PreferenceWriter pw = MultiprocessPreferences.reader(context).edit();
		pw.putLong("key_pref_last_update_request", timeMS);
		pw.commit();
	}
	/**
	 * Stores the whole set as JSON, and its set_id separately under "notifications_id".
	 */
	public static void saveNotifications(Context context, WaveNotificationSet notificationSet) {
		saveStringPref(context, "notifications_saved", new Gson().toJson(notificationSet));
		saveStringPref(context, "notifications_id", notificationSet.set_id);
	}


}
