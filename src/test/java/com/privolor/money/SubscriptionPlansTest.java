/*
 * Sets the server config so the startup shows the subscription plans dialog, then checks that a
 * slider image has loaded, that the monthly plan shows the store's price, and that a buy tap
 * reaches the store without closing the dialog or granting premium. plans finds the dialog by its
 * fragment tag and returns its view. loadedSlide searches that view's slider pages for an image
 * with a drawable. Both return null while nothing is ready, so they can be polled.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.privolor.AppHost;
import com.privolor.backendstub.BackendStub;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * With the server config's allowSubscription at "1", a first-session user gets the subscription
 * plans at the start: the slider shows its slides and the monthly plan its store price; a purchase
 * the user cancels in the store leaves the plans up and the user without premium.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionPlansTest {

    @Before
    public void setUp() throws Exception {
        BillingClient.clearPurchasesForTest();
        MoneyApp.startBackend();
        // The config is set after the backend starts and before the activity launches, so the
        // startup reads "1".
        BackendStub.setConfig("allowSubscription", "1");
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void plansShowSlidesAndPriceAndACancelledBuyKeepsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, (Intent) null).setup().get();
        assertTrue("a slide shown", MoneyApp.waitFor(() -> loadedSlide(plans(activity)) != null));
        View plans = plans(activity);
        // The expected label is "1 month " followed by the billing stub's price, so a change to
        // either the format or the stub price fails this check.
        assertEquals("1 month " + BillingClient.PLACEHOLDER_PRICE,
                ((TextView) plans.findViewById(R.id.oneMonthMainText)).getText().toString());

        // The tap on the monthly label is what starts the purchase, so the result must name only
        // the 30-day SKU.
        List<String> bought = MoneyApp.skusBought(() -> MoneyApp.tap(plans.findViewById(R.id.oneMonthMainText)));

        assertEquals(Collections.singletonList("com.privolor.livewallpaper.30days_test"), bought);
        assertNotNull(plans(activity));
        assertFalse(SubscriptionPrefs.isPremiumUser(app));
        assertFalse(AppPreferences.isPremiumPurchased(app));
    }

    private static View plans(MainActivity activity) {
        DialogFragment plans = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SubscriptionPlans");
        // A fragment that is found but not added counts as absent, so waiting for a non-null
        // result waits until the dialog is really attached.
        return plans == null || !plans.isAdded() ? null : plans.getView();
    }

    /** A slide of the slider whose image is shown, or null. */
    private static ImageView loadedSlide(View plans) {
        ViewGroup pager = plans == null ? null : plans.findViewById(R.id.daimajia_slider_viewpager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.daimajia_slider_image);
            // A page whose image has no drawable yet is passed over; the first one that has a
            // drawable is returned.
            if (image.getDrawable() != null) return image;
        }
        return null;
    }
}
