/*
 * Checks three rules directly, with no screens. The first is AdStateMachine's start-ad cooldown
 * and its cover-click pattern. The second is RewardPrefs' wheel and claim windows, set by writing
 * timestamps into the daily_reward store. The third is GemManager's balance floor and the sign
 * each kind of change must have. Each test runs on a freshly started host from setUp.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privolor.AppHost;
import com.privolor.daily.RewardPrefs;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.iap.GemManager;
import com.privolor.split.AdStateMachine;
import com.privolor.split.AdStateMachine.Event;
import com.privolor.split.AdStateMachine.State;
import com.privolor.utils.TimeCooldown;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the money jobs: the ad cooldown, the daily-reward windows, the gem balance. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    @Test
    public void startAdWaitsTwoHoursAndCoverClicksShowEveryOtherAd() {
        // The first start is allowed an ad.
        assertTrue(new AdStateMachine(app, State.Start).canShowAd(Event.OnStart, true));
        // A second start within the two hours: no ad, and its first cover click shows none.
        AdStateMachine machine = new AdStateMachine(app, State.Start);
        assertFalse(machine.canShowAd(Event.OnStart, true));
        // Cover clicks give no, yes, no. A click passed false gives no, and the next click passed
        // true gives yes.
        assertFalse(machine.canShowAd(Event.OnCoverClick, true));
        assertTrue(machine.canShowAd(Event.OnCoverClick, true));
        assertFalse(machine.canShowAd(Event.OnCoverClick, true));
        assertFalse(machine.canShowAd(Event.OnCoverClick, false));
        assertTrue(machine.canShowAd(Event.OnCoverClick, true));

        // The cooldown ran out: the next start shows its ad again.
        new TimeCooldown(app, "app_start_ad_cooldown_v2", 0).startCooldown(-1);
        assertTrue(new AdStateMachine(app, State.Start).canShowAd(Event.OnStart, true));
        // A start without an ad goes straight to the cover-click loop.
        AdStateMachine noAd = new AdStateMachine(app, State.Start);
        // A start passed false shows no ad, and the very first cover click that follows shows one.
        assertFalse(noAd.canShowAd(Event.OnStart, false));
        assertTrue(noAd.canShowAd(Event.OnCoverClick, true));
    }

    @Test
    public void wheelIsFreeEvery24HoursAndChestsOncePerDay() {
        RewardPrefs prefs = new RewardPrefs(app);
        MultiprocessPreferences.PreferenceReader store = MultiprocessPreferences.readerFor(app, "daily_reward");
        assertTrue(prefs.isFreeAvailable());
        assertTrue(prefs.isNeverClaimed());

        // Once claims are cleared, the free wheel is no longer available.
        prefs.clearClaims();
        assertFalse(prefs.isFreeAvailable());
        // 23 hours since the last wheel is still too early, and 25 hours is late enough, so the
        // window lies between them. A new RewardPrefs is built each time to read the rewritten
        // timestamp.
        store.edit().putLong("last_date_wheel", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23)).commit();
        assertFalse(new RewardPrefs(app).isFreeAvailable());
        store.edit().putLong("last_date_wheel", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit();
        assertTrue(new RewardPrefs(app).isFreeAvailable());

        // After a claim it no longer counts as never claimed; moving last_date back one day brings
        // that state back.
        prefs.resetClaim();
        assertFalse(prefs.isNeverClaimed());
        store.edit().putLong("last_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        assertTrue(new RewardPrefs(app).isNeverClaimed());
    }

    @Test
    public void balanceNeverGoesBelowZeroAndEarningMustBePositive() {
        GemManager gems = GemManager.getInstance(app);
        int start = gems.getBalance();
        // Earning returns the new balance: start plus 50.
        assertEquals(start + 50, gems.changeBalance(50, GemManager.EarnedCreditsContentType.Daily_Reward, false));
        // Spending start+80 from a balance of start+50 would leave -30; it is clamped to 0 and 0
        // is returned.
        assertEquals(0, gems.changeBalance(-(start + 80), GemManager.SpentCreditsContentType.Fortune_Wheel_Buyin));
        assertEquals(0, gems.getBalance());
        // A negative change with an earned type throws, and so does a positive change with a spent
        // type.
        assertThrows(RuntimeException.class, () -> gems.changeBalance(-5, GemManager.EarnedCreditsContentType.IAP));
        assertThrows(RuntimeException.class, () -> gems.changeBalance(5, GemManager.SpentCreditsContentType.livewallpaper));
    }
}
