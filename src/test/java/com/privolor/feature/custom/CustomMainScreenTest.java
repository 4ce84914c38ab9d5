/*
 * Opens the creator hub through the bus and checks that its parallax button leads to the parallax
 * background screen.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertTrue;

import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomMainScreenTest {

    @After
    public void tearDown() {
        CustomHost.stop();
    }

    @Test
    public void hubOpensEachCreator() throws Exception {
        MainActivity activity = CustomHost.start();
        FragmentCustomMainScreen hub = CustomHost.open(activity, Screen.CustomMain, FragmentCustomMainScreen.class);
        hub.requireView().findViewById(R.id.createCustomParallaxButton).performClick();
        // The message is built before the wait, so on failure it names the fragment that was on
        // top right after the click.
        assertTrue(CustomHost.top(activity) + "", CustomHost.waitForScreen(activity, FragmentCustomParallaxAddBackground.class) != null);
    }
}
