/*
 * Drives MainActivity through its startup in a Robolectric test the way a user would. launch
 * builds the activity and keeps its controller in a static field, which newIntent and finish then
 * use, so launch must come first and finish must run between tests. The waiting helpers advance
 * the main looper in 50 ms steps and also sleep, so background threads get real time to finish.
 * skipOffers clicks past the subscription offer, and closeCallerOffer plays out the promo activity
 * started for a result and hands its result back. launchToMainTabs chains these steps and then
 * waits for the main pager.
 */
package com.privolor.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches MainActivity and answers the startup as a user does. */
final class Shell {
    /**
     * Shared by every helper. launch sets it and finish clears it, so only one launched activity
     * is tracked at a time.
     */
    private static ActivityController<MainActivity> controller;

    private Shell() {
    }

    /** The launched activity is brought back by an intent (singleTop). */
    static void newIntent(Intent intent) {
        controller.newIntent(intent);
    }

    /** Ends the launched activity, so that it leaves the shared event bus. */
    static void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Idles the main looper until the condition holds, at most about a minute (a bound that a
     * loaded machine does not reach).
     */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(condition, 60000);
    }

    /** Idles the main looper until the condition holds, at most about maxMs. */
    static boolean idleUntil(BooleanSupplier condition, int maxMs) throws InterruptedException {
        // Each round advances the looper clock 50 ms and sleeps 50 ms of wall time, so the bound
        // counts rounds. With maxMs 1000, waited takes the values 0, 50, …, 1000, which gives at
        // most 21 rounds before returning false.
        for (int waited = 0; waited <= maxMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static MainActivity launch(Intent intent) {
        controller = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup();
        return controller.get();
    }

    static boolean mainTabsShown(MainActivity activity) {
        // Both parts must hold: the pager view exists and the loading screen is GONE. INVISIBLE
        // does not count.
        return activity.findViewById(R.id.viewPagerFragmentShow) != null
                && activity.findViewById(R.id.loadingScreen).getVisibility() == View.GONE;
    }

    /**
     * Waits for the subscription offer and skips it, then closes the caller offer
     * (CallAnimationPromoDialog, started for a result) and hands its result back.
     */
    static void skipOffers(MainActivity activity) throws InterruptedException {
        // The offer may never appear. After the full wait the click is skipped, and the caller
        // offer is still handled.
        if (idleUntil(() -> activity.findViewById(R.id.subscription_offer_skip) != null)) {
            activity.findViewById(R.id.subscription_offer_skip).performClick();
        }
        closeCallerOffer(activity);
    }

    static void closeCallerOffer(MainActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult offer = shadow.getNextStartedActivityForResult();
        // The promo is built from the exact intent MainActivity started, so it sees the same
        // extras. Its close button sets the result code and intent, which receiveResult then
        // delivers to MainActivity as the system would on return.
        ActivityController<CallAnimationPromoDialog> promo = Robolectric.buildActivity(CallAnimationPromoDialog.class, offer.intent).setup();
        promo.get().findViewById(R.id.dialog_caller_promo_close).performClick();
        shadow.receiveResult(offer.intent, shadowOf(promo.get()).getResultCode(), shadowOf(promo.get()).getResultIntent());
        // The promo is torn down here so that its controller does not outlive this call.
        promo.pause().stop().destroy();
    }

    static MainActivity launchToMainTabs() throws InterruptedException {
        MainActivity activity = launch(null);
        skipOffers(activity);
        idleUntil(() -> mainTabsShown(activity));
        return activity;
    }
}
