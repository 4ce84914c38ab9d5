/*
 * Tests the daily-reward screens of MainActivity as a tap on the reward notification opens them,
 * against the backend stub. The first test spins the free wheel and checks that the balance moved
 * by one of the wheel's prizes and that the free spin is used up. It then reopens the wheel and
 * checks the paid state: the label, the 30-gem cost, readable contrast and a paid tap. The second
 * test opens three chests and checks that each prize label stays inside the list. It also checks
 * that the subtitle names the gems won with one picture. The wheel() lookup runs afresh on each
 * call, so it always sees the dialog currently shown.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The daily-reward notification opens the spin wheel; the free spin lands on a prize,
 * the wheel then costs 30 gems until 24 hours have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub; tearDown stops it even after a failure.
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void freeSpinOnceADayThenPaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = openedFromTheRewardNotification(app);
        View wheel = wheel(activity).getView();
        TextView spin = wheel.findViewById(R.id.spin);
        assertEquals(activity.getString(R.string.reward_spin_wheel_free_spin), spin.getText().toString());
        assertTrue(new RewardPrefs(app).isFreeAvailable());
        // The balance before the spin; the difference afterwards is taken as the prize.
        int before = GemManager.getInstance(app).getBalance();

        wheel.findViewById(R.id.spinLayout).performClick();
        // Moves the main looper's clock 15 seconds on, so the wheel's timed spin runs to its end.
        // idle then lets background crediting finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        MoneyApp.idle();

        assertFalse(new RewardPrefs(app).isFreeAvailable());
        int won = GemManager.getInstance(app).getBalance() - before;
        // Zero is among the wheel's outcomes; the failure message shows the actual amount won.
        assertTrue("won " + won, Arrays.asList(0, 25, 50, 75, 200).contains(won));

        // Opened again: the spin now costs 30 gems and counts down to the next free one.
        wheel(activity).getParentFragment().getView().findViewById(R.id.close).performClick();
        MoneyApp.idle();
        // Reopening creates a new wheel fragment, so the code looks it up again rather than
        // reusing the old one.
        activity.openDailyReward();
        assertTrue(MoneyApp.waitFor(() -> wheel(activity) != null));
        View again = wheel(activity).getView();
        assertEquals(activity.getString(R.string.reward_spin_wheel_spin), ((TextView) again.findViewById(R.id.spin)).getText().toString());
        // The cost is shown as plain text, so it is compared as the string 30.
        assertEquals("30", ((TextView) again.findViewById(R.id.gemsNo)).getText().toString());
        // The paid "Spin" is white on the button's plain colour, dark enough to read it.
        TextView paidSpin = again.findViewById(R.id.spin);
        // 4.5 is the WCAG contrast ratio for normal text. getCurrent picks the state drawable's
        // active shape. For white text the ratio is 1.05/(L+0.05), so passing needs a background
        // luminance L of at most about 0.183.
        assertTrue(ColorUtils.calculateContrast(paidSpin.getCurrentTextColor(),
                ((GradientDrawable) paidSpin.getBackground().getCurrent()).getColor().getDefaultColor()) >= 4.5);

        // A tap on the cost pays 30 gems for a spin (no prize gives them back), or says there are
        // not enough.
        int gems = GemManager.getInstance(app).getBalance();
        // A touch dispatched through the window rather than performClick, so the tap reaches
        // whatever view lies at the centre of gemsNo.
        MoneyApp.tap(again.findViewById(R.id.gemsNo));
        // A balance below 30 gives the toast instead of a spin, and both results are accepted.
        assertTrue(GemManager.getInstance(app).getBalance() != gems
                || activity.getString(R.string.reward_spin_wheel_not_enough_gems).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone with room for the chests under the ad
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as Android measures them
    public void threeChestsGiveTheirGemsAndShowTheWinWithTheGemPicture() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = openedFromTheRewardNotification(app);
        View dialog = wheel(activity).getParentFragment().getView();
        int before = GemManager.getInstance(app).getBalance();

        MoneyApp.tap(dialog.findViewById(R.id.rewardTab2));
        // The chests list is created only after the tab switch.
        assertTrue(MoneyApp.waitFor(() -> dialog.findViewById(R.id.chests) != null));
        RecyclerView chests = dialog.findViewById(R.id.chests);
        MoneyApp.idle();
        // Each chest is tapped, then the clock moves 5 seconds so its opening finishes before the
        // next one. Children 0 to 2 must already be laid out.
        for (int i = 0; i < 3; i++) {
            MoneyApp.tap(chests.getChildAt(i).findViewById(R.id.chest));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            MoneyApp.idle();
        }

        // Each opened chest names its prize under it, inside the list.
        int[] list = new int[2], label = new int[2];
        chests.getLocationInWindow(list);
        for (int i = 0; i < 3; i++) {
            TextView prize = chests.getChildAt(i).findViewById(R.id.prize);
            prize.getLocationInWindow(label);
            // The label's top must not be above the list's top, and its bottom must not be below
            // the list's bottom. For a list at y 400 with height 300, a label at y 650 with height
            // 40 ends at 690, which is within 700, so it passes.
            assertTrue(prize.getText() + " at " + label[1], prize.isShown() && prize.getText().length() > 0
                    && label[1] >= list[1] && label[1] + prize.getHeight() <= list[1] + chests.getHeight());
        }

        // Three of the shuffled prizes (50, 100, 200 gems, a wallpaper, nothing twice): the gems
        // won are credited and named with the gem picture after them.
        int won = GemManager.getInstance(app).getBalance() - before;
        Spanned said = (Spanned) ((TextView) dialog.findViewById(R.id.subtitle)).getText();
        // When gems were won, the subtitle holds a space, the amount and the image markup right
        // after it, for example " 100[img src=". When nothing was won, it must not.
        assertEquals(said.toString(), won > 0, said.toString().contains(" " + won + "[img src="));
        // Exactly one ImageSpan when gems were won, and none otherwise.
        assertEquals(won > 0 ? 1 : 0, said.getSpans(0, said.length(), ImageSpan.class).length);
    }

    /** MainActivity as the daily-reward notification's tap starts it, with the spin wheel up. */
    private static MainActivity openedFromTheRewardNotification(Context app) throws Exception {
        // launch(Intent) leaves starting the host to its callers.
        com.privolor.AppHost.start();
        // Both extras are set, as the notification's tap sets them.
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class)
                .putExtra("extra_claim_reward", true).putExtra("extra_reward_notification_click", true));
        // launch has already passed the startup offers; the wheel may still take a moment to
        // attach its view.
        assertTrue(MoneyApp.waitFor(() -> wheel(activity) != null));
        return activity;
    }

    private static DailyRewardSpinWheelDialog wheel(MainActivity activity) {
        // isAdded drops a parent that is still known to the manager but already removed.
        Fragment parent = activity.getSupportFragmentManager().findFragmentByTag("RewardParentDialog");
        if (parent == null || !parent.isAdded()) return null;
        // Returns the first wheel child that has a view. It returns null otherwise, which waitFor
        // treats as "not yet".
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child instanceof DailyRewardSpinWheelDialog && child.getView() != null) return (DailyRewardSpinWheelDialog) child;
        }
        return null;
    }
}
