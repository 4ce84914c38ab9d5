/*
 * Drives the onboarding hub through its stub-backed flows. setUp rebuilds the notification client
 * against this test's stub. One test waits for the config and the paired wallpaper download, runs
 * the hub's started services by hand, opens the wallpaper screen past ads and checks that back
 * shows a reminder. The others post a local reminder, open Main from the notification's saved tap
 * intent, and check either the caller gallery or that each reminder dialog closes and stays closed
 * after pause and resume.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.ThemeFolderManager;
import com.privolor.caller.CallerThemesGallery;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.callscreen.CallerThemesActivity;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperActivity;
import com.privolor.livewallpaperpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The keyboard + wallpaper onboarding hub (livewallpaper/onboarding/Main, getconfig.php). */
@RunWith(RobolectricTestRunner.class)
public class OnboardingHubTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // Must follow Host.start so the client is built with the API root read after the stub is
        // up.
        Host.newProcessNotificationClient();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void hubLoadsConfigDownloadsPairedWallpaperAndOpensIt() throws Exception {
        // Built with no intent, as a launcher start.
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Waits until the stub's config is saved, matched by its title "Ocean".
        assertTrue("config saved", Host.waitFor(() -> OnboardingPrefs.getThemeConfig(app) != null
                && "Ocean".equals(OnboardingPrefs.getThemeConfig(app).title)));
        // Robolectric does not run started services on its own, so each poll runs those the hub
        // started until the unpacked theme is valid.
        assertTrue("paired wallpaper downloaded and unpacked", Host.waitFor(() -> {
            Host.runStartedServices();
            return ThemeFolderManager.isThemeValid(app, "com.privolor.livewallpaper.ocean", "ocean");
        }));
        ImageView icon = main.findViewById(R.id.main_icon);
        assertTrue("icon from the config", Host.waitFor(() -> icon.getDrawable() != null));

        // The wallpaper click sets the prefs flag checked below and opens WallpaperActivity,
        // possibly after full-screen ads, which nextStartedPastAds closes.
        main.findViewById(R.id.set_wallpaper).performClick();
        assertNotNull(Host.nextStartedPastAds(WallpaperActivity.class));
        assertTrue(OnboardingPrefs.isSetWallpaperClicked(app));

        // Back before the keyboard was set: the hub reminds of it instead of closing.
        main.onBackPressed();
        // The wait's result is ignored here, because the next line asserts the same lookup.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void hubOpenedByAReminderOpensTheCallerGalleryWithItsActionBar() throws Exception {
        // This posts notification 3, whose tap intent carries the reminder's action into Main.
        new LocalNotifications().showRemindWallpaper(app, "action_open_set_wallpaper_screen");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();

        main.findViewById(R.id.main_call_screen).performClick();
        // Any other activity started before this one is consumed and dropped by nextStarted.
        Intent open = Host.nextStarted(CallerThemesActivity.class);
        assertNotNull(open);
        CallerThemesActivity callScreen = Robolectric.buildActivity(CallerThemesActivity.class, open).setup().get();
        assertEquals(callScreen.getString(R.string.caller_themes_caller_animations),
                callScreen.getSupportActionBar().getTitle().toString());
        // Passes only once the gallery fragment's view exists and its list adapter has exactly 3
        // items.
        assertTrue("caller themes listed", Host.waitFor(() -> {
            Fragment gallery = callScreen.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
            return gallery instanceof CallerThemesGallery && gallery.getView() != null && ((RecyclerView)
                    gallery.getView().findViewById(R.id.caller_themes_list)).getAdapter().getItemCount() == 3;
        }));
    }

    @Test
    public void reminderDialogsCloseOnCloseAndStayClosedOnReturn() throws Exception {
        // Both cases share one app and both use notification id 2, so the second reminder is
        // posted over the first.
        closeReminderDialog("action_open_remind_kb_exit_popup", "ForgotApplyKeyboard", R.id.keyboard_forgot_btn_close);
        closeReminderDialog("action_open_remind_lw_exit_popup", "ForgotApplyWallpaper", R.id.wallpaper_forgot_btn_close);
    }

    /** Opens Main from the reminder with this action, closes its dialog, leaves the app and returns. */
    private void closeReminderDialog(String action, String tag, int closeId) throws Exception {
        new LocalNotifications().showActionNotification(app, action);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 is where showActionNotification posts; its saved intent opens Main with
        // the reminder action.
        Intent tap = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, tap).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // The dialog is found by its fragment tag; it may be added after setup, hence the wait.
        assertTrue(tag + " shown", Host.waitFor(() -> fragments.findFragmentByTag(tag) != null));

        fragments.findFragmentByTag(tag).getView().findViewById(closeId).performClick();
        // A 5-second bound is enough for a dismiss already started by the click.
        assertTrue(tag + " closed", Host.waitFor(() -> fragments.findFragmentByTag(tag) == null, 5));
        assertFalse(controller.get().isFinishing());
        // pause().resume() stands for leaving the app and coming back. The 500 ms idle (10 steps)
        // lets any work posted on resume run before the dialog is checked for again.
        controller.pause().resume();
        Host.idle(500);
        assertNull(tag + " not shown again", fragments.findFragmentByTag(tag));
    }
}
