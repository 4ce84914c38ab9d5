/*
 * Exercises DownloadThemeDialogWithAd and DownloadPackageService against the backend stub through
 * AppUnderTest. Each test starts the app with no themes installed and starts downloads either
 * through the dialog or directly. It then waits with AppUnderTest.waitUntil, which also delivers
 * the service's start intents. Results are checked on disk under files/downloadedThemes and
 * downloadedArchives, in InstalledWallpaperRepository, and in the dialog's title and percentage
 * texts. The fixed screen qualifiers set the size and density the dialog is laid out with.
 */
package com.privolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.view.DownloadThemeDialogWithAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Rules of the theme download: progress, the image path and a package the backend doesn't have. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadRulesTest {

    @After
    public void tearDown() {
        // Runs after every test, so no service or stub outlives it.
        AppUnderTest.stop();
    }

    @Test
    public void imageThemeDownloadsItsPictureAndEndsAt100Percent() throws Exception {
        MainActivity activity = AppUnderTest.start();
        // For an image theme, previewLW.jpg is stored in the theme folder, the folder passes
        // ThemeFolderManager's check, and the repository lists ocean as its first entry.
        assertCompletesAt100Percent(show(activity, oceanImage()));
        File theme = new File(activity.getFilesDir(), "downloadedThemes/com.privolor.livewallpaper.ocean");
        assertTrue(new File(theme, "previewLW.jpg").length() > 0);
        assertTrue(ThemeFolderManager.isThemeValid(activity, "com.privolor.livewallpaper.ocean", "ocean"));
        assertEquals("ocean", InstalledWallpaperRepository.getInstance().getInstalledWallpapers().get(0).shortName);
    }

    @Test
    public void themeThatInstallsTheModuleAlsoEndsAt100Percent() throws Exception {
        MainActivity activity = AppUnderTest.start();
        // The detail screen asks for the module for a Unity theme: install, package and effects
        // are three steps.
        Bundle args = oceanImage();
        // The added module makes the module install a step of its own, and the percentage must
        // still finish on exactly 100%.
        args.putString("arg_module_to_install", "unitywallpaper");
        assertCompletesAt100Percent(show(activity, args));
    }

    @Test
    public void downloadsStartedTogetherEachKeepTheirOwnKind() throws Exception {
        MainActivity activity = AppUnderTest.start();
        String themes = new File(activity.getFilesDir(), "downloadedThemes").getAbsolutePath();
        String res = ServerUrls.getLiveWallpaperUrl(activity) + "res/";
        // An archive theme, then an image theme and another archive theme while the first one
        // still downloads.
        DownloadPackageService.doStartDownload(activity, "com.privolor.livewallpaper.forest", res, themes, null, false, false);
        DownloadPackageService.doStartDownload(activity, "com.privolor.livewallpaper.ocean",
                ServerUrls.getLiveWallpaperUrl(activity) + "images/ocean_preview_por.jpg", themes, null, true, false);
        DownloadPackageService.doStartDownload(activity, "com.privolor.livewallpaper.kitten", res, themes, null, false, false);

        // A single self-stop of the service covers all three downloads. After it, each theme must
        // be in the form its kind produces: a valid archive theme, or a non-empty picture.
        assertTrue(AppUnderTest.waitUntil(AppUnderTest::downloadServiceStopped));
        assertTrue(ThemeFolderManager.isThemeValid(activity, "com.privolor.livewallpaper.forest", "forest"));
        assertTrue(new File(themes, "com.privolor.livewallpaper.ocean/previewLW.jpg").length() > 0);
        assertTrue(ThemeFolderManager.isThemeValid(activity, "com.privolor.livewallpaper.kitten", "kitten"));
    }

    @Test
    public void packageMissingOnBackendLeavesNothingAndDialogCanBeClosed() throws Exception {
        MainActivity activity = AppUnderTest.start();
        Bundle args = new Bundle();
        args.putString("shortname", "com.privolor.livewallpaper.nosuchtheme");
        DownloadThemeDialogWithAd dialog = show(activity, args);

        // A missing package still ends the service. The extra 300 ms let pending main-thread work
        // run before the files are checked.
        assertTrue(AppUnderTest.waitUntil(AppUnderTest::downloadServiceStopped));
        AppUnderTest.waitUntil(() -> false, 300);
        assertFalse(new File(activity.getFilesDir(), "downloadedThemes/com.privolor.livewallpaper.nosuchtheme").exists());
        assertFalse(new File(activity.getFilesDir(), "downloadedArchives/com.privolor.livewallpaper.nosuchtheme.zip").exists());
        assertTrue(InstalledWallpaperRepository.getInstance().getInstalledWallpapers().isEmpty());
        // Neither the theme folder nor the archive is left behind, nothing is listed as installed,
        // and the title never reads Download complete.
        assertNotEquals("Download complete", ((TextView) dialog.getView().findViewById(R.id.downloadingTheme)).getText().toString());

        // The dialog must still close after a failed download. The wait ends once the dialog is no
        // longer added.
        dialog.getView().findViewById(R.id.btnClose).performClick();
        AppUnderTest.waitUntil(() -> !dialog.isAdded());
        assertFalse(dialog.isAdded());
    }

    /** What the detail screen gives the dialog for an image theme, without opening the Local tab after. */
    private static Bundle oceanImage() {
        Bundle args = new Bundle();
        // Only the keys shown here are set. previewPor names the same picture that the direct
        // image download takes from the backend's images/ folder.
        args.putString("shortname", "com.privolor.livewallpaper.ocean");
        args.putBoolean("isImage", true);
        args.putString("previewPor", "ocean_preview_por.jpg");
        return args;
    }

    private static void assertCompletesAt100Percent(DownloadThemeDialogWithAd dialog) throws InterruptedException {
        TextView title = dialog.getView().findViewById(R.id.downloadingTheme);
        // The title is waited on first; the percentage text is checked only once the title says
        // the download is complete.
        assertTrue(AppUnderTest.waitUntil(() -> "Download complete".contentEquals(title.getText())));
        assertEquals("100%", ((TextView) dialog.getView().findViewById(R.id.percentage)).getText().toString());
    }

    private static DownloadThemeDialogWithAd show(MainActivity activity, Bundle args) throws InterruptedException {
        DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "download");
        // Returns once the dialog is resumed, so its views exist for the getView lookups that
        // follow.
        AppUnderTest.waitUntil(dialog::isResumed);
        return dialog;
    }
}
