package com.privolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.privolor.app.ThemeFolderManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.FragmentLocal;
import com.privolor.ui.view.DownloadThemeDialogWithAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The detail's Download button opens DownloadThemeDialogWithAd, which installs the unity module and downloads the package. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeDownloadTest {

    @After
    public void tearDown() {
        AppUnderTest.stop();
    }

    @Test
    public void downloadedThemeIsUnpackedAndListedInLocalTab() throws Exception {
        MainActivity activity = AppUnderTest.start();
        String packageName = "com.privolor.livewallpaper.forest";

        // The arguments BaseDetailFragment.startDownload gives the dialog for a theme that needs the module.
        Bundle args = new Bundle();
        args.putString("shortname", packageName);
        args.putBoolean("isShared", false);
        args.putBoolean("isImage", false);
        args.putString("previewPor", "forest_preview_por.jpg");
        args.putBoolean("arg_show_ad", true);
        args.putBoolean("arg_open_local_after_download", true);
        args.putString("arg_module_to_install", "unitywallpaper");
        DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "download");

        File themeDir = new File(activity.getFilesDir(), "downloadedThemes/" + packageName);
        assertTrue("package unpacked", AppUnderTest.waitUntil(() -> new File(themeDir, "config.json").isFile()));
        assertTrue(new File(themeDir, "previewLW.jpg").length() > 0);
        assertTrue(new File(themeDir, "forest_trees.png").length() > 0);
        assertTrue(ThemeFolderManager.isThemeValid(activity, packageName, "forest"));
        assertTrue(SplitInstallManagerFactory.create(activity).getInstalledModules().contains("unitywallpaper"));
        assertTrue(ThemeFolderManager.getInstance().getDownloadedThemeDirs(activity).contains(themeDir));

        // When done, the dialog opens the Local tab, which lists the theme and applies it.
        assertTrue("local tab shown", AppUnderTest.waitUntil(() -> localGrid(activity) != null && !dialog.isAdded()));
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, apply.getAction());
        assertEquals("forest", WallpaperPrefs.getValue(activity, "wallpaper_shortname"));
        RecyclerView grid = localGrid(activity);
        int realCards = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View actions = grid.getChildAt(i).findViewById(R.id.local_wallpaper_card_actions_container);
            if (actions != null && actions.getVisibility() == View.VISIBLE) realCards++;
        }
        assertEquals(1, realCards);
    }

    static RecyclerView localGrid(MainActivity activity) {
        FragmentLocal local = AppUnderTest.localFragment(activity);
        return local == null || local.getView() == null ? null : local.getView().findViewById(R.id.local_recycler_wallpapers);
    }
}
