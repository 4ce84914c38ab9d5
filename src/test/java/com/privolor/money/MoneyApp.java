/*
 * Helpers shared by the money tests. They start and stop the backend stub and launch MainActivity
 * past the startup's subscription and call-screen offers until the main tabs show. They also
 * provide bounded waits, a touch-dispatched tap, a shop-row finder, and capture of the SKUs posted
 * on the bus. The waits both idle the main looper and sleep the test thread, so background threads
 * get real time alongside the looper's clock. Only the no-argument launch starts AppHost; the
 * others need their caller to have started it.
 */
package com.privolor.money;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.AppHost;
import com.privolor.backendstub.BackendStub;
import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.BusUtils;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** The app started as RunApp starts it, and bounded waits for its background work. */
public final class MoneyApp {
    private MoneyApp() {
    }

    /**
     * The stub's start result goes straight to pointAppAt.
     */
    static void startBackend() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
    }

    static void stopBackend() {
        // Stopping comes before clearing the pointer with null, the reverse of startBackend's
        // order.
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    /** WaveApp and MainActivity, run until the startup has put the main tabs up. */
    static MainActivity launch() throws Exception {
        // A null intent lets buildActivity use its default launch intent.
        AppHost.start();
        return launch(null);
    }

    /**
     * MainActivity started with an intent (a notification tap), run until the main tabs are up:
     * the user skips the subscription offer and closes the call-screen offer on the way.
     */
    static MainActivity launch(Intent intent) throws Exception {
        return launch(intent, false);
    }

    /**
     * As launch(intent); with acceptCallerOffer the user activates the call screen in the
     * startup's offer, granting the overlay and phone permissions the system asks for.
     */
    static MainActivity launch(Intent intent, boolean acceptCallerOffer) throws Exception {
        // setup takes the activity through create, start and resume before the offers are handled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // At most four rounds, each clearing whatever offer is up; the loop ends early once the
        // main tabs exist.
        for (int step = 0; step < 4 && !mainTabs(activity); step++) {
            // Each wait ends on the tabs or on either offer, or after its minute.
            waitFor(() -> mainTabs(activity) || offer(activity) != null || callerOffer(activity) != null);
            if (offer(activity) != null) {
                offer(activity).findViewById(R.id.subscription_offer_skip).performClick();
            }
            Intent promo = callerOffer(activity);
            if (promo != null) {
                // Pops the promo intent off the queue, so callerOffer does not see it again in the
                // next round.
                shadowOf(activity).getNextStartedActivity();
                // Robolectric does not start the promo activity on its own, so it is built here
                // from the captured intent.
                Activity dialog = Robolectric.buildActivity(CallAnimationPromoDialog.class, promo).setup().get();
                if (acceptCallerOffer) {
                    // The overlay and phone permissions are granted before the activate click, so
                    // the dialog's checks pass.
                    ShadowSettings.setCanDrawOverlays(true);
                    shadowOf(activity.getApplication()).grantPermissions(
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
                    dialog.findViewById(R.id.dialog_caller_promo_activate_animations).performClick();
                } else {
                    dialog.findViewById(R.id.dialog_caller_promo_close).performClick();
                }
                // MainActivity gets a cancelled result whatever the user chose, which ends its
                // wait on the promo.
                shadowOf(activity).receiveResult(promo, Activity.RESULT_CANCELED, null);
            }
            // Lets the startup move on before the next round checks for tabs or offers.
            idle();
        }
        // Four rounds passed and still no tabs.
        if (!mainTabs(activity)) throw new AssertionError("no main tabs after the startup");
        return activity;
    }

    static boolean mainTabs(MainActivity activity) {
        // A fragment in the MAIN container shows that the main tabs are up.
        return activity.getSupportFragmentManager().findFragmentById(ScreenLayer.MAIN.getContainerId()) != null;
    }

    /** The subscription offer shown over the loading screen, or null. */
    static View offer(MainActivity activity) {
        Fragment offer = activity.getSupportFragmentManager().findFragmentByTag("SubscriptionOffer");
        // Null also while the offer is not added or has no view yet.
        return offer == null || !offer.isAdded() ? null : offer.getView();
    }

    /** The call-screen offer the startup has started and waits for, or null. */
    static Intent callerOffer(MainActivity activity) {
        // Peeks rather than pops, so launch can remove the intent once it handles the offer.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && CallAnimationPromoDialog.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    /**
     * Opens the shop as the toolbar's gem counter does and returns its row with this title, or
     * null if the row isn't shown within the wait.
     */
    public static View openShopRow(MainActivity activity, String title) throws InterruptedException {
        activity.findViewById(R.id.txtGemInventoryAmount).performClick();
        View[] row = new View[1];
        // The one-element array carries the row out of the lambda, which cannot assign a local
        // variable.
        waitFor(() -> (row[0] = shopRow(activity, title)) != null);
        return row[0];
    }

    private static View shopRow(MainActivity activity, String title) {
        // The shop opens in the content container.
        Fragment shop = activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
        if (shop == null || shop.getView() == null) return null;
        RecyclerView list = shop.getView().findViewById(R.id.offersList);
        // A missing list is treated as "not shown yet", and null is returned below.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // A row the user sees whole, so that a tap anywhere on it lands.
            if (text != null && title.contentEquals(text.getText()) && list.getChildAt(i).getBottom() <= list.getHeight()) {
                return list.getChildAt(i);
            }
        }
        // The user scrolls down the list, back to the top at its end.
        if (list != null && !list.canScrollVertically(1)) list.scrollToPosition(0);
        else if (list != null) list.scrollBy(0, list.getHeight() / 3);
        return null;
    }

    /**
     * Idles the main looper, its clock moving on as the time passes (delayed work runs), until the
     * condition holds, for up to a minute (a bound that a loaded machine does not reach); returns
     * the condition.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1200 rounds of a 50 ms clock step plus a 50 ms sleep take about 60 seconds of real time.
        // They also move the looper's clock 60 seconds on.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            // The real sleep gives background threads time to post their results.
            Thread.sleep(50);
        }
        // One last check after the final round.
        return condition.getAsBoolean();
    }

    /** Lets the main looper and short background work run for about half a second. */
    static void idle() throws InterruptedException {
        // Ten rounds of idle and a 50 ms sleep. idle runs only tasks already due and does not move
        // the clock.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * A finger's tap at the view's centre: DOWN and UP dispatched on its window's root view, so
     * the view that Android's touch dispatch picks there gets the tap.
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (100, 200) sized 80x40 is tapped at (140,
        // 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and position, so the gesture counts as a tap and not a
        // long press or move.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts its click to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a user does on a screen; it may wait for the screen. */
    interface Taps {
        void run() throws InterruptedException;
    }

    /** The SKUs that the app hands to the store (BuySkuEvent) while the taps run and the app settles. */
    static List<String> skusBought(Taps taps) throws InterruptedException {
        // Otto delivers to methods marked @Subscribe on a registered object, so this anonymous
        // object gathers every BuySkuEvent.
        List<String> bought = new ArrayList<>();
        Object buyer = new Object() {
            @Subscribe
            public void on(MainActivity.BuySkuEvent event) {
                bought.add(event.sku);
            }
        };
        BusUtils.getBus().register(buyer);
        taps.run();
        // Unregistering after idle also counts purchases posted while the app settles.
        idle();
        BusUtils.getBus().unregister(buyer);
        return bought;
    }
}
