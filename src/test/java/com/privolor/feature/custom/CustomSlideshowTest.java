/*
 * Covers the slideshow creator. Three PNGs come back together as ClipData from one multi-select
 * picker, and the editor lists them after an add-more cell. A reorder through the touch callback
 * moves the last image to the front, and Create writes a theme folder. The test checks
 * config.json's type and image list, the dominant color of each saved JPEG in order, and that the
 * preview decodes.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.WallpaperStore;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.adapter.CustomSlideshowAdapter;
import com.privolor.ui.adapter.CustomSlideshowTouchCallback;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomSlideshowTest {

    @After
    public void tearDown() {
        CustomHost.stop();
    }

    /**
     * Three images picked at once, the third dragged to the front, Create: a slideshow
     * theme whose config lists the images in the order shown in the editor.
     */
    @Test
    public void pickedImagesBecomeASlideshowInTheEditorsOrder() throws Exception {
        MainActivity activity = CustomHost.start();
        CustomHost.grantStorage(activity);
        File gallery = new File(activity.getCacheDir(), "gallery");
        // Three solid PNGs in distinct primary colors, so centerColor can tell each saved slide
        // apart.
        Uri red = Uri.fromFile(CustomHost.writeImage(gallery, "red.png", Color.RED, 60, 90));
        Uri green = Uri.fromFile(CustomHost.writeImage(gallery, "green.png", Color.GREEN, 60, 90));
        Uri blue = Uri.fromFile(CustomHost.writeImage(gallery, "blue.png", Color.BLUE, 60, 90));

        FragmentCustomSlideshowAddImages add = CustomHost.openFromHub(activity, R.id.createCustomSlideshowButton, FragmentCustomSlideshowAddImages.class);
        add.requireView().findViewById(R.id.customSlideshowAddImagesButton).performClick();
        // Multiple picks arrive as ClipData items rather than as the intent's data, so one result
        // intent carries all three.
        ClipData clip = new ClipData("images", new String[]{"image/png"}, new ClipData.Item(red));
        clip.addItem(new ClipData.Item(green));
        clip.addItem(new ClipData.Item(blue));
        Intent result = new Intent();
        result.setClipData(clip);
        Intent picker = CustomHost.answerPicker(activity, result);
        // Checks that the launched picker asked for multiple selection.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        FragmentCustomSlideshowEditor editor = CustomHost.waitForScreen(activity, FragmentCustomSlideshowEditor.class);
        RecyclerView recycler = editor.requireView().findViewById(R.id.customSlideshowImagesRecycler);
        // Position 3 holds the last image; waiting for it means all four cells are bound.
        CustomHost.waitFor(() -> recycler.findViewHolderForAdapterPosition(3) != null);
        CustomSlideshowAdapter adapter = (CustomSlideshowAdapter) recycler.getAdapter();
        // Four items: the add-more cell at 0, then red, green and blue at 1 to 3.
        assertEquals(4, adapter.getItemCount());
        // A drag, as ItemTouchHelper reports it: blue onto the first image; then onto the
        // "add more" cell, which must not move.
        CustomSlideshowTouchCallback drag = new CustomSlideshowTouchCallback(adapter);
        // Blue from 3 onto red at 1: the order becomes blue, red, green.
        drag.onMove(recycler, recycler.findViewHolderForAdapterPosition(3), recycler.findViewHolderForAdapterPosition(1));
        // One pass of the main looper, so the first move is laid out before position 1 is looked
        // up again.
        CustomHost.waitFor(() -> true, 0);
        // Blue onto the add-more cell, which must not move, so the images stay blue, red, green.
        drag.onMove(recycler, recycler.findViewHolderForAdapterPosition(1), recycler.findViewHolderForAdapterPosition(0));
        editor.requireView().findViewById(R.id.customSlideshowCreateButton).performClick();

        assertTrue(CustomHost.waitFor(() -> {
            // The folder's suffix is not fixed by the test, so it is found by prefix; registration
            // in WallpaperStore shows the save has finished.
            File dir = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_slideshow_");
            return dir != null && WallpaperStore.getInstance(activity).findWallpaper(dir.getName()) != null;
        }));
        File theme = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_slideshow_");
        JSONObject config = new JSONObject(CustomHost.read(new File(theme, "config.json")));
        assertEquals("slideshow", config.getString("type"));
        // Images are saved under their order index as JPEGs, so the list alone shows only the
        // order; the color checks below tie each index to a picked image.
        assertEquals("[\"0.jpg\",\"1.jpg\",\"2.jpg\"]", config.getJSONArray("images").toString());
        assertEquals(Color.BLUE, CustomHost.centerColor(new File(theme, "0.jpg")));
        assertEquals(Color.RED, CustomHost.centerColor(new File(theme, "1.jpg")));
        assertEquals(Color.GREEN, CustomHost.centerColor(new File(theme, "2.jpg")));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(new File(theme, "previewLW.jpg").getPath()));
    }
}
