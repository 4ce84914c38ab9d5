/*
 * Covers the image creator from the hub. A picked gallery PNG passes through the edit screen, and
 * optionally the filters screen, and must come out as a theme folder named custom_image_ plus the
 * picked file's name, registered in WallpaperStore. The first test saves straight from the edit
 * screen and checks the config and a decodable preview. The second skips to the filters screen,
 * applies three filters in turn, and checks the dominant color of the saved preview. Each test
 * starts its own host, and tearDown stops it.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.WallpaperStore;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fixed size and density make layouts and image sizes the same on every machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomImageTest {

    @After
    public void tearDown() {
        CustomHost.stop();
    }

    /** Pick an image in the gallery, crop it, save: an image theme in the Local list. */
    @Test
    public void pickedImageIsCroppedAndSavedAsImageTheme() throws Exception {
        MainActivity activity = CustomHost.start();
        CustomHost.grantStorage(activity);
        // An 80x120 blue PNG in the cache folder is the file the gallery returns.
        File picked = CustomHost.writeImage(new File(activity.getCacheDir(), "gallery"), "beach.png", Color.BLUE, 80, 120);

        FragmentCustomImageAdd add = CustomHost.openFromHub(activity, R.id.createCustomImageButton, FragmentCustomImageAdd.class);
        add.requireView().findViewById(R.id.customAddVideoButton).performClick();
        // The picked image comes back as a file Uri; the returned intent is the one the screen
        // launched.
        Intent picker = CustomHost.answerPicker(activity, Uri.fromFile(picked));
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

        FragmentCustomImageEdit edit = CustomHost.waitForScreen(activity, FragmentCustomImageEdit.class);
        edit.requireView().findViewById(R.id.save).performClick();

        // The theme folder is named after the picked file with the custom_image_ prefix; polling
        // WallpaperStore waits for the save to finish before the files are read.
        File theme = new File(activity.getFilesDir(), "downloadedThemes/custom_image_beach.png");
        File preview = new File(theme, "previewLW.jpg");
        assertTrue(CustomHost.waitFor(() -> WallpaperStore.getInstance(activity).findWallpaper("custom_image_beach.png") != null));
        assertEquals("{\"type\":\"image\"}", new String(java.nio.file.Files.readAllBytes(new File(theme, "config.json").toPath())).trim());
        assertNotNull(BitmapFactory.decodeFile(preview.getPath()));
    }

    /**
     * On the filters screen: "Original", then two other filters, then Save: the theme holds the
     * last filter's pixels (Invert turns the orange image blue).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a recycled bitmap fails as on a device
    public void lastOfSeveralFiltersIsSaved() throws Exception {
        MainActivity activity = CustomHost.start();
        CustomHost.grantStorage(activity);
        // Orange (255,100,0): red dominates before filtering and blue after inversion, as
        // centerColor reads it.
        File picked = CustomHost.writeImage(new File(activity.getCacheDir(), "gallery"), "dusk.png", Color.rgb(255, 100, 0), 80, 120);
        FragmentCustomImageAdd add = CustomHost.openFromHub(activity, R.id.createCustomImageButton, FragmentCustomImageAdd.class);
        add.requireView().findViewById(R.id.customAddVideoButton).performClick();
        CustomHost.answerPicker(activity, Uri.fromFile(picked));
        // Skip instead of save leads on to the filters screen.
        CustomHost.waitForScreen(activity, FragmentCustomImageEdit.class).requireView().findViewById(R.id.skip).performClick();

        FragmentCustomImageFilters filters = CustomHost.waitForScreen(activity, FragmentCustomImageFilters.class);
        RecyclerView list = filters.requireView().findViewById(R.id.filters_recyclerview);
        View loading = filters.requireView().findViewById(R.id.loadingView);
        // Filter positions 0, 8 and 9. Each is scrolled into view first, because the RecyclerView
        // binds only visible holders, and is then clicked.
        for (int index : new int[]{0, 8, 9}) {
            list.scrollToPosition(index);
            CustomHost.waitFor(() -> list.findViewHolderForAdapterPosition(index) != null);
            list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.filterPreview).performClick();
            // Waits for the loading view to hide after each filter, so the next click doesn't land
            // while the previous filter is still running.
            assertTrue(CustomHost.waitFor(() -> loading.getVisibility() == View.GONE));
        }
        filters.requireView().findViewById(R.id.save).performClick();

        assertTrue("the filtered image is saved as a theme",
                CustomHost.waitFor(() -> WallpaperStore.getInstance(activity).findWallpaper("custom_image_dusk.png") != null));
        File theme = new File(activity.getFilesDir(), "downloadedThemes/custom_image_dusk.png");
        // Blue shows that the saved image holds the last filter's pixels, not the original's or an
        // earlier filter's.
        assertEquals(Color.BLUE, CustomHost.centerColor(new File(theme, "previewLW.jpg")));
    }
}
