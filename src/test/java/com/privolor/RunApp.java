/*
 * One scripted launch of the app under Robolectric, with output meant for a person to read. Each
 * wait uses idle, which advances the main looper's clock and also sleeps in real time. The order
 * of steps follows the app's own. The backend comes first, then the host setup, then the activity,
 * and the offers are dealt with only after the looper has run for five seconds. Afterwards the
 * visible view tree is printed and a PNG is saved.
 */
package com.privolor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privolor.backendstub.BackendStub;
import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Not a test: the start of the app as its host does it, under Robolectric (which needs its runner).
 * Starts the backend stand-in and points the app at it, creates WaveApp, launches MainActivity,
 * lets the main looper run, answers the first run's offers as a user does (Skip on the subscription
 * offer, close on the caller offer), prints the view tree with its texts and writes a screenshot.
 * Run with  mvn -q test-compile exec:java@start  (or  mvn -q test -Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    @Test
    public void start() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
        // setup drives the activity through create, start, resume and becoming visible before
        // returning.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Fifty steps of 100ms give the startup five seconds of looper time.
        idle(50);
        // A first run waits for the user on the subscription offer: Skip, as a user does.
        View skip = activity.findViewById(R.id.subscription_offer_skip);
        // The skip view is null when no subscription offer is on screen, and then this step is
        // left out.
        if (skip != null) {
            skip.performClick();
            idle(30);
        }
        // The caller offer (CallAnimationPromoDialog) is started for a result; the user closes it.
        ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();
        if (offer != null) {
            ActivityController<CallAnimationPromoDialog> promo = Robolectric.buildActivity(CallAnimationPromoDialog.class, offer.intent).setup();
            promo.get().findViewById(R.id.dialog_caller_promo_close).performClick();
            // The promo's result code and intent are delivered back to MainActivity as its
            // activity result.
            shadowOf(activity).receiveResult(offer.intent, shadowOf(promo.get()).getResultCode(), shadowOf(promo.get()).getResultIntent());
            // The promo is taken through the rest of its lifecycle so it does not linger once
            // closed.
            promo.pause().stop().destroy();
            idle(30);
        }
        System.out.println("started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        dump(activity.getWindow().getDecorView(), "  ");
        Screenshots.capture(activity, "RunApp");
    }

    /** Lets the main looper run for the given steps of 100 ms, its clock moving on as Android's does. */
    private static void idle(int times) throws InterruptedException {
        // Looper time advances by 100ms per step, while the real sleep lets background threads
        // move on by about as much.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Resource ids are positive, so views with no id or a generated negative id print without
        // one.
        String id = v.getId() != View.NO_ID && v.getId() > 0 ? " #" + safeName(v) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
