/*
 * Checks and requests what the caller screen relies on: the phone-state and contacts runtime
 * permissions, storage access and the draw-over-other-apps overlay. The check methods are plain
 * queries that can be combined, as isFullyGranted does. The request methods only open the system
 * dialog, so the outcome comes later, for example by polling a check through the observable that
 * applyRequestTimeout wraps.
 */
package com.privolor.caller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class CallerPermissions {

    /**
     * Holds the same two permissions that hasCallerPermissions checks, so the two lists must
     * change together or a granted request could still fail the check.
     */
    private static final String[] CALLER_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    public static boolean hasPermission(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 overlay drawing needs no runtime grant, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // brief delay before querying the overlay permission
            try {
                // Blocks the calling thread for 30 ms; an interrupt only cuts the pause short, and
                // the check still runs.
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void showDrawOverAppsHint(Context context) {
        Intent i = new Intent(context, DrawOverAppsHintDialog.class);
        context.startActivity(i);
    }

    public static boolean hasCallerPermissions(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                && hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * The caller screen needs both its runtime permissions and the overlay permission.
     */
    public static boolean isFullyGranted(Context context) {
        // Short-circuits, so the overlay check and its pause run only once both runtime
        // permissions are granted.
        return hasCallerPermissions(context) && canDrawOverlays(context);
    }

    public static void requestCallerPermissions(Activity context, int requestCode) {
        // The result arrives through the activity's onRequestPermissionsResult with this request
        // code.
        androidx.core.app.ActivityCompat.requestPermissions(context, CALLER_PERMISSIONS, requestCode);
    }

    public static void requestCallerPermissions(Fragment context, int requestCode) {
        context.requestPermissions(CALLER_PERMISSIONS, requestCode);
    }
    /**
     * Wraps an {@link Observable} emitting a boolean which indicates the permission
     * result.
     *
     * @return the wrapped observable
     */
    public static Observable<Boolean> applyRequestTimeout(Observable<Boolean> observable) {
        // Subscribes to the source on the computation scheduler, waits 1 s after each item and
        // resubscribes each time it completes, so it works as a poll. False items are dropped and
        // the first true ends the stream; if no true arrives within 60 s it fails with a
        // TimeoutException. Example: a source that yields false, false, then true emits true about
        // three seconds after subscription.
        return observable.subscribeOn(Schedulers.computation())
                .delay(1, TimeUnit.SECONDS)
                .repeat()
                .filter((Predicate<Boolean>) item -> item)
                .take(1L)
                .timeout(60, TimeUnit.SECONDS);
    }
}
