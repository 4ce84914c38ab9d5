/*
 * Checks MainActivity's launch path from the loading screen to the main pager against a local
 * backend stub. It covers which offer appears, when the onboarding activity runs, what is stored
 * when the backend cannot be reached, and what a launch-intent extra skips. setUp starts the stub
 * and points the app at it before AppHost starts. tearDown finishes the activity before stopping
 * the stub and clearing the app's address. All waiting goes through Shell's looper-idling helpers.
 */
package com.privolor.shell;

import com.privolor.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.privolor.backendstub.BackendStub;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.feature.subscription.SubscriptionOfferFragment;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launch pipeline behind the loading screen, up to the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartupPipelineTest {

    @Before
    public void setUp() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        AppHost.start();
    }

    @After
    public void tearDown() {
        // The activity is finished first, so it leaves the shared event bus before the stub goes
        // away. Pointing the app at null then clears the address for the next test.
        Shell.finish();
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    @Test
    public void firstLaunchShowsOneOfferThenTheMainTabs() throws Exception {
        MainActivity activity = Shell.launch(null);
        assertTrue(Shell.idleUntil(() -> activity.findViewById(R.id.subscription_offer_skip) != null));
        // The startup waits on the offer, over the loading screen, and adds it once.
        Shell.idleUntil(() -> false, 1000);
        long offers = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SubscriptionOfferFragment).count();
        assertEquals(1, offers);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreen).getVisibility());
        // wconf.php's answer decided, once, whether subscriptions are offered (the stand-in: no).
        assertTrue(SubscriptionPrefs.hasAllowSubscriptionSet(activity));
        // The stub's answer leaves subscriptions off, and the choice is recorded as made.
        assertFalse(SubscriptionPrefs.isAllowSubscription(activity));

        Shell.skipOffers(activity);
        assertTrue(Shell.idleUntil(() -> Shell.mainTabsShown(activity)));
        // Once skipped, the fragment tagged SubscriptionOffer is gone. The MAIN layer's container
        // then holds MainPageFragment with two tabs, whose texts are the _new string and then the
        // local string, in that order.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionOffer"));
        Fragment main = activity.getSupportFragmentManager().findFragmentById(ScreenLayer.MAIN.getContainerId());
        assertTrue(main instanceof MainPageFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string._new), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.local), tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar).getVisibility());
    }

    @Test
    public void pendingOnboardingSkipsTheOfferAndRunsBeforeTheMainTabs() throws Exception {
        // Marking onboarding as incomplete before launch makes the startup run the onboarding
        // activity in place of the subscription offer.
        AppPreferences.setOnboardingComplete(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = Shell.launch(null);
        // The caller promo still comes first and has to be closed before the onboarding activity
        // shows up as started for a result.
        Shell.closeCallerOffer(activity);
        assertNull(activity.findViewById(R.id.subscription_offer_skip));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Shell.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult onboarding = shadow.getNextStartedActivityForResult();
        assertEquals(Main.class.getName(), onboarding.intent.getComponent().getClassName());
        // The main tabs stay hidden while the onboarding result is outstanding.
        assertFalse(Shell.mainTabsShown(activity));

        // RESULT_OK with no data ends onboarding. The activity then shows the main tabs and stores
        // onboarding as complete.
        shadow.receiveResult(onboarding.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(Shell.idleUntil(() -> Shell.mainTabsShown(activity)));
        assertTrue(AppPreferences.isOnboardingComplete(activity));
    }

    @Test
    public void unreachableBackendFallsBackToTheBuiltInConfig() throws Exception {
        // Stopping the stub after setUp leaves the app pointed at an address where nothing
        // answers.
        BackendStub.stop();
        MainActivity activity = Shell.launch(null);
        // wconf.php refuses: the built-in config's CDN is stored and the subscription choice made.
        assertTrue(Shell.idleUntil(() -> "https://cdn.example/".equals(MultiprocessPreferences.getString(activity, "pref_key_cdn"))));
        // Even without a backend answer, the subscription choice is made and stored as off.
        assertTrue(SubscriptionPrefs.hasAllowSubscriptionSet(activity));
        assertFalse(SubscriptionPrefs.isAllowSubscription(activity));
    }

    @Test
    public void skipStartupAdExtraSkipsTheSubscriptionOffer() throws Exception {
        // The extra_skip_startup_ad flag on the launch intent leaves out the subscription offer.
        // The caller promo is still started and must be closed before the tabs appear.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_skip_startup_ad", true);
        MainActivity activity = Shell.launch(intent);
        Shell.closeCallerOffer(activity);
        assertTrue(Shell.idleUntil(() -> Shell.mainTabsShown(activity)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SubscriptionOffer"));
    }
}
