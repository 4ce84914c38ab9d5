/*
 * Checks TimeCooldown with two names: an unstarted cooldown counts as expired, a started one shows
 * its remaining time and is kept per name across instances, and a restart with a short duration
 * expires in real time.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privolor.utils.TimeCooldown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TimeCooldown: the day cooldowns of the update card and the store check. */
@RunWith(RobolectricTestRunner.class)
public class TimeCooldownTest {

    @org.junit.After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void runsForItsDurationPerNameAndThenExpires() throws Exception {
        // The host starts inside the test, since there is no @Before; tearDown still stops it.
        Application app = Host.start();
        TimeCooldown card = new TimeCooldown(app, "cooldown_update_pop_up_in_keyboard", 60_000);
        TimeCooldown check = new TimeCooldown(app, "do_store_check_cooldown", 60_000);
        assertTrue("never started", card.isCooldownExpired());

        card.startDefaultCooldown();
        assertFalse(card.isCooldownExpired());
        // Just after a 60 s start the remaining time lies between 59 001 and 60 000 ms.
        assertTrue(card.getRemainingMs() > 59_000 && card.getRemainingMs() <= 60_000);
        assertTrue("another name is another cooldown", check.isCooldownExpired());
        // A new instance with a 1 ms duration still sees the running cooldown, so the state is
        // kept by name and is not reset by the constructor.
        assertFalse("kept across instances", new TimeCooldown(app, "cooldown_update_pop_up_in_keyboard", 1).isCooldownExpired());

        // The 300 ms cooldown replaces the running one, and the 400 ms real sleep passes it by 100
        // ms. Once expired, the remaining time reads 0, not a negative number.
        card.startCooldown(300);
        assertFalse(card.isCooldownExpired());
        Thread.sleep(400);
        assertTrue(card.isCooldownExpired());
        assertEquals(0, card.getRemainingMs());
    }
}
