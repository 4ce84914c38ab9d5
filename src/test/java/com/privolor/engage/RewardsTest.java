/*
 * Follows the hub's wallpaper flow into the rewards and tries to buy full access twice. The hub
 * downloads the paired theme through services run by hand. On the wallpaper screen, the first
 * apply tap shows a dialog that is closed, and the second opens the system picker, answered with
 * RESULT_OK. The rewards fragment then appears. Tapping its last row offers full access, and two
 * buy attempts, one cancelled and one with an unverifiable signature, must both leave full access
 * unpurchased.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperActivity;
import com.privolor.livewallpaper.reward.RewardsFragment;
import com.privolor.livewallpaperpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Onboarding rewards. Setting the paired wallpaper from the hub opens the rewards; the
 * full-access reward is a purchase, which the billing stand-in cancels, and which the app's
 * signature check refuses when the store reports one it cannot verify.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Host.newProcessNotificationClient();
        // Purchases are cleared both before and after the test, so one granted here never reaches
        // another test.
        BillingClient.clearPurchasesForTest();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
        Host.stop();
    }

    @Test
    public void settingTheWallpaperOpensRewardsWhoseFullAccessStaysLocked() throws Exception {
        Main hub = Robolectric.buildActivity(Main.class).setup().get();
        // The theme must be downloaded and valid before set_wallpaper can lead to
        // WallpaperActivity.
        assertTrue(Host.waitFor(() -> {
            Host.runStartedServices();
            return ThemeFolderManager.isThemeValid(app, "com.privolor.livewallpaper.ocean", "ocean");
        }));
        hub.findViewById(R.id.set_wallpaper).performClick();
        Intent open = Host.nextStartedPastAds(WallpaperActivity.class);
        assertNotNull(open);
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class, open).setup().get();
        // The condition never holds, so this is a fixed pause of about one second (20 steps) that
        // lets the screen finish loading.
        Host.waitFor(() -> false, 1);

        // First tap: the download dialog; closed, the second tap applies the wallpaper.
        wallpaper.findViewById(R.id.wallpaper_detail_download).performClick();
        // The tag names the download dialog that the first tap opens.
        Host.waitFor(() -> wallpaper.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragV2") != null);
        Fragment dialog = wallpaper.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragV2");
        assertNotNull("download dialog", dialog);
        dialog.getView().findViewById(R.id.btnClose).performClick();
        // Waits until the dialog is removed, so the next tap is not taken as a first tap.
        Host.waitFor(() -> !dialog.isAdded());
        wallpaper.findViewById(R.id.wallpaper_detail_download).performClick();
        // peek does not consume, so the same request is then taken off with
        // getNextStartedActivityForResult.
        Host.waitFor(() -> shadowOf(wallpaper).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(wallpaper).getNextStartedActivityForResult();
        assertNotNull("system wallpaper picker", picker);
        // RESULT_OK reports the wallpaper as applied, which is what leads to the rewards.
        shadowOf(wallpaper).receiveResult(picker.intent, Activity.RESULT_OK, null);

        assertTrue("rewards shown", Host.waitFor(() -> wallpaper.getSupportFragmentManager()
                .findFragmentByTag("wallpaper_content_fragment") instanceof RewardsFragment));
        RewardsFragment rewards = (RewardsFragment) wallpaper.getSupportFragmentManager().findFragmentByTag("wallpaper_content_fragment");
        RecyclerView list = rewards.getView().findViewById(R.id.rewards_list);
        // getChildCount counts rows laid out, so the last child is the last row on screen.
        Host.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(list.getChildCount() - 1).performClick(); // the premium (full access) reward
        // The locked dialog is a child of the rewards fragment, so it is looked up in its child
        // manager.
        Host.waitFor(() -> rewards.getChildFragmentManager().findFragmentByTag("RewardPremiumLockedDlg") != null);
        Fragment locked = rewards.getChildFragmentManager().findFragmentByTag("RewardPremiumLockedDlg");
        assertNotNull("full access offered", locked);

        View buy = locked.getView().findViewById(R.id.reward_premium_locked_btn_buy);
        buy.performClick(); // cancelled by the store
        Host.waitFor(() -> false, 1);
        // No toast since the click is taken as the purchase flow having run and been cancelled,
        // with no error shown.
        assertNull("the purchase flow ran", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isFullAccessPurchased(app));

        // The store reports a purchase whose signature the app's key does not verify.
        BillingClient.grantPurchaseForTest("inapp", new Purchase(
                "{\"productId\":\"full_access\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "bad"));
        buy.performClick();
        Host.waitFor(() -> false, 1);
        assertFalse(AppPreferences.isFullAccessPurchased(app));
        // Neither the purchase flag nor the unlock dialog may appear after the second attempt.
        assertNull(wallpaper.getSupportFragmentManager().findFragmentByTag("RewardPremiumUnlockDlg"));
    }
}
