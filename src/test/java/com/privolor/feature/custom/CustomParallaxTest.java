/*
 * Covers the parallax creator. openEditorOnABackground reaches the editor from the hub with a red
 * picked background. addLayer goes from the editor's last list tile through the layer gallery and
 * a picked file back to the editor. The first test adds two layers, reorders them through the
 * touch callback, and checks the written config, layer files and preview. The second turns off the
 * new hint system before start and searches the window for the hint overlay's text; each test
 * needs CustomHost.start first, and tearDown stops the host.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.WallpaperStore;
import com.privolor.ftue.FtueOverlayView;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.adapter.CustomParallaxLayersAdapter;
import com.privolor.ui.adapter.CustomParallaxTouchCallback;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomParallaxTest {

    @After
    public void tearDown() {
        CustomHost.stop();
    }

    /** The editor as the user opens it: the creator hub's parallax button, then a red background picked on the device. */
    private static FragmentCustomParallaxEditor openEditorOnABackground(MainActivity activity) throws Exception {
        CustomHost.grantStorage(activity);
        // A red background lets centerColor tell it apart from the green and blue layers in the
        // saved files.
        File background = CustomHost.writeImage(new File(activity.getCacheDir(), "gallery"), "sky.png", Color.RED, 80, 120);
        FragmentCustomParallaxAddBackground add = CustomHost.openFromHub(activity, R.id.createCustomParallaxButton, FragmentCustomParallaxAddBackground.class);
        add.requireView().findViewById(R.id.customParallaxAddBackgroundButton).performClick();
        CustomHost.answerPicker(activity, Uri.fromFile(background));
        return CustomHost.waitForScreen(activity, FragmentCustomParallaxEditor.class);
    }

    /**
     * Adds one layer through the layer list's "add layer" tile: the layer gallery, then its
     * "personal" button and a picked image.
     */
    private static FragmentCustomParallaxEditor addLayer(MainActivity activity, FragmentCustomParallaxEditor editor, File image) {
        RecyclerView layers = editor.requireView().findViewById(R.id.customParallaxImagesRecycler);
        // The add tile is the last item, so its position is the count minus one; with only the
        // background in the list it is 1.
        int addTile = layers.getAdapter().getItemCount() - 1;
        // Scrolled first, because the RecyclerView holds views only for visible positions.
        layers.scrollToPosition(addTile);
        CustomHost.waitFor(() -> layers.findViewHolderForAdapterPosition(addTile) != null);
        layers.findViewHolderForAdapterPosition(addTile).itemView.performClick();
        FragmentCustomParallaxGallery gallery = CustomHost.waitForScreen(activity, FragmentCustomParallaxGallery.class);
        gallery.requireView().findViewById(R.id.customParallaxGalleryOpenPersonal).performClick();
        CustomHost.answerPicker(activity, Uri.fromFile(image));
        // Looks up the editor again after the picker rather than reusing the old reference,
        // because the fragment on top may be a new instance.
        return CustomHost.waitForScreen(activity, FragmentCustomParallaxEditor.class);
    }

    /**
     * A background and two layers picked on the device, the last layer
     * dragged before the other, Create: a parallax theme whose config lists the layers in the
     * editor's order, the background first and steady.
     */
    @Test
    public void layersBecomeAParallaxThemeInTheEditorsOrder() throws Exception {
        MainActivity activity = CustomHost.start();
        FragmentCustomParallaxEditor editor = openEditorOnABackground(activity);

        File gallery = new File(activity.getCacheDir(), "gallery");
        editor = addLayer(activity, editor, CustomHost.writeImage(gallery, "hills.png", Color.GREEN, 80, 120));
        // After two layers the list is background at 0, hills at 1, moon at 2 and the add tile at
        // 3.
        editor = addLayer(activity, editor, CustomHost.writeImage(gallery, "moon.png", Color.BLUE, 80, 120));

        RecyclerView layers = editor.requireView().findViewById(R.id.customParallaxImagesRecycler);
        // Waits until position 2 is bound, because the drags below need holders for positions 0 to
        // 2.
        CustomHost.waitFor(() -> layers.findViewHolderForAdapterPosition(2) != null);
        CustomParallaxLayersAdapter adapter = (CustomParallaxLayersAdapter) layers.getAdapter();
        assertEquals(4, adapter.getItemCount());
        // A drag as ItemTouchHelper reports it: the moon onto the hills; then the moon onto the
        // background, which keeps its place.
        CustomParallaxTouchCallback drag = new CustomParallaxTouchCallback(adapter);
        // Moon from 2 onto hills at 1: the order becomes background, moon, hills.
        drag.onMove(layers, layers.findViewHolderForAdapterPosition(2), layers.findViewHolderForAdapterPosition(1));
        // A zero timeout runs one pass of the main looper, so the adapter's update is laid out and
        // position 1 holds the moon before the next lookup.
        CustomHost.waitFor(() -> true, 0);
        // Moon onto the background at 0: the background must stay first, so the order remains
        // background, moon, hills.
        drag.onMove(layers, layers.findViewHolderForAdapterPosition(1), layers.findViewHolderForAdapterPosition(0));
        editor.requireView().findViewById(R.id.customParallaxCreateButton).performClick();

        // The folder name is this prefix plus a suffix the test does not fix, so themeDir matches
        // by prefix.
        String prefix = "com.privolor.livewallpaper.custom_parallax_";
        assertTrue(CustomHost.waitFor(() -> {
            File theme = CustomHost.themeDir(activity, prefix);
            return theme != null && WallpaperStore.getInstance(activity).findWallpaper(theme.getName()) != null;
        }));
        File theme = CustomHost.themeDir(activity, prefix);
        JSONObject config = new JSONObject(CustomHost.read(new File(theme, "config.json")));
        assertEquals("parallax2d", config.getString("type"));
        JSONArray json = config.getJSONObject("config").getJSONArray("layers");
        assertEquals(3, json.length());
        // Each layer is saved under its list index plus .png; oz drops by 125 per layer (250, 125,
        // 0), and only the background at index 0 has steady set to 1.
        for (int i = 0; i < 3; i++) {
            assertEquals(i + ".png", json.getJSONObject(i).getString("filename"));
            assertEquals(250 - i * 125, json.getJSONObject(i).getInt("oz"));
            assertEquals(i == 0 ? 1 : 0, json.getJSONObject(i).getInt("steady"));
        }
        // Expected colors in editor order after the drags: red background, blue moon, green hills.
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < 3; i++) {
            assertEquals(colors[i], CustomHost.centerColor(new File(theme, i + ".png")));
        }
        assertTrue(new File(theme, "previewLW.jpg").length() > 0);
    }

    /**
     * The editor's first hint reaches the main screen's hint overlay, which shows it over
     * the screen. The overlay's hints are turned on as the old hint system has them (the first
     * commit's default is the new hint system, under which the overlay shows none).
     */
    @Test
    public void editorsHintShowsOverTheScreen() throws Exception {
        // Set before start, so the setting is already in place when the activity and its hint
        // overlay come up.
        com.privolor.feature.Config.USE_NEW_HINT_SYSTEM.setEnabled(false);
        MainActivity activity = CustomHost.start();
        openEditorOnABackground(activity);

        String addLayer = activity.getString(R.string.ftue_hint_message_parallax_add_layer);
        assertTrue("hint shown", CustomHost.waitFor(() -> shownText(overlay(activity.getWindow().getDecorView()), addLayer)));
    }

    /**
     * Depth-first search from the decor view for the first FtueOverlayView; it returns null while
     * none is attached, and waitFor simply retries.
     */
    private static FtueOverlayView overlay(View view) {
        if (view instanceof FtueOverlayView) return (FtueOverlayView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FtueOverlayView found = overlay(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shownText(ViewGroup overlay, String text) {
        // Only the overlay's direct children are checked, and a null overlay gives false. isShown
        // needs the view and all its ancestors to be visible, so a hidden hint doesn't count.
        for (int i = 0; overlay != null && i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            // contentEquals compares against the TextView's CharSequence, which may be styled text
            // rather than a String.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText()) && child.isShown()) return true;
        }
        return false;
    }
}
