/*
 * Drives MainActivity under Robolectric into the call-screen gallery, opened with the
 * go_to_caller_themes extra, against a backend that MoneyApp starts before and stops after each
 * test. Each test waits until the content layer's top fragment is the gallery, then covers one
 * path: choosing, downloading and applying a theme; switching the call screen on through the
 * overlay-permission round trip and off again; and restoring the saved after-call switch. The top
 * and themes helpers read the fragment and its list from the content layer, and leaveAndReturn
 * simulates leaving the app.
 */
package com.privolor.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.AppHost;
import com.privolor.app.ThemeFolderManager;
import com.privolor.caller.CallerSettings;
import com.privolor.caller.CallerThemeDetail;
import com.privolor.caller.CallerThemesGallery;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowSettings;

/**
 * The call-screen gallery lists the caller themes of getcallerthemes.php; the user picks
 * one, downloads it (callerthemes/NAME.zip, unpacked into the app's files) and applies it, which
 * turns the call screen on with that theme.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerThemesTest {

    @Before
    public void setUp() throws Exception {
        MoneyApp.startBackend();
    }

    @After
    public void tearDown() {
        MoneyApp.stopBackend();
    }

    @Test
    public void pickDownloadAndApplyACallerTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.start();
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class).putExtra("go_to_caller_themes", true));
        // Drawing over other apps is allowed from the start here, unlike the second test, which
        // covers granting it later.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(MoneyApp.waitFor(() -> top(activity) instanceof CallerThemesGallery && themes(activity).getAdapter().getItemCount() == 3));
        RecyclerView list = themes(activity);
        // Measuring and laying out the list with fixed bounds binds its items;
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, and
        // 4000 pixels leaves room for all three.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Position 2 is the third theme, the one later checked as bubblescaller.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.caller_themes_item_card).performClick();

        assertTrue(MoneyApp.waitFor(() -> top(activity) instanceof CallerThemeDetail && top(activity).getView() != null));
        TextView button = top(activity).getView().findViewById(R.id.detail_download);
        assertEquals(activity.getString(R.string.download), button.getText().toString());
        button.performClick();
        MoneyApp.idle();
        // Robolectric records started services instead of running them; each call pops the next
        // one, so the loop skips the others until the download for bubblescaller and ends with
        // null when none is left.
        Intent download = shadowOf(app).getNextStartedService();
        while (download != null && !"bubblescaller".equals(download.getStringExtra("package_name"))) {
            download = shadowOf(app).getNextStartedService();
        }
        assertNotNull(download);
        // Creating and starting the recorded service by hand runs the download and unpacking, with
        // flags 0 and start id 1.
        Robolectric.buildService(DownloadPackageService.class, download).create().startCommand(0, 1);
        // Both must hold: the theme folder exists and the same button now reads apply instead of
        // download.
        assertTrue(MoneyApp.waitFor(() -> ThemeFolderManager.hasCallerTheme(app, "bubblescaller")
                && activity.getString(R.string.apply).contentEquals(button.getText())));

        button.performClick();
        // The wait's result is ignored; the assertion after it is what reports a failure.
        MoneyApp.waitFor(() -> "bubblescaller".equals(CallerSettings.getSelectedCallerTheme(app)));
        assertEquals("bubblescaller", CallerSettings.getSelectedCallerTheme(app));
        assertTrue(CallerSettings.isCallerEnabled(app));
    }

    @Test
    public void switchingTheCallerOffStaysOffAfterAnEarlierOverlayGrant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.start();
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class).putExtra("go_to_caller_themes", true));
        // Without the overlay permission, tapping the enable row starts the permission request
        // rather than switching the caller on.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(MoneyApp.waitFor(() -> top(activity) instanceof CallerThemesGallery && top(activity).getView() != null));
        View screen = top(activity).getView();

        // The row asks for the overlay permission; the user allows it in settings and comes back.
        screen.findViewById(R.id.caller_themes_enable_parent).performClick();
        MoneyApp.idle();
        ShadowSettings.setCanDrawOverlays(true);
        // Coming back from settings with the permission granted is what leaves the caller enabled.
        leaveAndReturn(activity);
        assertTrue(CallerSettings.isCallerEnabled(app));

        // Later the user switches the caller off, leaves the app and returns.
        screen.findViewById(R.id.switchEnableCallScreen).performClick();
        assertFalse(CallerSettings.isCallerEnabled(app));
        leaveAndReturn(activity);
        assertFalse(CallerSettings.isCallerEnabled(app));
    }

    @Test
    public void afterCallSwitchShowsTheSavedChoiceWhenTheScreenOpensAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.start();
        // The user turned the after-call screen on in an earlier visit.
        CallerSettings.saveShowAfterCallDialog(app, true);
        MainActivity activity = MoneyApp.launch(new Intent(app, MainActivity.class).putExtra("go_to_caller_themes", true));
        assertTrue(MoneyApp.waitFor(() -> top(activity) instanceof CallerThemesGallery && top(activity).getView() != null));
        assertTrue(((SwitchCompat) top(activity).getView().findViewById(R.id.caller_themes_after_call_switch)).isChecked());
    }

    /** The app goes to the background and comes back: the activity pauses and resumes. */
    private static void leaveAndReturn(MainActivity activity) throws InterruptedException {
        // Calls the activity's internal pause and resume steps directly, so its fragments see
        // onPause and onResume without the activity being recreated; MoneyApp.idle then lets work
        // posted during resume run.
        reflector(ActivityReflector.class, activity).performPause();
        reflector(ActivityReflector.class, activity).performResume(false, "resume");
        MoneyApp.idle();
    }

    private static Fragment top(MainActivity activity) {
        // The fragment in the content layer's container, or null when nothing is shown there.
        return activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
    }

    private static RecyclerView themes(MainActivity activity) {
        // Callers first check that top is the gallery with a view, since this dereferences both.
        return top(activity).getView().findViewById(R.id.caller_themes_list);
    }
}
