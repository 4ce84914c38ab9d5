/*
 * Runs MainActivity against BackendStub, waits for the New tab to fill the catalogue, then opens
 * the Nature category and checks the content layer. It expects a FragmentCategory that lists that
 * category's themes and no others. Each test starts its own backend before it runs and stops it
 * after, so no test inherits another test's server. The second test repeats the flow with the
 * Wi-Fi network info removed, to check that the category cards still load.
 */
package com.privolor.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.privolor.backendstub.BackendStub;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.FragmentCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A category opened through ThemeActions.openCategoryThemes lists that category's themes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoryThemesTest {
    @Before
    public void startBackend() throws Exception {
        // start() runs first and its result goes to pointAppAt, so the app reaches this test's
        // backend from launch on.
        BackendStub.pointAppAt(BackendStub.start());
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
        // Cleared after stop, so a later test cannot reach the stopped server through a leftover
        // address.
        BackendStub.pointAppAt(null);
    }

    @Test
    public void categoryScreenListsTheCategoryThemes() throws Exception {
        MainActivity activity = CatalogApp.launchToMainTabs();
        View mainLayer = activity.findViewById(ScreenLayer.MAIN.getContainerId());
        // The New tab fills the catalogue the category screen reads.
        assertTrue(CatalogApp.waitFor(() -> CatalogApp.shownTexts(mainLayer).contains("Ocean")));

        ThemeActions.openCategoryThemes("Nature");
        View topLayer = activity.findViewById(ScreenLayer.CONTENT.getContainerId());
        // waitFor polls until the condition holds; Forest appearing marks the category list as
        // filled before its fragment type and its contents are checked.
        assertTrue(CatalogApp.waitFor(() -> CatalogApp.shownTexts(topLayer).contains("Forest")));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
        assertTrue(shown instanceof FragmentCategory);
        assertTrue(CatalogApp.shownTexts(topLayer).contains("Ocean"));
        // Nebula must be absent: the screen lists only the Nature themes, not the whole catalogue
        // the New tab loaded.
        assertTrue(!CatalogApp.shownTexts(topLayer).contains("Nebula"));
    }

    @Test
    public void categoryListsItsThemesOnADeviceWithoutWifi() throws Exception {
        MainActivity activity = CatalogApp.launchToMainTabs();
        View mainLayer = activity.findViewById(ScreenLayer.MAIN.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> CatalogApp.shownTexts(mainLayer).contains("Ocean")));
        // Such a device has no Wi-Fi network info; the cards' picture quality asks for it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        // Opened only after the New tab has loaded and the network info has been removed, so the
        // cards are built under that condition.
        ThemeActions.openCategoryThemes("Nature");
        View topLayer = activity.findViewById(ScreenLayer.CONTENT.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> CatalogApp.shownTexts(topLayer).contains("Forest")));
    }
}
