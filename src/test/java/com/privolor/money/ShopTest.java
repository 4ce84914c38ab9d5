/*
 * Opens the shop's 3000-gem row, taps its buy button and checks that exactly one SKU reached the
 * billing client, while the balance and the premium flag stay as they were. Recorded purchases are
 * cleared before the backend starts, so none left by another test can count here.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import com.android.billingclient.api.BillingClient;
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
 * The gem counter opens the shop with its gem pack; buying it reaches the store, and a
 * purchase the user cancels there changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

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
    public void cancelledGemPurchaseChangesNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = MoneyApp.launch();
        View gems = MoneyApp.openShopRow(activity, "3000 gems");
        assertNotNull(gems);
        // The balance is read after the shop is open, so the comparison covers only what the tap
        // does.
        int before = GemManager.getInstance(app).getBalance();

        // skusBought collects the product IDs the runnable sent to the store; a list holding only
        // the gem pack shows the tap asked for that pack once.
        List<String> bought = MoneyApp.skusBought(() -> MoneyApp.tap(gems.findViewById(R.id.cta)));

        assertEquals(Collections.singletonList("wavelwpro_3000gems"), bought);
        assertEquals(before, GemManager.getInstance(app).getBalance());
        assertFalse(AppPreferences.isPremiumPurchased(app));
    }
}
