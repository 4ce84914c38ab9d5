/*
 * Runs the whole app inside Robolectric for the wallpaper tests. start points the app at the
 * backend stub, unpacks any requested theme packages, rescans installed themes, starts AppHost and
 * MainActivity, and clicks through the startup until the Local fragment is resumed. Static state
 * is shared across calls: controller holds the activity for returnResult and coverAndUncover, and
 * services keeps the single DownloadPackageService instance that runStartedServices feeds every
 * start intent to. waitUntil drives everything: each round delivers queued service starts,
 * advances the main looper 50 ms and then checks the condition. stop must run after each test to
 * destroy the services and shut the stub down.
 */
package com.privolor.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.privolor.AppHost;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.backendstub.BackendStub;
import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.FragmentLocal;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts the app as its host does (backend stand-in, providers, MainActivity) and plays the host's
 * part for the download service: the intents the app starts it with reach one running instance.
 */
final class AppUnderTest {
    /**
     * Keyed by service class, so repeated start intents reach one instance as they would on a
     * device. Only DownloadPackageService is ever put here.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static ActivityController<MainActivity> controller;

    private AppUnderTest() {
    }

    /**
     * Starts the app with these themes already downloaded earlier: their packages from the
     * stand-in, unpacked into the theme folder as the download service does.
     */
    static MainActivity start(String... installedShortnames) throws Exception {
        // The app calls static helpers of its wallpaper service (a libGDX service), whose class
        // loads libGDX's natives, which the JVM has none of. The services themselves never run here.
        GdxNativesLoader.disableNativesLoading = true;
        String base = BackendStub.start();
        BackendStub.pointAppAt(base);
        Application app = RuntimeEnvironment.getApplication();
        // Each name becomes a package URL on the stub. For example, "ocean" fetches the matching
        // .zip under livewallpaper/res/ and unpacks it into files/downloadedThemes before anything
        // scans that folder.
        for (String shortname : installedShortnames) {
            unzip(new URL(base + "livewallpaper/res/com.privolor.livewallpaper." + shortname + ".zip"),
                    new File(app.getFilesDir(), "downloadedThemes"));
        }
        // What the process start does (WaveApp ran before the files were there).
        InstalledWallpaperRepository.getInstance().refreshInstalled("process start");
        AppHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The startup ends on the main pager (second tab: Local). The user skips the subscribe
        // offer and backs out of the call-screen promo that it starts for a result.
        if (!waitUntil(() -> {
            // This body runs once per round. It clicks skip while the offer is shown, and answers
            // the call-screen promo with RESULT_CANCELED when the promo is the next activity
            // started for a result; any other started activity is left in the queue.
            View skip = activity.findViewById(R.id.subscription_offer_skip);
            if (skip != null && skip.isShown()) skip.performClick();
            Intent started = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            if (started != null && started.getComponent() != null
                    && CallAnimationPromoDialog.class.getName().equals(started.getComponent().getClassName())) {
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            }
            // The wait ends only when the Local fragment, found even when nested inside other
            // fragments, is resumed.
            return localFragment(activity) != null && localFragment(activity).isResumed();
        })) {
            // On timeout the whole fragment tree, with resumed states, is printed before failing.
            dumpFragments(activity.getSupportFragmentManager(), "");
            throw new AssertionError("main pager not shown");
        }
        // Draining every started activity empties the queue, so a test's own
        // getNextStartedActivity later sees only the activities it triggered.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the startup's own activities are done with
        }
        return activity;
    }

    private static void unzip(URL url, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
            // Each entry is written under dir at its stored path, with parent folders created
            // first. Files.copy reads only up to the end of the current entry, and throws if the
            // file already exists.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File out = new File(dir, e.getName());
                out.getParentFile().mkdirs();
                Files.copy(zip, out.toPath());
            }
        }
    }

    /**
     * The activity started for a result (the system's wallpaper picker) covers MainActivity, then
     * returns this result to it as it comes back to the front.
     */
    static void returnResult(Intent started, int resultCode) throws InterruptedException {
        // The order mirrors a device. MainActivity stops while the picker covers it, receives the
        // result, and only then restarts and resumes. The 300 ms that follow let work posted on
        // the return run.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, null);
        controller.restart().resume();
        waitUntil(() -> false, 300);
    }

    /** True once the download service has stopped itself (nothing left to download). */
    static boolean downloadServiceStopped() {
        // Returns false until the service has been started at least once, since there is no
        // controller before that.
        ServiceController<? extends Service> c = services.get(DownloadPackageService.class);
        return c != null && shadowOf(c.get()).isStoppedBySelf();
    }

    /** Another activity (a full-screen ad) comes in front of MainActivity and goes away again. */
    static void coverAndUncover() throws InterruptedException {
        // Pause and resume without stop. Looper time passes in between, so callbacks posted on
        // pause and on resume both run.
        controller.pause();
        waitUntil(() -> false, 100);
        controller.resume();
        waitUntil(() -> false, 200);
    }

    static FragmentLocal localFragment(MainActivity activity) {
        return find(activity.getSupportFragmentManager());
    }

    private static FragmentLocal find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof FragmentLocal) return (FragmentLocal) f;
            // Child managers are searched depth-first, but only for added fragments. The first
            // FragmentLocal in list order wins.
            FragmentLocal inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static void dumpFragments(FragmentManager fm, String in) {
        for (Fragment f : fm.getFragments()) {
            System.out.println("FRAG " + in + f + " resumed=" + f.isResumed());
            if (f.isAdded()) dumpFragments(f.getChildFragmentManager(), in + "  ");
        }
    }

    static void stop() {
        // Destroying every service and clearing the map means the next start builds fresh
        // instances. The stub is then stopped and the app's address cleared.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    /**
     * Idles the main looper and runs started services until the condition holds, for at most a
     * minute (a bound that a loaded machine does not reach).
     */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        return waitUntil(condition, 60000);
    }

    /** Idles the main looper and runs started services until the condition holds or time is up. */
    static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Unlike Shell.idleUntil, the bound is wall-clock time. The condition is checked before
        // the deadline, so at least one round always runs, and a condition that turns true in the
        // last round still counts. For example, waitUntil(() -> false, 300) runs rounds of at
        // least 50 ms until more than 300 ms have passed.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Services started during the previous round's looper work are delivered first, so
            // their progress posted back to the main thread can run in the same round.
            runStartedServices();
            // The main looper's clock moves on with the time waited, so frames and delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start intents for any other service are taken off the queue and never run.
            if (intent.getComponent() == null
                    || !DownloadPackageService.class.getName().equals(intent.getComponent().getClassName())) continue;
            ServiceController<? extends Service> c = services.get(DownloadPackageService.class);
            // A service that stopped itself is destroyed and rebuilt for the next intent, as the
            // system creates a fresh instance after a stop. A service still running simply
            // receives one more start command.
            if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildService(DownloadPackageService.class, intent).create();
                services.put(DownloadPackageService.class, c);
            }
            // Every command is sent with flags 0 and start id 1.
            c.withIntent(intent).startCommand(0, 1);
        }
    }
}
