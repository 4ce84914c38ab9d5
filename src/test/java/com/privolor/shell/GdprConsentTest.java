/*
 * Tests the consent step at startup and the My data screen under Robolectric, with the SIM country
 * set to "de" so the app sees a GDPR country. setUp starts the backend, points the app at it and
 * starts AppHost before each test; tearDown finishes the shell and detaches the backend. The first
 * test holds startup at the consent dialog and continues it with agree; the second opens My data
 * from the drawer and confirms stopping tracking.
 */
package com.privolor.shell;

import com.privolor.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.backendstub.BackendStub;
import com.privolor.feature.my_data.MyDataFragment;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The consent dialog at startup (a GDPR country) and the My data screen. */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
    }

    @After
    public void tearDown() {
        Shell.finish();
        BackendStub.stop();
        // Resetting the address to null keeps later tests from reaching a stopped server.
        BackendStub.pointAppAt(null);
    }

    @Test
    public void startupWaitsForTheConsentAnswerAndAgreeContinues() throws Exception {
        MainActivity activity = Shell.launch(null);
        assertTrue(Shell.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing after the consent step runs while the question is open.
        Shell.idleUntil(() -> false, 2000);
        // While the dialog is open, the loading bar stays at 5 and the subscription offer view is
        // not in the layout.
        assertEquals(5, ((ProgressBar) activity.findViewById(R.id.loading_progress)).getProgress());
        assertNull(activity.findViewById(R.id.subscription_offer_skip));
        assertFalse(GDPRHelper.hasConsent(app));

        // Agreeing both records consent and lets startup move on to the subscription offer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Shell.idleUntil(() -> activity.findViewById(R.id.subscription_offer_skip) != null));
        assertFalse(dialog.isShowing());
        assertTrue(GDPRHelper.hasConsent(app));
    }

    @Test
    public void myDataFromTheDrawerTurnsTrackingOff() throws Exception {
        // Consent is recorded first, so this test starts past the consent question.
        GDPRHelper.setConsentAccepted(app, true);
        // Personalized ads were turned off in an earlier visit.
        GDPRHelper.optOutPersonalizedAds(app);
        MainActivity activity = Shell.launchToMainTabs();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Another never-true wait, letting the drawer finish opening before its list is read.
        Shell.idleUntil(() -> false, 500);
        RecyclerView list = activity.findViewById(R.id.drawerList);
        // The drawer rows are tall: My data, the last one, is below the fold.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Shell.idleUntil(() -> false, 300);
        NavigationShellTest.tap(list, NavigationShellTest.row(list, activity.getString(R.string.my_data)));
        assertTrue(Shell.idleUntil(() -> NavigationShellTest.onLayer(activity, ScreenLayer.CONTENT) instanceof MyDataFragment));

        Switch stopTracking = activity.findViewById(R.id.stop_tracking_switch);
        assertFalse(stopTracking.isChecked());
        // The earlier opt-out shows as the checked personalized-ads switch, while stop tracking
        // starts unchecked.
        assertTrue(((Switch) activity.findViewById(R.id.disable_personalized_ads_switch)).isChecked());
        stopTracking.performClick();
        // Tapping the switch only opens a confirmation; tracking stays enabled until its positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(GDPRHelper.isDataTrackingEnabled(app));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shell.idleUntil(() -> !GDPRHelper.isDataTrackingEnabled(app));
        assertFalse(GDPRHelper.isDataTrackingEnabled(app));

        // Back pops My data, which leaves the content layer empty.
        activity.onBackPressed();
        assertTrue(Shell.idleUntil(() -> NavigationShellTest.onLayer(activity, ScreenLayer.CONTENT) == null));
    }
}
