/*
 * Places a HomeFragment in MainActivity's content frame and checks its buttons. The icon must
 * load, and the call-screen and apply-keyboard buttons must open their screens. Apply-keyboard
 * first shows a preview with a store link while the keyboard app is missing. Once the app is
 * installed in the shadow package manager, the same button launches it instead. Fragments are
 * found among the activity's added fragments by type, waiting until one appears.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.privolor.caller.CallerThemesGallery;
import com.privolor.feature.home.HomeApplyFragment;
import com.privolor.feature.home.HomeFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.KeyboardPreviewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6 (home screen) and 31 (keyboard app promotion / launch). Home is a main-pager tab
 * (NavigationTab.HOME) that this commit's tabs never include, so it is put into MainActivity's
 * content layer as the pager would hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity main;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Done before startMain, so the activity starts with it already in place.
        Host.newProcessNotificationClient();
        main = Host.startMain();
        home = new HomeFragment();
        // commitNow adds the fragment at once, so its view exists when the tests read it.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home).commitNow();
        // The condition never holds, so this waits its whole limit of 1 for the fragment's startup
        // work.
        Host.waitFor(() -> false, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Waits until a fragment of the type has been added, then returns it; the result is null if
     * none appears before the wait gives up.
     */
    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        Host.waitFor(() -> find(type) != null);
        return find(type);
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments still added to the activity are returned, so a fragment on its way
            // out is not picked.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    @Test
    public void homeShowsTheConfigIconAndOpensItsScreens() throws Exception {
        ImageView icon = home.getView().findViewById(R.id.home_icon);
        // The icon has no drawable until the config loads, so the wait is on the drawable.
        assertTrue("icon of the paired theme (getconfig.php)", Host.waitFor(() -> icon.getDrawable() != null));

        home.getView().findViewById(R.id.home_callscreen_btn).performClick();
        assertNotNull("call screen gallery", shown(CallerThemesGallery.class));
        // Back removes the gallery, so the home view's next button can be used.
        main.onBackPressed();

        home.getView().findViewById(R.id.home_apply_kb_btn).performClick();
        assertNotNull("apply keyboard screen", shown(HomeApplyFragment.class));
    }

    @Test
    public void applyKeyboardSendsToTheStoreThenLaunchesTheInstalledKeyboard() throws Exception {
        home.getView().findViewById(R.id.home_apply_kb_btn).performClick();
        HomeApplyFragment apply = shown(HomeApplyFragment.class);

        apply.getView().findViewById(R.id.fragment_apply_download).performClick();
        // The preview dialog is a child of the apply fragment, so it is looked up in that
        // fragment's child manager.
        Host.waitFor(() -> apply.getChildFragmentManager().findFragmentByTag("KeyboardPreviewDialog") != null);
        KeyboardPreviewDialogFragment preview = (KeyboardPreviewDialogFragment)
                apply.getChildFragmentManager().findFragmentByTag("KeyboardPreviewDialog");
        assertNotNull("keyboard not installed: preview with a store link", preview);
        preview.getView().findViewById(R.id.btnGetItNow).performClick();
        Intent store = Host.nextStartedView();
        // The store link names the keyboard package and carries a referrer whose parameters
        // include utm_medium=getkeyboard.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.privolor.keyboard&referrer="));
        assertTrue(store.getData().getQueryParameter("referrer").contains("utm_medium=getkeyboard"));
        preview.dismiss();
        // Waits for the preview to be removed before the second click opens things again.
        Host.waitFor(() -> !preview.isAdded());

        // The keyboard app is installed now.
        android.content.pm.PackageInfo keyboard = new android.content.pm.PackageInfo();
        // A package with an activity that answers MAIN with the LAUNCHER category lets a launch
        // intent for the keyboard resolve.
        keyboard.packageName = "com.privolor.keyboard";
        keyboard.applicationInfo = new android.content.pm.ApplicationInfo();
        keyboard.applicationInfo.packageName = keyboard.packageName;
        shadowOf(main.getPackageManager()).installPackage(keyboard);
        ComponentName launcher = new ComponentName("com.privolor.keyboard", "com.privolor.keyboard.Launcher");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        apply.getView().findViewById(R.id.fragment_apply_download).performClick();
        Intent launch = shadowOf(main.getApplication()).getNextStartedActivity();
        // Skips other started intents until one targets the keyboard, by package or by component;
        // the loop ends on null if none does.
        while (launch != null && !"com.privolor.keyboard".equals(launch.getPackage())
                && (launch.getComponent() == null || !"com.privolor.keyboard".equals(launch.getComponent().getPackageName()))) {
            launch = shadowOf(main.getApplication()).getNextStartedActivity();
        }
        assertNotNull("keyboard launched", launch);
    }
}
