package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import com.privolor.app.ThemeFolderManager;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperActivity;
import com.privolor.livewallpaperpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 29: the keyboard + wallpaper onboarding hub (livewallpaper/onboarding/Main, getconfig.php). */
@RunWith(RobolectricTestRunner.class)
public class OnboardingHubTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Host.newProcessNotificationClient();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void hubLoadsConfigDownloadsPairedWallpaperAndOpensIt() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertTrue("config saved", Host.waitFor(() -> OnboardingPrefs.getThemeConfig(app) != null
                && "Ocean".equals(OnboardingPrefs.getThemeConfig(app).title)));
        assertTrue("paired wallpaper downloaded and unpacked", Host.waitFor(() -> {
            Host.runStartedServices();
            return ThemeFolderManager.isThemeValid(app, "com.privolor.livewallpaper.ocean", "ocean");
        }));
        ImageView icon = main.findViewById(R.id.main_icon);
        assertTrue("icon from the config", Host.waitFor(() -> icon.getDrawable() != null));

        main.findViewById(R.id.set_wallpaper).performClick();
        assertNotNull(Host.nextStartedPastAds(WallpaperActivity.class));
        assertTrue(OnboardingPrefs.isSetWallpaperClicked(app));

        // Back before the keyboard was set: the hub reminds of it instead of closing.
        main.onBackPressed();
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboard"));
        assertFalse(main.isFinishing());
    }
}
