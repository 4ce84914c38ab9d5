package com.privolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.feature.libgdx.EffectCatalog;
import com.privolor.feature.libgdx.VfxConfig;
import com.privolor.feature.wallpaperpreview.VfxLockManager;
import com.privolor.feature.wallpaperpreview.WallpaperPreviewFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The effects preview selects effects, unlocks a locked one with a rewarded video, saves them with the theme and applies it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VfxPreviewTest {
    private static final String PACKAGE = "com.privolor.livewallpaper.ocean";

    @After
    public void tearDown() {
        AppUnderTest.stop();
    }

    @Test
    public void lockedEffectUnlocksWithVideoAndIsSavedWithTheAppliedTheme() throws Exception {
        // The effects package (vfx_v3) unpacked by an earlier download.
        File vfx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        new File(vfx, EffectCatalog.snowBg.folder).mkdirs();
        MainActivity activity = AppUnderTest.start("ocean");
        assertTrue(VfxLockManager.isLocked(activity, EffectCatalog.snowBg));
        assertFalse(VfxLockManager.isLocked(activity, EffectCatalog.heartsBg));

        WallpaperPreviewFragment preview = open(activity);
        RecyclerView overlays = preview.getView().findViewById(R.id.bs_vfx_overlay_list);

        // A locked background effect asks for a video; once watched, the effect is unlocked and
        // selected. (A free one would go straight to the libGDX scene, which doesn't run here.)
        int snow = EffectCatalog.backgroundIndex(EffectCatalog.snowBg.name);
        tapItem(overlays, snow);
        assertSelected(overlays, 0);
        DialogFragment unlock = (DialogFragment) preview.getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        assertNotNull(unlock);
        unlock.getDialog().findViewById(R.id.btnPositive).performClick();
        AppUnderTest.coverAndUncover();
        assertFalse(VfxLockManager.isLocked(activity, EffectCatalog.snowBg));
        assertSelected(overlays, snow);

        // Apply saves the choice in the theme's vfx.json and asks the system to set the wallpaper.
        preview.getView().findViewById(R.id.wp_preview_apply).performClick();
        AppUnderTest.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File theme = new File(activity.getFilesDir(), "downloadedThemes/" + PACKAGE);
        assertEquals(EffectCatalog.snowBg.name, VfxConfig.load(theme.getAbsolutePath()).path);
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, apply.getAction());

        // Opened again for the theme, the preview starts from the saved effects.
        WallpaperPreviewFragment again = open(activity);
        assertSelected(again.getView().findViewById(R.id.bs_vfx_overlay_list), snow);
        assertSelected(again.getView().findViewById(R.id.bs_vfx_touch_list), 0);
    }

    private static WallpaperPreviewFragment open(MainActivity activity) throws InterruptedException {
        WallpaperPreviewFragment preview = new WallpaperPreviewFragment();
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_packagename", PACKAGE);
        preview.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_top, preview).commit();
        AppUnderTest.waitUntil(preview::isResumed);
        return preview;
    }

    private static void tapItem(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        AppUnderTest.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppUnderTest.waitUntil(() -> false, 200);
    }

    private static void assertSelected(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        AppUnderTest.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(View.VISIBLE, item.findViewById(R.id.vfx_item_bg_selected).getVisibility());
    }
}
