package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.ftue.HintViewModel;
import com.privolor.navigation.Screen;

import java.util.Arrays;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 38: first-time hints; the reward-gems hint after a reward, through HintViewModel and HintProgressStore. */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void rewardHintIsDueAfterARewardAndDoneOnceTapped() throws Exception {
        Application app = Host.start();
        HintViewModel hints = new HintViewModel(app);
        assertNull("no reward yet", hints.getHintForScreen(Screen.MainPager));

        // What the daily reward, shop and invite screens do when gems arrive.
        HintProgressStore.clearCompleted(app, Hint.ReceivedRewardGems);
        assertEquals(Hint.ReceivedRewardGems, hints.getHintForScreen(Screen.MainPager));

        TestObserver<HintViewModel.UiState> states = hints.getUiStates().test();
        hints.setCurrentHint(Hint.ReceivedRewardGems);
        hints.completeCurrentHint(); // a tap while the hint settles is ignored
        states.assertValues(HintViewModel.UiState.VISIBLE);

        Thread.sleep(1300);
        hints.completeCurrentHint();
        assertEquals(Arrays.asList(HintViewModel.UiState.VISIBLE, HintViewModel.UiState.CLICKED), states.values());
        assertNull(hints.getHintForScreen(Screen.MainPager));
        assertNull("kept", new HintViewModel(app).getHintForScreen(Screen.MainPager));
    }
}
