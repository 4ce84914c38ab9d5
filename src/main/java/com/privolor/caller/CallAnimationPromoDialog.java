/*
 * Promotional screen that plays a preview video and lets the user turn on animated caller themes.
 * Tapping activate walks a permission chain: on Android 6+ without overlay permission it opens the
 * overlay settings screen and starts an Rx watcher; otherwise it requests runtime caller
 * permissions, or activates at once if they are already held. Activation is reached from three
 * places (the direct tap, the overlay settings result and the runtime permission result), and each
 * ends in activateCallerAnimations, which saves the caller settings and finishes. Closing or
 * pressing back instead runs startCallServiceIfNeeded. Each step logs an analytics event tagged
 * with the launch location.
 */
package com.privolor.caller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.EventsConstants;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;

public class CallAnimationPromoDialog extends FragmentActivity {
    /**
     * Holds the overlay-permission watcher; it is replaced by each watchOverlayPermission call and
     * disposed in onDestroy so no emission is delivered after the activity is gone.
     */
    private io.reactivex.disposables.Disposable permissionSubscription;

    /**
     * Final step of every activation path: enables the caller, selects the
     * coloredlinesanimatedcaller theme and turns on the after-call dialog, then closes this
     * screen. The settings are written before finish, so they are stored even though the activity
     * ends right after.
     */
    private void activateCallerAnimations() {
        logEvent2("Caller_Animations_Dialog","caller_activated");
        CallerSettings.setCallerEnabled(getApplicationContext(), true);
        CallerSettings.saveSelectedCallerTheme(getApplicationContext(), "coloredlinesanimatedcaller");
        CallerSettings.saveShowAfterCallDialog(getApplicationContext(), true);
        onActivationComplete();
        finish();
    }

    private void watchOverlayPermission() {
        disposePermissionWatcher();     // clear existing subscription if any
        // defer runs the canDrawOverlays check when the chain is subscribed rather than when it is
        // built, so each subscription reads the current permission state. Results are delivered on
        // the main thread because the consumer starts an activity and may request permissions.
        permissionSubscription = CallerPermissions.applyRequestTimeout(Observable.defer(() -> Observable
                .just(CallerPermissions.canDrawOverlays(CallAnimationPromoDialog.this)
                )))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createPermissionConsumer(), createErrorConsumer(), () -> logDebug("permissionWatcher - complete"));
    }

    /**
     * Does nothing when there is no watcher or it is already disposed, so both
     * watchOverlayPermission and onDestroy can call it at any time.
     */
    private void disposePermissionWatcher() {
        if (permissionSubscription != null && !permissionSubscription.isDisposed()) {
            permissionSubscription.dispose();
        }
    }

    /**
     * The emitted flag is only logged: any emission brings this activity back to the front, and if
     * runtime caller permissions are still missing it requests them, which continues the chain in
     * onRequestPermissionsResult.
     */
    private Consumer<Boolean> createPermissionConsumer() {
        return TargetApi23GrantedPermission -> {
            logDebug("permissionWatcher - Granted draw over apps " + TargetApi23GrantedPermission);
            // Re-launch host activity so that it is resumed
            relaunchActivity();
            if (!CallerPermissions.hasCallerPermissions(CallAnimationPromoDialog.this)) {
                requestRuntimePermissions();
            }
        };
    }

    /**
     * Watcher errors are swallowed, so a failed check just ends the watch with no visible effect.
     */
    private Consumer<Throwable> createErrorConsumer() {
        return throwable -> {
            // Ignore error
        };
    }

    private AppEventsLogger analyticsLogger;

    private void onActivationComplete() {
    }

    /**
     * Reads the extra_source extra set by the launcher of this screen. A missing extra and one of
     * another type both map to NONE, so callers never receive null.
     */
    private EventsConstants.OpenLocation getOpenLocation() {
        Intent intent = getIntent();

        Serializable s = intent.getSerializableExtra("extra_source");

        if (s == null) {
            return EventsConstants.OpenLocation.NONE;
        }
        if (!(s instanceof EventsConstants.OpenLocation)) {
            return EventsConstants.OpenLocation.NONE;
        }
        return (EventsConstants.OpenLocation) s;
    }

    private void requestRuntimePermissions() {
        // This class's onRequestPermissionsResult does not check the 1337 code, so every
        // permission result is handled the same way.
        CallerPermissions.requestCallerPermissions(CallAnimationPromoDialog.this, 1337);
    }

    private void logDebug(String message) {
    }

    private void relaunchActivity() {
        // CLEAR_TOP together with SINGLE_TOP reuses the existing instance when it is on top of the
        // task, delivering the intent to onNewIntent instead of stacking a second copy of this
        // dialog.
        Intent intent = new Intent(this, CallAnimationPromoDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Priority order: missing overlay permission on Android 6+ comes first, then missing runtime
     * permissions, and only when both are held does it activate directly. Below Android 6 the
     * overlay check is skipped because that permission is granted at install time there.
     */
    private final View.OnClickListener activateClickListener = v -> {
        logEvent2("Caller_Animations_Dialog", "activation_dialog_click_ok");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(CallAnimationPromoDialog.this)) {
            // The watcher starts before the settings screen opens, giving a second route back
            // besides onActivityResult with code 9797. The hint is posted 700 ms after the
            // settings launch is issued.
            watchOverlayPermission();
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + CallAnimationPromoDialog.this.getPackageName())); startActivityForResult(intent, 9797);
            // Show hint in case user doesn't know
            v.postDelayed(() -> CallerPermissions.showDrawOverAppsHint(CallAnimationPromoDialog.this), 700);
        } else {
            if (!CallerPermissions.hasCallerPermissions(CallAnimationPromoDialog.this)) {
                requestRuntimePermissions();
            } else {
                activateCallerAnimations();
                return;
            }
        }
    };

    /**
     * Close logs its action, lets startCallServiceIfNeeded adjust the phone listener, then
     * finishes without changing any caller setting.
     */
    private void setupButtons() {
        findViewById(R.id.dialog_caller_promo_close).setOnClickListener(v -> {
            logEvent2("Caller_Animations_Dialog", "activation_dialog_click_close");
            startCallServiceIfNeeded();
            finish();
        });
        findViewById(R.id.dialog_caller_promo_activate_animations).setOnClickListener(activateClickListener);
    }

    /**
     * Acts only while the caller feature is off. It then disables the phone listener unless the
     * device is marked unsupported, in which case nothing is done. With the caller enabled, the
     * listener is left as it is.
     */
    private void startCallServiceIfNeeded() {
        if (!CallerSettings.isCallerEnabled(this)) {
            // Disable listener if caller setting is not enabled
            if (CallerSettings.isUnsupported(this)) {
                return;
            }
            PhoneCallService.disablePhoneListener(this);
        }
    }

    /**
     * Only the overlay settings request (9797) is handled, and only when the permission is now
     * actually granted; coming back from settings without granting leaves the dialog open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (9797 == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            activateCallerAnimations();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated like the close button, so both exits log the same action and run the
        // same listener check.
        logEvent2("Caller_Animations_Dialog", "activation_dialog_click_close");
        startCallServiceIfNeeded();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_time_call_animation_promo_dialog);
        // Stops a tap outside the dialog-styled window from dismissing it, so the user has to pick
        // close, back or activate.
        setFinishOnTouchOutside(false);

        // On recreation the fragment manager restores the existing player fragment, so the replace
        // transaction runs only on first creation and playback is not restarted.
        if (savedInstanceState == null) {
            // The path is appended directly to the base URL, so the base has to end with a
            // separator for the URL to be valid.
            String videoURL = ServerUrls.getBaseUrl(this) + "videos/callerthemespromo.mp4";
            ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(videoURL,
                    "phone_movie_preview", 0.4861111f);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.dialog_caller_promo_video_preview, exoPlayerFragment, "ExoPlayerFragment");
            ft.commit();
        }
        // Must come after setContentView, because setupButtons looks its views up with
        // findViewById.
        setupButtons();
        logEvent2("Caller_Animations_Dialog", "activation_dialog_show");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the overlay watcher so it cannot relaunch or request permissions for a destroyed
        // activity.
        disposePermissionWatcher();
    }

    /**
     * Any request code is handled the same way. Each permission result is only logged; the
     * decision rests on the overlay check. On Android 6+ it activates only when overlays are
     * allowed, while below 6 allAccepted stays true and it activates. For example, results
     * [GRANTED, DENIED] log one accepted and one denied event, then activate if overlay drawing is
     * allowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allAccepted = true;
        // Log permission status
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            boolean accepted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            logEventWithPermission("Caller_Animations_Dialog", (accepted ? "permission_accepted" : "permission_denied"), permission);
        }
        // Check again for permission in Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allAccepted = Settings.canDrawOverlays(CallAnimationPromoDialog.this);
        }
        if (allAccepted) {
            // Activate again if needed
            activateCallerAnimations();
        }
    }

    /**
     * Logs the event with its action and, when the launch extra named a location, that location
     * too. Logging failures are reported to CrashReporter rather than thrown, so analytics does
     * not interrupt the dialog flow.
     */
    private void logEvent2(String event, String action) {
        try {
            Bundle extraParams = new Bundle();
            extraParams.putString("action", action);

            if (getOpenLocation().hasValue()) {
                extraParams.putString("location", getOpenLocation().getValue());
            }
            getEventsLogger(this).logEvent(event, extraParams);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Same as logEvent2 but also records the permission name; it is called once for each entry of
     * a permission result.
     */
    private void logEventWithPermission(String event, String action, String permission) {
        try {
            Bundle extraParams = new Bundle();
            extraParams.putString("action", action);
            extraParams.putString("permission", permission);
            if (getOpenLocation().hasValue()) {
                extraParams.putString("location", getOpenLocation().getValue());
            }
            getEventsLogger(this).logEvent(event, extraParams);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Creates the logger on first use and reuses it for the rest of the activity's lifetime.
     */
    private AppEventsLogger getEventsLogger(Context context) {
        if (analyticsLogger == null) {
            analyticsLogger = AppEventsLogger.newLogger(context);
        }
        return analyticsLogger;
    }
}
