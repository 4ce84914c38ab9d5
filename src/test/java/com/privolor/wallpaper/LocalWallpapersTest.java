/*
 * Exercises the Local tab of the main pager. It covers the cards for downloaded themes, applying a
 * theme to one of two wallpaper services, deleting a theme, sharing a custom image theme through
 * the backend stub, and the auto-change switch. Each test boots the app through AppUnderTest, in
 * some cases with themes unpacked beforehand. openLocalTab then opens the tab, and card reaches
 * cards through view holders of ThemeDownloadTest.localGrid. Each apply is checked through the
 * intent started for a result and the paths saved in WallpaperPrefs, then finished with
 * AppUnderTest.returnResult.
 */
package com.privolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.libgdx.test.LibGdxLiveWallpaper;
import com.libgdx.test.LibGdxLiveWallpaperAlternate;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.backendstub.BackendStub;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.data.LiveWallpaper;
import com.privolor.livewallpaperpro.R;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 9 and 10: the Local tab lists the downloaded themes; a card applies its theme or deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalWallpapersTest {

    @After
    public void tearDown() {
        AppUnderTest.stop();
    }

    @Test
    public void cardAppliesThemeAndDeleteRemovesIt() throws Exception {
        MainActivity activity = AppUnderTest.start("ocean", "forest");
        List<LiveWallpaper> installed = InstalledWallpaperRepository.getInstance().getInstalledWallpapers();
        // Both themes unpacked by start are listed. The test relies on this list's order matching
        // the order of the cards.
        assertEquals(2, installed.size());
        LiveWallpaper first = installed.get(0), second = installed.get(1);
        openLocalTab(activity);
        // The card shows the theme's preview picture, as wide as the card and phone-shaped (9:16).
        View firstCard = card(activity, 0);
        ImageView preview = firstCard.findViewById(R.id.local_wallpaper_card_preview);
        assertTrue(AppUnderTest.waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable));
        // On the 360dp xhdpi screen, the preview fills the card between its paddings. Its height
        // is width × 16 / 9 to within one pixel; for example, a width of 540 px gives a height of
        // 960 px.
        assertEquals(firstCard.getWidth() - firstCard.getPaddingLeft() - firstCard.getPaddingRight(), preview.getWidth());
        assertEquals(preview.getWidth() * 16 / 9f, preview.getHeight(), 1);

        // Apply: a click on the card's preview asks the system to set the app's wallpaper service.
        card(activity, 0).findViewById(R.id.local_wallpaper_card_preview).performClick();
        // The click starts the live-wallpaper change for a result, and the theme's path is already
        // saved under wallpaper_disk_path by then.
        AppUnderTest.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult apply = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, apply.intent.getAction());
        // Request code 1234 goes with LibGdxLiveWallpaper here, and 4321 goes with the alternate
        // service below.
        assertEquals(1234, apply.requestCode);
        assertEquals(new ComponentName(activity, LibGdxLiveWallpaper.class),
                apply.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(first.getPath(), WallpaperPrefs.getValue(activity, "wallpaper_disk_path"));
        AppUnderTest.returnResult(apply.intent, Activity.RESULT_OK);
        // The card is marked as selected only after the OK result has come back through
        // returnResult.
        assertEquals(View.VISIBLE, card(activity, 0).findViewById(R.id.local_wallpaper_card_icon_selected).getVisibility());

        // The next theme goes to the other service: the system restarts a live wallpaper only
        // when its service changes.
        card(activity, 1).findViewById(R.id.local_wallpaper_card_preview).performClick();
        // The second theme targets LibGdxLiveWallpaperAlternate, and its path is stored under the
        // _alternate key.
        AppUnderTest.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult applyNext = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4321, applyNext.requestCode);
        assertEquals(new ComponentName(activity, LibGdxLiveWallpaperAlternate.class),
                applyNext.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(second.getPath(), WallpaperPrefs.getValue(activity, "wallpaper_disk_path_alternate"));
        AppUnderTest.returnResult(applyNext.intent, Activity.RESULT_OK);
        assertEquals(View.VISIBLE, card(activity, 1).findViewById(R.id.local_wallpaper_card_icon_selected).getVisibility());

        // Delete the theme on the main service: its folder goes, and the other theme takes its place.
        card(activity, 0).findViewById(R.id.local_wallpaper_card_delete).performClick();
        // The confirmation dialog's positive button performs the delete. The wait ends when the
        // theme folder is gone from disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        AppUnderTest.waitUntil(() -> !new File(first.getPath()).exists());
        assertFalse(new File(first.getPath()).exists());
        assertEquals(1, InstalledWallpaperRepository.getInstance().getInstalledWallpapers().size());
        // After the delete, the main service's path and short-name keys point at the remaining
        // theme. The grid then holds that one theme plus one further item, hence 1 + 1.
        assertEquals(second.getPath(), WallpaperPrefs.getValue(activity, "wallpaper_disk_path"));
        assertEquals(second.shortName, WallpaperPrefs.getValue(activity, "wallpaper_shortname"));
        assertEquals(1 + 1, ThemeDownloadTest.localGrid(activity).getAdapter().getItemCount());
    }

    @Test
    public void shareUploadsCustomWallpaperToTheBackend() throws Exception {
        // A custom image wallpaper as the image creator saves it.
        File custom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloadedThemes/custom_image_beach");
        // The folder is written before start, so the rescan at startup lists it. Its config
        // declares the image type, and previewLW.jpg holds a few bytes.
        custom.mkdirs();
        Files.write(new File(custom, "config.json").toPath(), "{\"type\":\"image\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(custom, "previewLW.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        MainActivity activity = AppUnderTest.start();
        openLocalTab(activity);

        card(activity, 0).findViewById(R.id.local_wallpaper_card_share).performClick();
        // The share button opens a popup window. That popup's own share button starts the upload.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_share_wallpaper_button).performClick();

        // On success the link to the uploaded theme goes to the system's share sheet.
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda hand the started chooser intent out of the wait.
        assertTrue("shared", AppUnderTest.waitUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link must end in ct_ followed by hex digits and hyphens. That last path segment is
        // the shared theme's name.
        assertTrue(link, link.matches("http://share\\.example/shared_ct/ct_[0-9a-f-]+"));
        assertFalse(popup.isShowing());

        // The backend now serves the uploaded theme to others, as an image theme.
        String name = link.substring(link.lastIndexOf('/') + 1);
        // The stub is queried with that name as shared_ct. Its reply must carry the same shortname
        // and the image type.
        String uploaded = new String(new URL(BackendStub.start() + "livewallpaper/getnew.php?shared_ct=" + name)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("\"shortname\":\"" + name + "\"") && uploaded.contains("\"type\":\"image\""));
    }

    @Test
    public void autoChangeSwitchWritesTheSettingsTheWallpaperServiceReads() throws Exception {
        MainActivity activity = AppUnderTest.start("ocean", "forest");
        openLocalTab(activity);
        SwitchCompat autoChange = AppUnderTest.localFragment(activity).getView().findViewById(R.id.auto_change_wlp_switch);

        // Turning the switch on opens a dialog of intervals. opt2 plus the positive button enables
        // switching with a delay of 3 × 3,600,000 ms, which is three hours.
        autoChange.performClick();
        AppUnderTest.waitUntil(() -> false, 200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.opt2)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppUnderTest.waitUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertTrue(MultiprocessPreferences.getBoolean(activity, "prefs_switching_wallpapers_enabled"));
        assertEquals(3 * 3600000L, MultiprocessPreferences.getLong(activity, "prefs_switching_wallpapers_delay"));

        // Turning it off keeps the wallpaper shown now (none applied yet) and restarts the delay.
        long before = System.currentTimeMillis();
        autoChange.performClick();
        AppUnderTest.waitUntil(() -> !MultiprocessPreferences.getBoolean(activity, "prefs_switching_wallpapers_enabled"));
        assertFalse(MultiprocessPreferences.getBoolean(activity, "prefs_switching_wallpapers_enabled"));
        assertTrue(MultiprocessPreferences.getLong(activity, "prefs_switched_wallpapers_last_change_millis") >= before);
    }

    /** The user taps the Local tab of the main pager. */
    static void openLocalTab(MainActivity activity) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The 300 ms let the pager settle on the tab before any card is read.
        AppUnderTest.waitUntil(() -> false, 300);
    }

    /** The card of the index-th installed theme (the effective config shows one list, no headers). */
    static View card(MainActivity activity, int index) {
        RecyclerView grid = ThemeDownloadTest.localGrid(activity);
        // Only positions that are bound and laid out have a holder. A card that is off screen or
        // not yet laid out fails the assertion rather than returning null.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(index);
        assertTrue("card " + index + " shown", holder != null);
        return holder.itemView;
    }
}
