/*
 * Runs the shop's watch-ads row twice in one test. The first run has ad loads forced to fail,
 * which must show a message dialog and leave the balance alone. The second has loads allowed,
 * which must credit one gem. The fail flag is a static field on AdRequest, so it is switched off
 * both mid-test and in tearDown; otherwise it would carry into later tests in the same process.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop's "watch ads" offer. With no ad to be had the user is told the video isn't
 * available; once the rewarded ad loads, watching it credits its reward in gems.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Before
    public void setUp() throws Exception {
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        AdRequest.failLoadsForTest = false;
        MoneyApp.stopBackend();
    }

    @Test
    public void rewardedVideoCreditsGemsAndAFailedLoadSaysSo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = MoneyApp.launch();
        int before = GemManager.getInstance(app).getBalance();

        AdRequest.failLoadsForTest = true;
        // The label holds the shop row's line break and must match its text exactly.
        View watch = MoneyApp.openShopRow(activity, "Watch ads to\nearn credits");
        assertNotNull(watch);
        watch.findViewById(R.id.content).performClick();
        MoneyApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notAvailable = ShadowDialog.getLatestDialog();
        assertTrue(notAvailable != null && notAvailable.isShowing());
        assertNotNull(notAvailable.findViewById(R.id.txtMessage));
        assertEquals(before, GemManager.getInstance(app).getBalance());
        notAvailable.dismiss();

        AdRequest.failLoadsForTest = false;
        // Back closes the shop and the row is opened anew, so the second tap comes from a freshly
        // shown row with the flag off.
        activity.onBackPressed();
        MoneyApp.idle();
        View again = MoneyApp.openShopRow(activity, "Watch ads to\nearn credits");
        again.findViewById(R.id.content).performClick();
        // One watched ad is worth one gem here: a balance of 10 must become 11.
        MoneyApp.waitFor(() -> GemManager.getInstance(app).getBalance() == before + 1);
        assertEquals(before + 1, GemManager.getInstance(app).getBalance());
    }
}
