/*
 * Launches the app for catalogue tests and gives them ways to wait and to search views.
 * launchToMainTabs runs AppHost.start, builds MainActivity and keeps its controller in a static
 * field for later lifecycle calls. It skips the subscription offer if one shows, and opens the
 * main tabs itself if they do not appear within five seconds. waitFor advances the main looper
 * until a condition holds or a deadline passes. all, visible and shownTexts walk the view tree
 * breadth-first.
 */
package com.privolor.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.privolor.AppHost;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and waits for the main tabs; helpers to find views. */
final class CatalogApp {
    /** The last launched MainActivity's controller, for what the system does to it (pause, resume). */
    static ActivityController<MainActivity> controller;

    private CatalogApp() {
    }

    static MainActivity launchToMainTabs() throws Exception {
        return launchToMainTabs(null);
    }

    /** As launchToMainTabs(), with these callbacks on the activity's fragments from its creation. */
    static MainActivity launchToMainTabs(FragmentManager.FragmentLifecycleCallbacks callbacks) throws Exception {
        // The host providers and library resets must be in place before the activity is created.
        AppHost.start();
        controller = Robolectric.buildActivity(MainActivity.class);
        // The callbacks are registered before setup, so they see fragments created during
        // onCreate. The true flag extends them to child fragments.
        if (callbacks != null) controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, true);
        controller.setup();
        MainActivity activity = controller.get();
        // A first run offers the subscription over the loading screen: the user skips it.
        waitFor(() -> visible(activity, com.privolor.livewallpaperpro.R.id.subscription_offer_skip) != null);
        View skip = visible(activity, com.privolor.livewallpaperpro.R.id.subscription_offer_skip);
        if (skip != null) skip.performClick();
        // The launch may still hold the loading screen; then the tabs are opened as render() does
        // once the startup is done.
        if (!waitFor(() -> visible(activity, com.privolor.livewallpaperpro.R.id.tab_layout) != null, 5000)) {
            ThemeActions.navigateTo(Screen.MainPager);
        }
        return activity;
    }

    /**
     * Idles the main looper until the condition holds, for at most a minute (a bound that a loaded
     * machine does not reach); returns the condition.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 60000);
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling comes before each check, so the condition sees the effects of tasks already
            // queued. Even a zero timeout idles once and checks once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The deadline is only tested after a check fails, so a condition that holds on the
            // last pass still returns true.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    static View visible(MainActivity activity, int id) {
        for (View v : all(activity.getWindow().getDecorView())) {
            // The first shown view with the id is returned, in breadth-first order. null means
            // none is shown.
            if (v.getId() == id && v.isShown()) return v;
        }
        return null;
    }

    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : all(root)) {
            // String.valueOf turns each text into a String, so an empty text shows up as "".
            if (v instanceof TextView && v.isShown()) texts.add(String.valueOf(((TextView) v).getText()));
        }
        return texts;
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // The list grows while it is walked, and the index loop reaches every appended child,
        // giving breadth-first order.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) views.get(i);
                for (int c = 0; c < g.getChildCount(); c++) views.add(g.getChildAt(c));
            }
        }
        return views;
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = "";
        try {
            // Only positive ids are looked up, and a lookup that throws falls back to the raw
            // number.
            if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            id = " #" + v.getId();
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
