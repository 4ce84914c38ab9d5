/*
 * One test runs the reward hint end to end in MainActivity. A rewarded video is watched in the
 * shop, then Back, and the hint's bubble and gem-counter copy appear as children of the HintView.
 * Tapping the copy closes the hint and opens the shop; a second reward's hint closed by a tap
 * elsewhere leaves the shop shut. The other test uses HintViewModel alone, with an RxJava
 * TestObserver on its UI states. It checks that a completion during the settle time is ignored and
 * that a completed hint is not offered again.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privolor.feature.shop.variants.ShopVariantBaseFragment;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.ftue.HintView;
import com.privolor.ftue.HintViewModel;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.money.MoneyApp;
import com.privolor.navigation.Screen;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.activity.MainActivity;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First-time hints. A rewarded video in the shop makes the reward hint due; MainActivity
 * shows it over the screen (dim, copy of the gem counter, bubble with the amount) once the main
 * tabs are back. A tap on the copy closes it and taps the gem counter (the shop opens); a tap
 * beside it only closes it; it comes back with the next reward only.
 */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void rewardHintShowsOverTheScreenUntilTapped() throws Exception {
        // Started inside this test only; the view-model test needs no host, but tearDown stops the
        // host after both.
        Host.start();
        MainActivity main = Host.startMain();
        HintView hints = main.findViewById(R.id.hint_view);

        watchRewardedVideoAndGoBack(main);
        assertTrue("bubble", Host.waitFor(() -> child(hints, TextView.class) != null));
        // One rewarded video adds exactly 1 gem, and the bubble shows that amount.
        assertEquals("Gems received: 1", child(hints, TextView.class).getText().toString());
        Host.idle(1300); // the hint settles
        // The ImageView child is the copy of the gem counter; tapping it both closes the hint and
        // taps the counter.
        MoneyApp.tap(child(hints, ImageView.class));
        assertTrue("closed, shop opened", Host.waitFor(() -> !hints.isOverlayShowing() && shopShown(main)));
        // Back leaves the shop; after the idle, the hint must not have come back.
        main.onBackPressed();
        Host.idle(1000);
        assertFalse("done", hints.isOverlayShowing());

        // A second reward makes the hint due again.
        watchRewardedVideoAndGoBack(main);
        assertTrue(Host.waitFor(() -> child(hints, TextView.class) != null));
        Host.idle(1300);
        // A tap on the content layer, not on the copy, closes the hint without opening the shop.
        MoneyApp.tap(main.findViewById(ScreenLayer.CONTENT.getContainerId()));
        assertTrue("closed", Host.waitFor(() -> !hints.isOverlayShowing()));
        Host.idle(1000);
        assertFalse("no shop", shopShown(main));
    }

    @Test
    public void aTapWhileTheHintSettlesIsIgnoredAndADoneHintStaysDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the hint's completed mark, whatever earlier runs stored, so the main pager offers
        // it again.
        HintProgressStore.clearCompleted(app, Hint.ReceivedRewardGems);
        HintViewModel hints = new HintViewModel(app);
        // The observer records every state the view model emits from this point on.
        TestObserver<HintViewModel.UiState> states = hints.getUiStates().test();
        hints.setCurrentHint(hints.getHintForScreen(Screen.MainPager));
        // Completed at once, during the settle time: only VISIBLE is recorded, with no CLICKED.
        hints.completeCurrentHint();
        states.assertValues(HintViewModel.UiState.VISIBLE);

        // After 1300 ms the settle time has passed, so this completion counts and CLICKED follows.
        Thread.sleep(1300);
        hints.completeCurrentHint();
        states.assertValues(HintViewModel.UiState.VISIBLE, HintViewModel.UiState.CLICKED);
        // A new view model reads the stored progress and offers no hint for the main pager,
        // because it is complete.
        assertNull("kept", new HintViewModel(app).getHintForScreen(Screen.MainPager));
    }

    /** The shop's "watch ads" offer, watched to its reward, then Back to the main tabs. */
    private static void watchRewardedVideoAndGoBack(MainActivity main) throws Exception {
        // The balance before the offer; the wait below ends only when exactly one gem has been
        // added.
        int before = GemManager.getInstance(main).getBalance();
        // openShopRow opens the shop and returns the row with that title; its content view takes
        // the tap.
        MoneyApp.tap(MoneyApp.openShopRow(main, "Watch ads to\nearn credits").findViewById(R.id.content));
        assertTrue("reward", Host.waitFor(() -> GemManager.getInstance(main).getBalance() == before + 1));
        main.onBackPressed();
    }

    private static boolean shopShown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId()) instanceof ShopVariantBaseFragment;
    }

    /**
     * Returns the first direct child of the given type, or null while the overlay holds none, as
     * before the hint shows.
     */
    private static <T extends View> T child(HintView hints, Class<T> type) {
        for (int i = 0; i < hints.getChildCount(); i++) {
            if (type.isInstance(hints.getChildAt(i))) return type.cast(hints.getChildAt(i));
        }
        return null;
    }
}
