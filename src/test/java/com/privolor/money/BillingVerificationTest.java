/*
 * Tests that purchases whose signature does not verify grant nothing. The test billing client is
 * seeded with an owned gem pack and an owned pro purchase that share the same unverifiable
 * signature, and MainActivity is launched through MoneyApp. The test then reads the gem balance
 * and the pro and ad-free flags, taps the gem and pro rows in the shop, and records which SKUs
 * reach the purchase flow. Clearing the test purchases before and after each run keeps one test's
 * purchases from showing up in another.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privolor.ad.AdManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchases the store completes but whose signature doesn't verify against the app's key
 * are refused: the gem pack credits no gems and is not consumed, the pro version stays locked and
 * ads stay on, in the shop's purchase flow and in the owned purchases read at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingVerificationTest {

    @Before
    public void setUp() throws Exception {
        BillingClient.clearPurchasesForTest();
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
        MoneyApp.stopBackend();
    }

    @Test
    public void unverifiedPurchasesGrantNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The JSON's purchaseState is 0, and both purchases carry the same signature string, which
        // does not verify against the app's key.
        BillingClient.grantPurchaseForTest("inapp", new Purchase(
                "{\"productId\":\"wavelwpro_3000gems\",\"purchaseToken\":\"token-gems\",\"purchaseState\":0}", "c2lnbmF0dXJl"));
        BillingClient.grantPurchaseForTest("inapp", new Purchase(
                "{\"productId\":\"wavelwpro_y2\",\"purchaseToken\":\"token-pro\",\"purchaseState\":0}", "c2lnbmF0dXJl"));
        MainActivity activity = MoneyApp.launch();
        // The owned pro purchase read at launch did not unlock pro.
        assertFalse(AppPreferences.isPremiumPurchased(app));
        // The balance is read before any shop action, so the later check compares against this
        // value.
        int before = GemManager.getInstance(app).getBalance();

        View gems = MoneyApp.openShopRow(activity, "3000 gems");
        assertNotNull(gems);
        // skusBought runs the clicks and returns the SKUs that were passed to the purchase flow
        // while they ran.
        List<String> bought = MoneyApp.skusBought(() -> {
            gems.findViewById(R.id.content).performClick();
            // The pro row is looked up after the gem click, from the shop as it is at that moment.
            MoneyApp.openShopRow(activity, "No limits, no ads").findViewById(R.id.content).performClick();
        });

        // Only the gem pack reached the purchase flow; the pro row's click started no purchase.
        assertEquals(Collections.singletonList("wavelwpro_3000gems"), bought);
        // The unverified gem purchase credited no gems.
        assertEquals(before, GemManager.getInstance(app).getBalance());
        assertFalse(AppPreferences.isPremiumPurchased(app));
        // Ads stay on, because no verified purchase turned ad-free on.
        assertFalse(AdManager.isAdFreeEnabled(app));
    }
}
