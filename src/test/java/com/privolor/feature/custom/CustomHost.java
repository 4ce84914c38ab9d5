/*
 * Shared harness for the creator tests. start points the app at a new backend stub, builds
 * MainActivity, and waits until startup shows the main tabs or the subscription offer. open and
 * openFromHub post NavigationRequests on the bus and wait until the expected fragment is on top of
 * the content layer. The static controller ties start, answerPicker and stop together, so start
 * must run first and stop after every test. The remaining helpers write, find and read the files a
 * creator produces, and waitFor bounds every wait on the main looper.
 */
package com.privolor.feature.custom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.privolor.AppHost;
import com.privolor.backendstub.BackendStub;
import com.privolor.navigation.Screen;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.BusUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as RunApp does, opens creator screens through the bus, waits with bounds. */
final class CustomHost {
    /**
     * Controller of the activity from the latest start; null before start and after stop.
     */
    private static ActivityController<MainActivity> controller;

    private CustomHost() {
    }

    static MainActivity start() throws Exception {
        // A new stub for each start, pointed at before AppHost.start, so the app's first requests
        // already go to it.
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets the startup settle (config, billing) until it shows the main tabs or stops at the
        // subscription offer; the screens under test are opened over it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(ScreenLayer.MAIN.getContainerId()) != null
                || activity.getSupportFragmentManager().findFragmentByTag("SubscriptionOffer") != null);
        return activity;
    }

    /** A small PNG on disk, as a gallery image would be. */
    static File writeImage(File dir, String name, int color, int w, int h) throws Exception {
        // One solid color fills the whole image, so centerColor reads that color back from the
        // center even after scaling or JPEG compression.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Creates the folder if it is missing; the result is ignored because an existing folder
        // works just as well.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the picked pixels are exactly the given color.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Answers the picker the screen started last, as Android does: the activity stops while the
     * picker is up, then restarts, gets RESULT_OK with the data and resumes.
     */
    static Intent answerPicker(MainActivity activity, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the latest start-for-result from Robolectric's record; call this only after the
        // click that opens the picker.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // Pause and stop before the result, then restart and resume after it, so the screen gets
        // the callbacks in the same order as on a device rather than receiving a result while
        // resumed.
        controller.pause().stop();
        controller.restart();
        shadow.receiveResult(started, Activity.RESULT_OK, data);
        controller.resume();
        // Returned so that callers can check the picker's action, data or extras.
        return started;
    }

    static Intent answerPicker(MainActivity activity, Uri picked) {
        return answerPicker(activity, new Intent().setData(picked));
    }

    /** The theme folder under downloadedThemes/ whose name starts with prefix, or null. */
    static File themeDir(MainActivity activity, String prefix) {
        // listFiles returns null while the folder does not exist yet, which is the normal state
        // before a creator has saved anything; the first name that matches in listing order wins.
        File[] dirs = new File(activity.getFilesDir(), "downloadedThemes").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.getName().startsWith(prefix)) return dir;
            }
        }
        return null;
    }

    static String read(File file) throws Exception {
        // Trimmed so that a trailing newline in the file doesn't break exact string or JSON
        // comparisons.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
    }

    /** Color.RED, GREEN or BLUE: the strongest channel in the middle of a saved (JPEG) image. */
    static int centerColor(File image) {
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(image.getPath());
        // The center pixel sits away from the edges, which cropping or scaling may alter.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = android.graphics.Color.red(pixel), g = android.graphics.Color.green(pixel), b = android.graphics.Color.blue(pixel);
        // Ties fall through to the second comparison: equal red and green gives GREEN or BLUE
        // depending on g > b. Example: orange (255,100,0) gives RED, and its inverse (0,155,255)
        // gives BLUE.
        if (r > g && r > b) return android.graphics.Color.RED;
        return g > b ? android.graphics.Color.GREEN : android.graphics.Color.BLUE;
    }

    static void grantStorage(MainActivity activity) {
        // Grants both storage permissions, so the picker flows start without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void stop() {
        if (controller != null) {
            // Leaves the bus free for the next test's activity.
            controller.pause().stop().destroy();
            controller = null;
        }
        BackendStub.stop();
        // Clears the app's backend address as well as stopping the stub.
        BackendStub.pointAppAt(null);
    }

    /** The screen as the app opens it: a NavigationRequest posted on the bus. */
    static <T extends Fragment> T open(MainActivity activity, Screen screen, Class<T> type) {
        BusUtils.getBus().post(new NavigationRequest(screen));
        return waitForScreen(activity, type);
    }

    /** The creator hub (Screen.CustomMain), then its button for one creator. */
    static <T extends Fragment> T openFromHub(MainActivity activity, int buttonId, Class<T> type) {
        FragmentCustomMainScreen hub = open(activity, Screen.CustomMain, FragmentCustomMainScreen.class);
        // Clicks the creator's button in the hub's view, then waits for the creator's fragment to
        // take the top of the content layer.
        hub.requireView().findViewById(buttonId).performClick();
        return waitForScreen(activity, type);
    }

    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(top(activity)));
        // Casts only after the wait; if the wait timed out with another fragment on top, the cast
        // throws ClassCastException, and if none is there it returns null.
        return type.cast(top(activity));
    }

    static Fragment top(MainActivity activity) {
        // Only the CONTENT layer's container is read, which is where opened screens are placed.
        return activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
    }

    /**
     * Idles the main looper until the condition holds, at most a minute (a bound that a loaded
     * machine does not reach).
     */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 60000);
    }

    /** Idles the main looper until the condition holds, at most timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time. Each pass idles the main looper, tests the
        // condition, then sleeps 50 ms so that work on other threads can post back. With timeoutMs
        // 0 the method makes one idle pass and one check, which is how the drag steps use it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns false, so the caller's assertion fails
                // instead of the wait going on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
