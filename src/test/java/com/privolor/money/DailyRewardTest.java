package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privolor.daily.DailyRewardSpinWheelDialog;
import com.privolor.daily.RewardPrefs;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20: the daily-reward notification opens the spin wheel; the free spin lands on a prize,
 * the wheel then costs 30 gems until 24 hours have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {

    @Before
    public void setUp() throws Exception {
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void freeSpinOnceADayThenPaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        com.privolor.AppHost.start();
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class)
                .putExtra("extra_claim_reward", true).putExtra("extra_reward_notification_click", true));
        assertTrue(MoneyApp.waitFor(() -> wheel(activity) != null));
        View wheel = wheel(activity).getView();
        TextView spin = wheel.findViewById(R.id.spin);
        assertEquals(activity.getString(R.string.reward_spin_wheel_free_spin), spin.getText().toString());
        assertTrue(new RewardPrefs(app).isFreeAvailable());
        int before = GemManager.getInstance(app).getBalance();

        wheel.findViewById(R.id.spinLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        MoneyApp.idle();

        assertFalse(new RewardPrefs(app).isFreeAvailable());
        int won = GemManager.getInstance(app).getBalance() - before;
        assertTrue("won " + won, Arrays.asList(0, 25, 50, 75, 200).contains(won));

        // Opened again: the spin now costs 30 gems and counts down to the next free one.
        wheel(activity).getParentFragment().getView().findViewById(R.id.close).performClick();
        MoneyApp.idle();
        activity.openDailyReward();
        assertTrue(MoneyApp.waitFor(() -> wheel(activity) != null));
        View again = wheel(activity).getView();
        assertEquals(activity.getString(R.string.reward_spin_wheel_spin), ((TextView) again.findViewById(R.id.spin)).getText().toString());
        assertEquals("30", ((TextView) again.findViewById(R.id.gemsNo)).getText().toString());

        // A tap on the cost pays 30 gems for a spin (no prize gives them back), or says there are
        // not enough.
        int gems = GemManager.getInstance(app).getBalance();
        MoneyApp.tap(again.findViewById(R.id.gemsNo));
        assertTrue(GemManager.getInstance(app).getBalance() != gems
                || activity.getString(R.string.reward_spin_wheel_not_enough_gems).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static DailyRewardSpinWheelDialog wheel(MainActivity activity) {
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag("RewardParentDialog");
        if (parent == null || !parent.isAdded()) return null;
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child instanceof DailyRewardSpinWheelDialog && child.getView() != null) return (DailyRewardSpinWheelDialog) child;
        }
        return null;
    }
}
