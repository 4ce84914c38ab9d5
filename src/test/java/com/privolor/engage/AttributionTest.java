/*
 * Sends the install-referrer broadcast to the app and checks where each referrer parameter is
 * stored. The theme short name goes to default preferences, the shared theme to WallpaperStore,
 * the colour to OnboardingPrefs and the invite code to multi-process preferences. A bus subscriber
 * counts ReferrerEvent posts. Each install waits for the count to rise, so the assertions run only
 * after the receiver has handled the broadcast. The subscriber is registered after the host starts
 * and unregistered before it stops.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.privolor.app.WallpaperStore;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.receiver.Catcher;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attribution, the Play Store's INSTALL_REFERRER broadcast to receiver/Catcher. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private Application app;
    private final Referrers referrers = new Referrers();

    /**
     * Counts every ReferrerEvent posted on the bus; the tests compare the count before and after a
     * broadcast.
     */
    public static class Referrers {
        int count;

        @Subscribe
        public void on(Catcher.ReferrerEvent event) {
            count++;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        BusUtils.register(referrers);
    }

    @After
    public void tearDown() {
        BusUtils.unregister(referrers);
        Host.stop();
    }

    private void install(String referrer) throws InterruptedException {
        int before = referrers.count;
        // Limited to the app's own package, so only its receiver gets the broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Returns once at least one more event has arrived, so a broadcast that posts two events
        // may still be handling the second.
        Host.waitFor(() -> referrers.count > before);
    }

    private String shortName() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("shortName", null);
    }

    @Test
    public void referrerKeepsThemeColourAndInviteCode() throws Exception {
        install("utm_source=com.privolor.keyboard&utm_medium=cpc&shared_ct=mytheme&shortName=ocean&color=blue&ref_code="
                + AppInstallUtils.encode("kx2j9a1c-4fz0qe"));

        assertEquals("ocean", shortName());
        assertTrue(WallpaperStore.getInstance(app).getSharedWallpapers().contains("mytheme"));
        assertEquals("blue", OnboardingPrefs.getColor(app));
        assertEquals("4fz0qe", MultiprocessPreferences.reader(app).getString("pref_key_code_from_referrer", null));
        // One broadcast gives two events here, while the organic referrer below gives one.
        assertEquals(2, referrers.count);
    }

    @Test
    public void anEmptyParameterDoesNotLoseTheOthers() throws Exception {
        // utm_term has an empty value; the shortName that follows it must still be read.
        install("utm_source=google-play&utm_medium=organic&utm_term=&shortName=forest");
        assertEquals("forest", shortName());
        assertEquals(1, referrers.count);

        // Not a valid invite code: the rest is still kept.
        install("shortName=nebula&ref_code=%25%25");
        assertEquals("nebula", shortName());
    }
}
