/*
 * Runs a foreground service that registers a PhoneStateListener and turns call-state changes into
 * two effects. A ringing number is saved through CallerSettings. When a call that rang or went
 * off-hook returns to idle and the after-call preference is on, CallEndDialog opens. The static
 * helpers start, stop or restart the service from any Context; onCreate sets up the notification
 * and the listener, onDestroy removes the listener, and the inCall flag carries state between
 * callbacks on the same instance.
 */
package com.privolor.caller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privolor.helper.MultiprocessPreferences;
import com.privolor.logging.CrashReporter;

/**
 * Foreground service that listens to the phone state while the call screen or the after-call
 * screen is on. It remembers the number of an incoming call and, when a call ends and the
 * after-call screen is enabled, opens CallEndDialog.
 */
public class PhoneCallService extends Service {

    /**
     * The same id names the channel made in onCreate and the notification built there; on Android
     * O and later a notification must name an existing channel.
     */
    private static final String CHANNEL_ID = "caller_service";
    private static final int NOTIFICATION_ID = 4711;

    private TelephonyManager telephonyManager;
    /**
     * Set by ringing or off-hook and cleared on idle, so the idle state that registration reports
     * at once, with no call behind it, opens no dialog.
     */
    private boolean inCall;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            onCallState(state, phoneNumber);
        }
    };

    public static void startPhoneListener(Context context) {
        // The exception is logged and swallowed, so callers carry on and the service simply isn't
        // running.
        try {
            ContextCompat.startForegroundService(context, new Intent(context, PhoneCallService.class));
        } catch (RuntimeException e) {
            // not allowed to start a service from the background
            CrashReporter.logException(e);
        }
    }

    public static void disablePhoneListener(Context context) {
        context.stopService(new Intent(context, PhoneCallService.class));
    }

    /** Starts the listener again, e.g. once the phone permissions were granted. */
    public static void restartPhoneListener(Context context) {
        // Stopping first makes the next start run onCreate again, which is where listen is
        // retried; starting a service that is already running would only reach onStartCommand.
        disablePhoneListener(context);
        startPhoneListener(context);
    }

    /**
     * Runs the listener while the call screen (ring animation) is enabled and stops it otherwise,
     * unless the after-call screen still needs it.
     */
    public static void toggleRingAnimation(Context context) {
        // With the call screen off but the after-call screen on, neither branch runs and the
        // service keeps whatever state it has.
        if (CallerSettings.isCallerEnabled(context)) {
            restartPhoneListener(context);
        } else if (!isAfterCallDialogEnabled(context)) {
            disablePhoneListener(context);
        }
    }

    static boolean isAfterCallDialogEnabled(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("key_pref_show_after_call_dialog", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
        }
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app; the minimum priority keeps the notification unobtrusive.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted yet; restartPhoneListener runs once it is
            CrashReporter.logException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (telephonyManager != null) {
            // LISTEN_NONE unregisters the listener so no call state reaches a destroyed service.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onCallState(int state, String phoneNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                // The number can arrive null or empty, in which case the number saved earlier is
                // kept.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    CallerSettings.saveLastIncomingNumber(this, phoneNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Example: ringing then idle (a missed or rejected call) sets inCall and then
                // opens the dialog, while idle followed by idle does not.
                if (inCall && isAfterCallDialogEnabled(this)) {
                    Intent intent = new Intent(this, CallEndDialog.class);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK,
                    // since there is no calling task to join.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                inCall = false;
                break;
        }
    }
}
