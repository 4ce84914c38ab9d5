/*
 * Tests the gem-priced unlock for the parallax and slideshow creators and the dialog that asks for
 * it. The first test drives CustomMainViewModel directly. A request emits an ask action, and
 * onUnlockConfirmed then either charges 30 gems and sets that creator's unlocked preference or
 * emits not-enough-gems. Every action is collected through observeForever. The second test shows
 * PurchaseDialog with the parallax text and price and checks its message and that it fits.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.AppHost;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The creator unlock rule: parallax and slideshow cost 30 gems, charged only when affordable; the
 * question names the creator and its price once.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomUnlockTest {

    /**
     * Runs posted main-looper work, such as LiveData posts, before each assertion reads the
     * results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlockChargesThirtyGemsOnlyWhenTheBalanceCoversIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GemManager gems = GemManager.getInstance(app);
        // Sets the balance to exactly 29 by changing it by the difference from its current value:
        // from 10 the change is +19.
        gems.changeBalance(29 - gems.getBalance(), GemManager.EarnedCreditsContentType.IAP, false);
        CustomMainViewModel viewModel = new CustomMainViewModel(app);
        viewModel.init();
        List<CustomMainViewModel.UserAction> actions = new ArrayList<>();
        // Collects every emitted action in order; the list is cleared between phases so that
        // contains checks see only new actions.
        viewModel.getActionLiveData().observeForever(actions::add);

        // 29 gems: asked, confirmed, refused; nothing spent, still locked.
        viewModel.requestParallax();
        idle();
        assertTrue(actions.contains(CustomMainViewModel.UserAction.ASK_PARALLAX_UNLOCK));
        viewModel.onUnlockConfirmed();
        idle();
        assertTrue(actions.contains(CustomMainViewModel.UserAction.RESULT_NOT_ENOUGH_GEMS));
        assertEquals(29, gems.getBalance());
        assertFalse(AppPreferences.isCreateParallaxUnlocked(app));

        // Exactly 30: charged once, unlocked, and the parallax creator no longer asks.
        gems.changeBalance(1, GemManager.EarnedCreditsContentType.IAP, false);
        actions.clear();
        viewModel.onUnlockConfirmed();
        idle();
        // 30 - 30 = 0 shows exactly one charge of 30.
        assertEquals(0, gems.getBalance());
        assertTrue(AppPreferences.isCreateParallaxUnlocked(app));
        assertTrue(actions.contains(CustomMainViewModel.UserAction.RESULT_CREATOR_UNLOCKED));
        actions.clear();
        viewModel.requestParallax();
        idle();
        assertFalse(actions.contains(CustomMainViewModel.UserAction.ASK_PARALLAX_UNLOCK));

        // The slideshow is a separate unlock with its own 30 gems.
        assertFalse(AppPreferences.isCreateSlideshowUnlocked(app));
        // 0 + 45 = 45; after a charge of 30, 15 remains, which shows the slideshow costs its own
        // 30 even though parallax is already unlocked.
        gems.changeBalance(45, GemManager.EarnedCreditsContentType.IAP, false);
        viewModel.requestSlideshow();
        idle();
        assertTrue(actions.contains(CustomMainViewModel.UserAction.ASK_SLIDESHOW_UNLOCK));
        viewModel.onUnlockConfirmed();
        idle();
        assertEquals(15, gems.getBalance());
        assertTrue(AppPreferences.isCreateSlideshowUnlocked(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as Android measures them
    public void theQuestionNamesTheCreatorAndItsPriceOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As FragmentCustomMain asks on ASK_PARALLAX_UNLOCK.
        PurchaseDialog question = PurchaseDialog.newInstance(activity.getString(R.string.custom_unlock_parallax_text), 30);
        question.show(activity.getSupportFragmentManager(), "PurchaseDialog");
        idle();
        TextView message = question.getDialog().findViewById(R.id.txtMessage);
        // The price appears once, followed by the gem image tag as the raw text holds it, and then
        // the question mark.
        assertEquals("Unlock the parallax creator 30[img src=ic_wp_gem_small/]?", message.getText().toString());
        // The dialog's window wraps its content: it is as wide as the message needs.
        assertTrue(AppHost.shownWhole(message));
    }
}
