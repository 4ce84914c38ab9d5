/*
 * Tests the after-call screen from start to end. MoneyApp launches the app with the call screen
 * accepted, and the test finds the PhoneCallService start request among the started services and
 * builds that service. It then drives the TelephonyManager shadow through ringing, off-hook and
 * idle, and checks the CallEndDialog that the service opens. The same intent then builds a second
 * screen after the contacts permission is denied; unlocking and granting what it asks for brings
 * back the caller's lines, the stats and the reward flag.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.privolor.AppHost;
import com.privolor.caller.CallEndDialog;
import com.privolor.caller.CallerSettings;
import com.privolor.caller.PhoneCallService;
import com.privolor.livewallpaperpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * With the call screen activated in the startup offer, the phone listener runs; an
 * incoming call that rings, is answered and ends opens the after-call screen with the caller's
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterCallScreenTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend, and tearDown stops it.
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void endedCallOpensTheAfterCallScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.start();
        MoneyApp.launch(null, true);
        // The launch must have turned the caller feature on, otherwise no phone service would be
        // started.
        assertTrue(CallerSettings.isCallerEnabled(app));
        // Started services come from a queue; the loop skips every intent that is not for
        // PhoneCallService, and ends with null if none is left.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && (started.getComponent() == null || !PhoneCallService.class.getName().equals(started.getComponent().getClassName()))) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, which is where the
        // service starts listening for call state changes.
        PhoneCallService service = Robolectric.buildService(PhoneCallService.class, started).create().startCommand(0, 1).get();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The order matters: it rings with the number, is answered, then ends; only the ringing
        // state carries the caller's number.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // The service starts the screen asynchronously, so the test waits until an activity start
        // is queued.
        MoneyApp.waitFor(() -> shadowOf(service).peekNextStartedActivity() != null);

        Intent afterCall = shadowOf(service).getNextStartedActivity();
        assertNotNull(afterCall);
        assertEquals(CallEndDialog.class.getName(), afterCall.getComponent().getClassName());
        // The screen is built from the exact intent the service sent, so it receives the number
        // the service put there.
        Activity screen = Robolectric.buildActivity(CallEndDialog.class, afterCall).setup().get();
        // idle runs the work that setup queued on the main looper before the views are checked.
        MoneyApp.idle();
        assertFalse(screen.isFinishing());
        TextView caller = screen.findViewById(R.id.caller_id);
        assertEquals("5551234", caller.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_call_end_call_stats).getVisibility());

        // With the contacts permission taken back, the next call's screen is locked: the caller's
        // lines go with the rest of its data.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // A second screen from the same intent shows the locked state.
        Activity locked = Robolectric.buildActivity(CallEndDialog.class, afterCall).setup().get();
        MoneyApp.idle();
        // isShown is false when the view or any of its parents is not visible.
        assertFalse(locked.findViewById(R.id.caller_id).isShown());

        // The user taps unlock and allows what the system asks for: the caller's lines, the call
        // stats and their reward come with it.
        locked.findViewById(R.id.dialog_call_end_locked_btn_unlock).performClick();
        // Robolectric shows no system permission dialog, so the test reads the last request and
        // answers it itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(locked).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Every requested permission is answered as granted, in the order the request lists them.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        locked.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        MoneyApp.idle();
        assertFalse(locked.isFinishing());
        assertEquals("5551234", ((TextView) locked.findViewById(R.id.caller_id)).getText().toString());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.dialog_call_end_call_stats).getVisibility());
        // The reward flag is stored, so the unlock is remembered outside this screen.
        assertTrue(CallerSettings.isRewardedCallStatsUnlocked(app));
    }
}
