package com.privolor.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privolor.backendstub.BackendStub;
import com.privolor.feature.themes.ThemesFilteredFragment;
import com.privolor.feature.themes.ThemesWithFiltersFragment;
import com.privolor.feature.themes_carousel.DetailVideoCarouselFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ScreenLayer;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The New tab lists the stand-in's themes, a type chip filters them, a card opens the detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseCatalogueTest {
    @Before
    public void startBackend() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    @Test
    public void browseFilterByTypeAndOpenDetail() throws Exception {
        // The New tab's spinner, as the tab's first layout shows it while the catalogue loads.
        boolean[] spinning = new boolean[1];
        MainActivity activity = CatalogApp.launchToMainTabs(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (!(f instanceof ThemesWithFiltersFragment)) return;
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                View spinner = v.findViewById(R.id.progress_bar);
                spinning[0] = spinner instanceof ProgressBar && spinner.getVisibility() == View.VISIBLE;
            }
        });
        View mainLayer = activity.findViewById(ScreenLayer.MAIN.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> titles(mainLayer).size() >= 3));
        assertTrue(spinning[0]);
        assertFalse(mainLayer.findViewById(R.id.progress_bar).isShown());
        // wlw_search.php without filters: data.json's themes in their order.
        assertEquals(Arrays.asList("Ocean", "Forest", "Nebula"), titles(mainLayer).subList(0, 3));
        RecyclerView newList = mainLayer.findViewById(R.id.themes_list);
        assertEquals(6 + 2, newList.getAdapter().getItemCount());
        // A card shows only what its code fills: no empty text, no discount without a discount.
        assertTrue(!CatalogApp.shownTexts(newList).contains(""));

        // The type row offers the types of wlw_config.php; "image" opens Screen.FilteredThemes.
        clickChip(newList, "image");
        View topLayer = activity.findViewById(ScreenLayer.CONTENT.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> titles(topLayer).size() == 2));
        Fragment filtered = activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
        assertTrue(filtered instanceof ThemesFilteredFragment);
        assertEquals(Arrays.asList("Ocean", "Sunset"), titles(topLayer));

        // A card opens the theme's detail (ThemeActions.openThemeDetailScreen -> Screen.Detail).
        View ocean = findCard(topLayer, "Ocean");
        ocean.performClick();
        assertTrue(CatalogApp.waitFor(() -> topFragment(activity) instanceof DetailVideoCarouselFragment));
        assertEquals("ocean", topFragment(activity).getArguments().getString("themeName"));
        assertEquals("Unlock", ((TextView) topLayer.findViewById(R.id.wallpaper_download)).getText().toString());
    }

    @Test
    public void filterChipsReplaceAndClearEachOther() throws Exception {
        MainActivity activity = CatalogApp.launchToMainTabs();
        View topLayer = openSeaThemes(activity);
        RecyclerView types = topLayer.findViewById(R.id.types_list);
        RecyclerView themes = topLayer.findViewById(R.id.themes_list);
        // The tag row shows several tags side by side, and the list takes what the rows leave.
        RecyclerView tags = topLayer.findViewById(R.id.tags_list);
        assertTrue(tags.getChildCount() > 1);
        // The tag the list is filtered by is the selected chip, and only that one.
        List<String> selected = new ArrayList<>();
        for (View v : CatalogApp.all(tags)) {
            if (v.getId() != R.id.tag_title) continue;
            boolean isSelected = ((TextView) v).getCurrentTextColor() == activity.getColor(R.color.theme_tag_font_selected);
            if (isSelected) selected.add(((TextView) v).getText().toString());
        }
        assertEquals(Arrays.asList("#Sea"), selected);
        assertTrue(themes.getHeight() > topLayer.getHeight() / 2);

        // Another type drops the tag: all video themes, not only those tagged Sea (none).
        clickChip(types, "video");
        assertTrue(CatalogApp.waitFor(() -> titles(topLayer).equals(Arrays.asList("Nebula", "Neon Lines"))));
        assertEquals("#video ", activity.getSupportActionBar().getTitle().toString());
        // The selected type again clears it: the whole catalogue.
        clickChip(types, "video");
        assertTrue(CatalogApp.waitFor(() -> themes.getAdapter().getItemCount() == 6));
        assertEquals(Arrays.asList("Ocean", "Forest", "Nebula"), titles(topLayer).subList(0, 3));

        // Back on the New tab, a category without that type, as its category click opens it:
        // nothing found, and the list says so.
        activity.onBackPressed();
        assertTrue(CatalogApp.waitFor(() -> topFragment(activity) == null));
        ThemeActions.openFilteredThemes(null, null, "Nature", Arrays.asList("image", "parallax2d", "video"));
        assertTrue(CatalogApp.waitFor(() -> titles(topLayer).equals(Arrays.asList("Ocean", "Forest"))));
        clickChip(topLayer.findViewById(R.id.types_list), "video");
        assertTrue(CatalogApp.waitFor(() -> topLayer.findViewById(R.id.no_results_text).isShown() && titles(topLayer).isEmpty()));
    }

    @Test
    public void searchStoppedByAPauseRunsAgainOnResume() throws Exception {
        View topLayer = openSeaThemes(CatalogApp.launchToMainTabs());
        // The user leaves the app while the next search is loading, then comes back.
        clickChip(topLayer.findViewById(R.id.types_list), "video");
        CatalogApp.controller.pause().resume();
        assertTrue(CatalogApp.waitFor(() -> titles(topLayer).equals(Arrays.asList("Nebula", "Neon Lines"))));
        assertFalse(((SwipeRefreshLayout) topLayer.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    /** Once the New tab shows, its themes tagged Sea; returns the layer that shows them. */
    private static View openSeaThemes(MainActivity activity) throws Exception {
        View mainLayer = activity.findViewById(ScreenLayer.MAIN.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> titles(mainLayer).contains("Ocean")));
        // As the New tab's onTagClick does, with the types wlw_config.php gave.
        ThemeActions.openFilteredThemes(null, "Sea", null, Arrays.asList("image", "parallax2d", "video"));
        View topLayer = activity.findViewById(ScreenLayer.CONTENT.getContainerId());
        assertTrue(CatalogApp.waitFor(() -> titles(topLayer).equals(Arrays.asList("Ocean", "Sunset"))));
        return topLayer;
    }

    /** Scrolls the chip row as a user does until the chip shows, then taps it. */
    private static void clickChip(RecyclerView row, String text) throws Exception {
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            row.scrollToPosition(i);
            CatalogApp.waitFor(() -> true, 0);
            for (View v : CatalogApp.all(row)) {
                if (v.getId() == R.id.tag_title && v.isShown() && text.equals(((TextView) v).getText().toString())) {
                    row.findContainingItemView(v).findViewById(R.id.card).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no chip " + text);
    }

    private static Fragment topFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(ScreenLayer.CONTENT.getContainerId());
    }

    private static View findCard(View root, String title) {
        for (View v : CatalogApp.all(root)) {
            if (v.getId() == R.id.txtTitle && v.isShown() && title.equals(((TextView) v).getText().toString())) {
                return ((View) v.getParent()).findViewById(R.id.cardView);
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        for (View v : CatalogApp.all(root)) {
            if (v.getId() == R.id.txtTitle && v.isShown()) titles.add(((TextView) v).getText().toString());
        }
        return titles;
    }
}
