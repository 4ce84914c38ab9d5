/*
 * Checks what the WaveApp application sets up when the process starts: a reminder notification
 * that is armed when an activity pauses while onboarding is incomplete, and an installed-wallpaper
 * list that is rebuilt on a package event. Each test gets a fresh backend, pointed at the app
 * before AppHost.start; tearDown stops it and clears the pointer. Time moves only through
 * ShadowLooper.idleMainLooper, so the delays here are virtual and cost no real waiting.
 */
package com.privolor.shell;

import com.privolor.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.WaveApp;
import com.privolor.backendstub.BackendStub;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.utils.BusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** What WaveApp sets up when the process starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
    }

    @After
    public void tearDown() {
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as Android measures it
    public void aPauseArmsTheWallpaperReminderOnceAndAReturnCancelsIt() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WaveApp);
        // The reminder is armed only while onboarding is incomplete, so this flag is set before
        // any pause.
        AppPreferences.setOnboardingComplete(app, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A bare Activity is used, so the reminder comes from the pause alone, with no screen of
        // the app taking part.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        // The user leaves and comes back within 30 s: no reminder.
        controller.pause();
        // 29 s is one second short of the delay, and the resume must cancel what is pending: the
        // 60 s that follow must still post nothing.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        controller.resume();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notifications).size());

        // Away for 30 s: the wallpaper reminder, which opens the onboarding hub.
        controller.pause();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(notifications).size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Main.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // This shown flag is what keeps a second reminder from being posted later in this test.
        assertTrue(OnboardingPrefs.isRemindWallpaperShown(app));
        assertTrue(AppHost.collapsedTextsBesideIcon(reminder));

        // Shown once: the next absence shows nothing new.
        notifications.cancelAll();
        controller.resume();
        controller.pause();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as Android measures it
    public void withTheWallpaperReminderAnsweredTheReminderIsForTheKeyboard() {
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences.setOnboardingComplete(app, false);
        // Marking the wallpaper reminder as answered makes the reminder that comes after the same
        // 30 s absence the keyboard one.
        OnboardingPrefs.setExitApplyLwClicked(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(Activity.class).setup().pause();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        // No keyboard is installed: the reminder to download it, in words beside its icon.
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        // contentView is a RemoteViews object; applying it inflates a real view, so its title and
        // text can be read.
        View shown = reminder.contentView.apply(app, null);
        assertEquals(app.getString(R.string.remind_kb_btn_download), ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.remind_kb_message_download), ((TextView) shown.findViewById(R.id.text)).getText().toString());
        assertTrue(AppHost.collapsedTextsBesideIcon(reminder));
    }

    @Test
    public void noReminderOnceOnboardingIsComplete() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        // Onboarding is not marked incomplete here, and six minutes, twelve times the 30 s delay,
        // must pass with nothing posted.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPackageEventRebuildsTheInstalledList() {
        Context app = RuntimeEnvironment.getApplication();
        InstalledWallpaperRepository repo = InstalledWallpaperRepository.getInstance();
        // The list must start empty, so the count of 1 below can come only from the theme created
        // here.
        assertTrue(repo.getInstalledWallpapers().isEmpty());
        // A theme unpacked into the downloads, then the event ApkStatusListener posts.
        assertTrue(new File(app.getFilesDir(), "downloadedThemes/com.privolor.livewallpaper.ocean").mkdirs());
        BusUtils.getBus().post(new ApkStatusListener.PackageAddedEvent());
        // The size is checked right after post with no looper idling, so the rebuild must finish
        // within the post call.
        assertEquals(1, repo.getInstalledWallpapers().size());
        assertEquals("com.privolor.livewallpaper.ocean", repo.getInstalledWallpapers().get(0).packageName);
    }
}
