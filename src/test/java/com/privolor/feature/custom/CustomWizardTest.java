/*
 * Exercises the custom wizard through its real screens. FakeMediaStore supplies the gallery,
 * CustomHost opens Screen.CustomWizardStart, and the tests click a grid row, the type-chooser
 * dialog and the image editor's Save. The first test checks the image theme written under
 * downloadedThemes and registered in WallpaperStore. The second test places an autocreated theme,
 * then blocks its destination with a plain file so the copy fails, and checks that the source is
 * left in place.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.WallpaperStore;
import com.privolor.feature.custom.wizard.CustomWizardStartFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed qualifiers keep the grid's layout, and so which rows are bound, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomWizardTest {

    @After
    public void tearDown() {
        // CustomHost is stopped after every test so the activity and its state do not carry over
        // into the next test.
        CustomHost.stop();
    }

    /**
     * The wizard (Screen.CustomWizardStart) lists the gallery's image; the image, then
     * "image" in the type chooser, then Save: an image theme.
     */
    @Test
    public void wizardTurnsAGalleryImageIntoImageTheme() throws Exception {

        MainActivity activity = CustomHost.start();
        CustomHost.grantStorage(activity);
        // Writes an 80x120 green PNG and lists it as the store's only external image, with no
        // videos.
        File photo = CustomHost.writeImage(new File(activity.getCacheDir(), "DCIM"), "holiday.png", Color.GREEN, 80, 120);
        FakeMediaStore.install(new String[]{photo.getPath()}, new String[0]);
        CustomWizardStartFragment wizard = CustomHost.open(activity, Screen.CustomWizardStart, CustomWizardStartFragment.class);
        RecyclerView grid = wizard.requireView().findViewById(R.id.custom_wizard_media_list);
        // The grid fills asynchronously; the wait lasts until it is visible and some bound row
        // holds an image preview.
        assertTrue(CustomHost.waitFor(() -> grid.getVisibility() == android.view.View.VISIBLE && imageRow(grid) >= 0));
        // imageRow is called again because findViewHolderForAdapterPosition only returns rows that
        // are bound at this moment.
        grid.findViewHolderForAdapterPosition(imageRow(grid)).itemView.performClick();

        // The type chooser is added to the wizard's child fragment manager under this tag, and the
        // next line reads it from that same manager.
        CustomHost.waitFor(() -> wizard.getChildFragmentManager().findFragmentByTag("CustomWizardTypeChooser") != null);
        androidx.fragment.app.DialogFragment chooser = (androidx.fragment.app.DialogFragment)
                wizard.getChildFragmentManager().findFragmentByTag("CustomWizardTypeChooser");
        // requireDialog is used because the create-image button lives in the dialog's window, not
        // in the fragment's view.
        chooser.requireDialog().findViewById(R.id.customWizardChooserCreateImage).performClick();

        FragmentCustomImageEdit edit = CustomHost.waitForScreen(activity, FragmentCustomImageEdit.class);
        edit.requireView().findViewById(R.id.save).performClick();
        // The saved theme is named "custom_image_" followed by the picked file's name.
        assertTrue(CustomHost.waitFor(() -> WallpaperStore.getInstance(activity).findWallpaper("custom_image_holiday.png") != null));
        File theme = new File(activity.getFilesDir(), "downloadedThemes/custom_image_holiday.png");
        // This compares exact strings, so any change in key order or whitespace in config.json
        // fails it.
        assertEquals("{\"type\":\"image\"}", CustomHost.read(new File(theme, "config.json")));
        // The preview's centre pixel must still be the picked image's green.
        assertEquals(Color.GREEN, CustomHost.centerColor(new File(theme, "previewLW.jpg")));
    }

    /**
     * Save, then Yes, on an autocreated card while its copy to downloadedThemes/ fails (a file
     * sits where the theme folder goes): the autocreated wallpaper is kept.
     */
    @Test
    public void failedSaveKeepsAutocreatedWallpaper() throws Exception {
        MainActivity activity = CustomHost.start();
        CustomHost.grantStorage(activity);
        // An autocreated image theme with a preview and a config is seeded under
        // autocreatedThemes.
        File autocreated = new File(activity.getFilesDir(), "autocreatedThemes/com.privolor.livewallpaper.custom_image_sunset");
        CustomHost.writeImage(autocreated, "previewLW.jpg", Color.RED, 80, 120);
        java.nio.file.Files.write(new File(autocreated, "config.json").toPath(), "{\"type\":\"image\"}".getBytes());
        // A plain file sits at the path the theme folder would take in downloadedThemes, so no
        // directory can be created there.
        File blocker = new File(activity.getFilesDir(), "downloadedThemes/com.privolor.livewallpaper.custom_image_sunset");
        blocker.getParentFile().mkdirs();
        java.nio.file.Files.write(blocker.toPath(), new byte[]{1});
        File photo = CustomHost.writeImage(new File(activity.getCacheDir(), "DCIM"), "holiday.png", Color.GREEN, 80, 120);
        FakeMediaStore.install(new String[]{photo.getPath()}, new String[0]);

        CustomWizardStartFragment wizard = CustomHost.open(activity, Screen.CustomWizardStart, CustomWizardStartFragment.class);
        RecyclerView grid = wizard.requireView().findViewById(R.id.custom_wizard_media_list);
        // Adapter row 0 holds a nested autocreated_list; the wait lasts until that inner list has
        // at least one card.
        assertTrue(CustomHost.waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null
                && ((RecyclerView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.autocreated_list)).getChildCount() > 0));
        RecyclerView cards = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.autocreated_list);
        cards.getChildAt(0).findViewById(R.id.autocreated_wlp_save).performClick();
        // The latest dialog is the confirmation that Save opens, cast to the AppCompat AlertDialog
        // to reach its positive button.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closing marks the end of the save attempt, so the check below runs after it.
        assertTrue(CustomHost.waitFor(() -> !dialog.isShowing()));

        // The failed copy must not remove the autocreated source.
        assertTrue("the autocreated wallpaper is kept", new File(autocreated, "previewLW.jpg").exists());
    }

    /** The adapter row that shows an image, or -1. */
    private static int imageRow(RecyclerView grid) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // Rows are matched by the holder's simple class name as a string, so renaming that
            // class makes this helper return -1. Unbound rows give a null holder and are skipped.
            if (holder != null && holder.getClass().getSimpleName().equals("ImagePreviewHolder")) return i;
        }
        return -1;
    }
}
