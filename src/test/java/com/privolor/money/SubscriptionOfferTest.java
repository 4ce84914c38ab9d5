/*
 * Starts MainActivity with no intent and checks the subscription offer that appears at startup.
 * Tapping buy must leave the offer showing and every premium check false, and tapping Skip must
 * remove it. AppHost.start runs before the activity is built and the backend starts in setUp, so
 * both are ready when the startup needs them.
 */
package com.privolor.money;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.privolor.AppHost;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.AppHelper;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The startup offers the monthly subscription; a purchase the user cancels in the store
 * leaves the offer up and the user without premium, and Skip lets the startup go on to the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionOfferTest {

    @Before
    public void setUp() throws Exception {
        BillingClient.clearPurchasesForTest();
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void cancelledSubscriptionKeepsTheOfferAndGrantsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.start();
        // A null intent carries no extras to steer the startup; setup drives the activity through
        // create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, (Intent) null).setup().get();
        assertTrue(MoneyApp.waitFor(() -> MoneyApp.offer(activity) != null));

        MoneyApp.offer(activity).findViewById(R.id.subscription_offer_buy).performClick();
        // Idling lets the store's answer to the buy come back before anything is checked.
        MoneyApp.idle();
        assertNotNull(MoneyApp.offer(activity));
        // Premium can be read through each of these three checks, so all three must stay false.
        assertFalse(SubscriptionPrefs.isPremiumUser(app));
        assertFalse(AppHelper.hasPremiumAccess(app));
        assertFalse(AppPreferences.isPremiumPurchased(app));

        MoneyApp.offer(activity).findViewById(R.id.subscription_offer_skip).performClick();
        MoneyApp.waitFor(() -> MoneyApp.offer(activity) == null);
        assertTrue(MoneyApp.offer(activity) == null);
    }
}
