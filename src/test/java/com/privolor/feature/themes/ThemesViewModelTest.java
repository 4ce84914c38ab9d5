/*
 * Runs ThemesViewModel's loads against a local BackendStub that the app is pointed at for each
 * test. It checks how loaded lists set the first free wallpaper and purchase states, what
 * ReadTopNewJson caches for each source, and how TopConfigMapper treats configs with and without
 * top themes. Each load is made synchronous with blockingFirst, so the checks run after the load
 * has finished.
 */
package com.privolor.feature.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.backendstub.BackendStub;
import com.privolor.data.AppAttrib;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.ThemeTransaction;
import com.privolor.data.ThemeTransaction.PurchaseState;
import com.privolor.data.WallpapersConfig;
import com.privolor.ftue.FirstFreeLwPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the catalogue's loads apply to what the backend returns (wlw_search.php, wlw_config.php). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemesViewModelTest {
    private Application app;
    private ThemesViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        // The stub is started and the app pointed at it before the view model is built, so every
        // request made by the view model reaches the stub.
        BackendStub.pointAppAt(BackendStub.start());
        app = RuntimeEnvironment.getApplication();
        viewModel = new ThemesViewModel(app);
    }

    @After
    public void tearDown() {
        BackendStub.stop();
        // Passing null clears the pointer that setUp set.
        BackendStub.pointAppAt(null);
    }

    @Test
    public void searchSetsFirstFreeWallpaperOnceAndOnlyNewPurchaseStates() {
        // forest is marked Purchased before any load, to show that a load does not overwrite it.
        new ThemeTransaction(app, "forest").setPurchaseState(PurchaseState.Purchased);

        // blockingFirst blocks until the first result is emitted, so the preferences are already
        // written when the next line reads them.
        viewModel.searchThemes(ReadTopNewJson.Source.FILTERED, "video", null, null).blockingFirst();
        // The first theme of the first list is the first free wallpaper.
        assertEquals("nebula", FirstFreeLwPrefs.getFirstFreeLw(app));

        viewModel.loadNewThemes(ReadTopNewJson.Source.NEW).blockingFirst();
        // A later list, whose first theme is another (ocean), does not replace it.
        assertEquals("nebula", FirstFreeLwPrefs.getFirstFreeLw(app));
        // Each theme in the loaded lists gets a purchase state: neonlines comes back Free and
        // kitten Locked.
        assertEquals(PurchaseState.Free, new ThemeTransaction(app, "neonlines").getState());
        assertEquals(PurchaseState.Locked, new ThemeTransaction(app, "kitten").getState());
        // A state the user already has is kept.
        assertEquals(PurchaseState.Purchased, new ThemeTransaction(app, "forest").getState());

        // An empty result leaves the cached list of its source alone.
        SearchWallpapersResult none = viewModel.searchThemes(ReadTopNewJson.Source.FILTERED, "video", "Blue", null).blockingFirst();
        assertEquals(0, none.getWallpapers().size());
        // neonlines is still found under FILTERED, from the first search, so the empty result did
        // not replace that list.
        AppAttrib filtered = ReadTopNewJson.getThemeAllSources(ReadTopNewJson.Source.FILTERED.ordinal(), "neonlines");
        assertSame(ReadTopNewJson.Source.FILTERED, filtered.source);
    }

    @Test
    public void topConfigFillsTheTopListOnlyWhenItHasThemes() {
        // loadTopConfig reads wlw_config.php and returns the theme types and top themes.
        WallpapersConfig config = viewModel.loadTopConfig().blockingFirst();
        assertEquals(Arrays.asList("image", "parallax2d", "video"), config.getThemeTypes());
        // wlw_config.php: the three best rated.
        AppAttrib best = ReadTopNewJson.getThemeAllSources(ReadTopNewJson.Source.TOP.ordinal(), "forest");
        assertSame(ReadTopNewJson.Source.TOP, best.source);
        assertEquals(Arrays.asList("forest", "neonlines", "ocean"), names(config.getTopThemes()));

        // A config without top themes keeps the TOP list.
        assertSame(config, TopConfigMapper.INSTANCE.apply(config));
        WallpapersConfig empty = new WallpapersConfig();
        // An empty WallpapersConfig has no top themes; the result is not needed, only the effect
        // on the cache.
        TopConfigMapper.INSTANCE.apply(empty);
        // assertSame requires the exact same AppAttrib instance, so the TOP list was not rebuilt.
        assertSame(best, ReadTopNewJson.getThemeAllSources(ReadTopNewJson.Source.TOP.ordinal(), "forest"));
    }

    private static List<String> names(List<AppAttrib> themes) {
        List<String> names = new ArrayList<>();
        // Themes are compared by shortname, in list order.
        for (AppAttrib t : themes) names.add(t.shortname);
        return names;
    }
}
