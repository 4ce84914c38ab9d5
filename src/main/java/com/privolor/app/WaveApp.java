/*
 * Sets up the application process: third-party SDKs, the installed-wallpaper repository, and a
 * main-thread handler that drives delayed reminder notifications. Each activity pause schedules
 * two tasks, a keyboard or wallpaper reminder after 30 seconds and a new-theme notification after
 * 5 minutes. Any activity create, start or resume cancels both, so they fire only if no activity
 * comes back within the delay. Package added, removed and tag events on the event bus each rebuild
 * the repository's wallpaper list. The handler is created in onCreate before the lifecycle
 * callbacks are registered, since the callbacks use it.
 */
package com.privolor.app;

import com.squareup.otto.Subscribe;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.App;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.helper.FlurryHelper;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.utils.BusUtils;
import com.privolor.utils.DeviceChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.DeviceId;

public class WaveApp extends MultiDexApplication {

    private static final long pauseReminderDelay = TimeUnit.SECONDS.toMillis(30);
    private static final long longReminderDelay = TimeUnit.MINUTES.toMillis(5);
    public static boolean isForeground;
    private Handler handler;
    private AppEventsLogger eventsLogger;

    /**
     * Does nothing once onboarding is complete or the wallpaper reminder has been shown. Otherwise
     * it tries the wallpaper reminder and falls through to the keyboard reminder only when that
     * shows nothing, so each run shows at most one notification.
     */
    private final Runnable keyboardReminderTask = () -> {
        Context appContext = getApplicationContext();
        if (AppPreferences.isOnboardingComplete(appContext)) {
            return;
        }
        if (OnboardingPrefs.isRemindWallpaperShown(appContext)) {
            return;
        }
        if(showWallpaperReminder()) {
            return;
        }
        showKeyboardReminder();
    };

    /**
     * Runs only when the config is sticky, autocreation has finished, and this notification has
     * not been displayed before.
     */
    private final Runnable newThemeNotificationTask = () -> {
        Context appContext = getApplicationContext();
        CustomMainConfig config = CustomMainConfig.load();
        if(!config.sticky) {
            return;
        }
        if(AppPreferences.isAutocreatedNotifDisplayed(appContext)) {
            return;
        }
        if(!AppPreferences.isAutocreatedFinished(appContext)) {
            return;
        }

        // The flag is set before the URIs are built, so the notification is not repeated even if
        // building them fails.
        AppPreferences.setAutocreatedNotifDisplayed(appContext, true);
        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        List<Uri> uris = new ArrayList<>();
        // Any exception while building URIs is swallowed, and the notification is still shown with
        // whatever URIs were gathered, possibly none.
        try {
            List<LiveWallpaper> wallpapers = repo.loadDownloadedWallpapers();
            String autocreatedFolder = ThemeFileUtils.getFilesSubdir(appContext, "autocreatedThemes/").getAbsolutePath();
            for(App app : wallpapers) {
                // Each preview is expected at autocreatedThemes/<packageName>/previewLW.jpg and is
                // exposed through the FileProvider authority packageName + ".fileprovider".
                File imgFile = new File(autocreatedFolder + "/" + app.packageName + "/previewLW.jpg");
                Uri imgUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", imgFile);
                uris.add(imgUri);
            }
        } catch(Exception e) {
        }

        LocalNotifications.showAutocreatedWallpapers(appContext, uris);
    };

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        // Create, start and resume each cancel both pending tasks, so returning to any activity
        // stops a queued reminder.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            handler.removeCallbacks(keyboardReminderTask);
            handler.removeCallbacks(newThemeNotificationTask);
        }
        @Override
        public void onActivityStarted(Activity activity) {
            handler.removeCallbacks(keyboardReminderTask);
            handler.removeCallbacks(newThemeNotificationTask);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            handler.removeCallbacks(keyboardReminderTask);
            handler.removeCallbacks(newThemeNotificationTask);
            com.adjust.sdk.Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Posting on pause starts both countdowns; the next activity callback that cancels
            // them resets the wait.
            handler.postDelayed(keyboardReminderTask, pauseReminderDelay);
            handler.postDelayed(newThemeNotificationTask, longReminderDelay);
            com.adjust.sdk.Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private void initCountly() {
        String key = getString(R.string.countly_api_key);
        // A key resource of "none" disables Countly entirely.
        if("none".equals(key)) {
            return;
        }
        // Countly takes its device ID from the advertising ID and has SDK logging turned on.
        ly.count.android.sdk.Countly.sharedInstance().init(this, "http://203.0.113.10", key, null, DeviceId.Type.ADVERTISING_ID);
        ly.count.android.sdk.Countly.sharedInstance().setLoggingEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs SplitCompat after the base context is attached, so code and resources from
        // split modules can be reached.
        com.google.android.play.core.splitcompat.SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.currentTimeMillis();

        DeviceChecker.isKnownDevice(this);
        com.google.firebase.FirebaseApp.initializeApp(this);

        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        // The context must be set before refreshInstalled, because the folder scan resolves paths
        // from it.
        repo.setAppContext(this);
        repo.refreshInstalled("app onCreate()");

        // Registers this object so that its @Subscribe methods receive bus events.
        BusUtils.getBus().register(this);

        com.adjust.sdk.AdjustConfig config = new com.adjust.sdk.AdjustConfig(this, getString(R.string.adjust_api_key), "production");
        com.adjust.sdk.Adjust.onCreate(config);

        // Uses the main looper, so the reminder tasks run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        FlurryHelper.initFlurry(this);
        initCountly();

        // Resets the total ad-click count on every process start.
        AppPreferences.setAdsTotalClickCount(this, 0);
    }
    @Subscribe
    public void on(ApkStatusListener.PackageAddedEvent event) {
        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        repo.refreshInstalled("NewThemeInstalled");
    }

    @Subscribe
    public void on(ApkStatusListener.PackageRemovedEvent event) {
        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        repo.refreshInstalled("NewThemeDownloaded");
    }

    @Subscribe
    public void on(ApkStatusListener.PackageTagEvent event) {
        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        repo.refreshInstalled("NewThemeSaved");
    }

    private boolean showKeyboardReminder() {

        Context context = getApplicationContext();

        boolean isKeyboardInstalled = KeyboardLauncher.isKeyboardInstalled(context);

        boolean isGetKeyboardClicked = OnboardingPrefs.isSetKeyboardClicked(context);

        boolean isAlternativeKeyboardShown;
        boolean isDefaultKeyboardChosen;

        // When the keyboard is not installed and get-keyboard was not clicked, case A opens the
        // set-keyboard screen. When get-keyboard was clicked but the keyboard is still not
        // installed, case B opens the exit popup. With the keyboard installed, nothing is shown
        // and the method returns false.
        isAlternativeKeyboardShown = !isGetKeyboardClicked && !isKeyboardInstalled;
        isDefaultKeyboardChosen = isGetKeyboardClicked && !isKeyboardInstalled;
        String action = "";
        String npCase = "";
        if(isAlternativeKeyboardShown) {
            action = "action_open_set_keyboard_screen";
            npCase = "A";
        } else if(isDefaultKeyboardChosen) {
            action = "action_open_remind_kb_exit_popup";
            npCase = "B";
        }
        if(!isAlternativeKeyboardShown && !isDefaultKeyboardChosen) {
            return false;
        }

        new LocalNotifications().showActionNotification(getApplicationContext(), action);

        logAnalyticsEvent("Notification_Remind_Kb", npCase);
        return true;
    }
    private boolean showWallpaperReminder() {
        boolean isGetWallpaperClicked = OnboardingPrefs.isSetWallpaperClicked(getApplicationContext());
        boolean isApplyWallpaperClicked = OnboardingPrefs.isApplyWallpaperClicked(getApplicationContext());
        boolean isPopupExitApplyLwClicked = OnboardingPrefs.isExitApplyLwClicked(getApplicationContext());

        boolean isAlternativeWallpaperShort;
        boolean isAlternativeWallpaperLong;
        // Case A (short) applies when set-wallpaper and the exit popup were both not clicked. Case
        // B (long) applies when set-wallpaper was clicked but neither apply nor the exit popup
        // was. When the exit popup was clicked, or both set and apply were, the method returns
        // false.
        isAlternativeWallpaperShort = !isGetWallpaperClicked && !isPopupExitApplyLwClicked;
        isAlternativeWallpaperLong = isGetWallpaperClicked && !isApplyWallpaperClicked && !isPopupExitApplyLwClicked;

        String action = "";
        String npCase = "";
        if(isAlternativeWallpaperShort) {
            action = "action_open_set_wallpaper_screen";
            npCase = "A";
        } else if(isAlternativeWallpaperLong) {
            action = "action_open_remind_lw_exit_popup";
            npCase = "B";
        }
        if(!isAlternativeWallpaperShort && !isAlternativeWallpaperLong) {
            return false;
        }

        new LocalNotifications().showRemindWallpaper(getApplicationContext(), action);
        logAnalyticsEvent("Notification_Remind_Lw", npCase);

        return true;
    }

    /**
     * Sends action "show", case A or B, and the main feature as type; any failure is passed to
     * CrashReporter instead of being thrown.
     */
    private void logAnalyticsEvent(String eventName, String npCase) {
        try {
            Bundle params = new Bundle();
            params.putString("action", "show");
            params.putString("case", npCase);
            String feature = OnboardingPrefs.getMainFeature(getApplicationContext());
            params.putString("type", feature);
            AppEventsLogger logger = getEventsLogger(getApplicationContext());
            logger.logEvent(eventName, params);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    private AppEventsLogger getEventsLogger(Context context) {
        // Creates the logger on first use and reuses it afterwards.
        if (eventsLogger == null) {
            eventsLogger =  AppEventsLogger.newLogger(context);
        }
        return eventsLogger;
    }
}
