/*
 * Drives the custom-video flow from start to end under Robolectric. Each test starts MainActivity
 * through CustomHost, then uses pickVideo to walk the hub, the add-file screen and the system
 * picker to the editor. It then calls the VideoView's prepared callback itself with a stub
 * MediaPlayer, which gives the editor the clip's size and length. From there a test either presses
 * the process button and waits for the theme folder and its WallpaperStore entry, or drives the
 * RangeSeekBar with synthetic touches. Frames and metadata come from ShadowMediaMetadataRetriever
 * entries keyed by file path, so they are registered before the file is picked.
 */
package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.privolor.app.WallpaperStore;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Fixed screen qualifiers give every run the same layout, so the view sizes that drag turns into
 * touch coordinates do not vary between machines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomVideoTest {

    @After
    public void tearDown() {
        // @After runs even when a test fails, so CustomHost is always stopped before the next test
        // starts its own activity.
        CustomHost.stop();
    }

    /** The player the system hands to onPrepared once the picked video is loaded. */
    private static MediaPlayer prepared(int width, int height, int durationMs) {
        // Only width, height and duration are overridden, so each test decides the three numbers
        // the editor sees when the video is prepared.
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }

            @Override
            public int getDuration() {
                return durationMs;
            }
        };
    }

    /** Opens the video creator from the hub and picks the file; returns the editor. */
    private static FragmentCustomVideoEditor pickVideo(MainActivity activity, File video) {
        // Storage is granted before the hub is opened, so a permission prompt cannot come between
        // the click and the picker.
        CustomHost.grantStorage(activity);
        FragmentCustomVideoAddFile add = CustomHost.openFromHub(activity, R.id.createCustomVideoButton, FragmentCustomVideoAddFile.class);
        add.requireView().findViewById(R.id.customAddVideoButton).performClick();
        // answerPicker returns the chooser the app started and answers it with the file's URI; the
        // real picker intent sits inside it as EXTRA_INTENT, and the next lines unwrap and check
        // it.
        Intent chooser = CustomHost.answerPicker(activity, Uri.fromFile(video));
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // The editor only appears after the picked URI is delivered, so the helper waits for that
        // screen instead of looking it up at once.
        return CustomHost.waitForScreen(activity, FragmentCustomVideoEditor.class);
    }

    /** A 2 s video picked, cut by ffmpeg into a video theme that the Local list shows. */
    @Test
    public void pickedVideoIsCutIntoVideoTheme() throws Exception {
        MainActivity activity = CustomHost.start();
        File dir = new File(activity.getCacheDir(), "videos");
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        // This needs an ffmpeg binary on the test machine's PATH. The lavfi colour source writes a
        // 2 s, 64x64 solid red clip in yuv420p.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=2",
                "-pix_fmt", "yuv420p", video.getPath()).redirectErrorStream(true).start();
        // waitFor returns false on timeout, and the && reads exitValue only after the process has
        // ended, since exitValue throws while it still runs.
        assertTrue(ffmpeg.waitFor(1, TimeUnit.MINUTES) && ffmpeg.exitValue() == 0);
        // What the platform's media framework reads from the file.
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The red frame registered at time 0 is the frame the app can read back when it builds the
        // preview.
        frame.eraseColor(Color.RED);
        // Shadow entries are matched by path string, so this must be the same path the app gets
        // back from Uri.fromFile(video).
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 20, "100000");

        FragmentCustomVideoEditor editor = pickVideo(activity, video);
        VideoView player = editor.requireView().findViewById(R.id.videoView);
        // Checks that the editor loaded exactly the picked file and not a copy or another URI.
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        // Robolectric's VideoView never prepares on its own; calling the listener with a 64x64,
        // 2000 ms player is what lets the editor set up its range and enable processing.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(64, 64, 2000));
        editor.requireView().findViewById(R.id.customVideoProcessButton).performClick();

        // The wait ends only once the folder exists and the store also knows it by the folder's
        // name, because either one alone can appear while the save is still running.
        assertTrue(CustomHost.waitFor(() -> {
            File theme = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_video_");
            return theme != null && WallpaperStore.getInstance(activity).findWallpaper(theme.getName()) != null;
        }));
        File theme = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_video_");
        JSONObject config = new JSONObject(CustomHost.read(new File(theme, "config.json")));
        assertEquals("video", config.getString("type"));
        assertTrue(new File(theme, "movie.mp4").length() > 0);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(new File(theme, "previewLW.jpg").getPath()));
        // For a 2000 ms clip, the stored end position is the whole clip, 2000 ms.
        assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("custom_video_end_pos", 0));
    }

    /**
     * A picked file that ffmpeg cannot decode (the media framework still reads a frame and a
     * bitrate from it): the error dialog, and no video theme left behind.
     */
    @Test
    public void undecodableVideoShowsErrorAndLeavesNoTheme() throws Exception {
        MainActivity activity = CustomHost.start();
        File video = new File(activity.getCacheDir(), "broken.mp4");
        // Plain text bytes give ffmpeg nothing to decode, while the shadow entries below still
        // answer for this path as if it were a video.
        java.nio.file.Files.write(video.toPath(), "not a video".getBytes());
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 20, "100000");

        FragmentCustomVideoEditor editor = pickVideo(activity, video);
        shadowOf((VideoView) editor.requireView().findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(prepared(64, 64, 2000));
        editor.requireView().findViewById(R.id.customVideoProcessButton).performClick();

        // Until ffmpeg is done: the error dialog, or a theme folder given its config.json.
        String prefix = "com.privolor.livewallpaper.custom_video_";
        // The wait's result is not asserted: it stops on either outcome, and the assertions below
        // decide which one happened. A folder only counts once it has config.json, so a half-made
        // folder does not end the wait early.
        CustomHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || CustomHost.themeDir(activity, prefix) != null && new File(CustomHost.themeDir(activity, prefix), "config.json").exists());
        // No folder with the custom-video prefix may remain after the failure.
        assertNull(CustomHost.themeDir(activity, prefix));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Processing could not be completed. Please try again", message.getText().toString());
    }

    /** Presses the seek bar at one value and drags to another, as a finger does. */
    private static void drag(RangeSeekBar<?> bar, int fromMs, int toMs) throws Exception {
        // Uses RangeSeekBar's private normalizedToScreen through reflection, so touch x values
        // follow the bar's own padding and thumb geometry; renaming that method in the library
        // would break this helper.
        java.lang.reflect.Method toScreen = RangeSeekBar.class.getDeclaredMethod("normalizedToScreen", double.class);
        toScreen.setAccessible(true);
        // The bar is read as holding Integer values, so the cast only works for a bar built with
        // Integer bounds.
        int max = (Integer) bar.getAbsoluteMaxValue();
        // Values are normalised against the absolute maximum; with max 30000, 10000 ms becomes
        // 0.333 before it is mapped to pixels.
        float from = (Float) toScreen.invoke(bar, fromMs / (double) max);
        float to = (Float) toScreen.invoke(bar, toMs / (double) max);
        // Touching the vertical middle keeps every event inside the bar's bounds.
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // All three events share downTime t and are 50 ms apart, so the bar handles them as one
        // press, drag and release.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /**
     * The clip rule: a 40 s video offers a 30 s window with its middle 10 s chosen; dragging the
     * start back pulls the end along to keep at most 10 s, and dragging the end onto the start
     * keeps at least 1 s.
     */
    @Test
    public void clipStaysBetweenOneAndTenSeconds() throws Exception {
        MainActivity activity = CustomHost.start();
        File video = new File(activity.getCacheDir(), "long.mp4");
        // A single byte is enough, because the file is never decoded: only the prepared callback
        // below tells the editor its length.
        java.nio.file.Files.write(video.toPath(), new byte[]{0});
        FragmentCustomVideoEditor editor = pickVideo(activity, video);
        VideoView player = editor.requireView().findViewById(R.id.videoView);
        // A 640x360, 40000 ms clip is used here, longer than the 30 s window the bar offers.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(640, 360, 40000));
        RangeSeekBar<?> bar = editor.requireView().findViewById(R.id.rangeSeekBar);
        TextView start = editor.requireView().findViewById(R.id.videoStartPos);
        TextView end = editor.requireView().findViewById(R.id.videoEndPos);
        // The window is 30 s and the selection is its middle 10 s, from 10000 to 20000 ms.
        assertEquals(30000, bar.getAbsoluteMaxValue());
        assertEquals(10000, bar.getSelectedMinValue());
        assertEquals(20000, bar.getSelectedMaxValue());

        // Dragging the start thumb from 10000 to 0 would make the span 20 s, so the end is pulled
        // down to 10000 to keep it at 10 s. The labels show whole seconds, "0" and "10".
        drag(bar, 10000, 0);
        assertEquals(0, bar.getSelectedMinValue());
        assertEquals(10000, bar.getSelectedMaxValue());
        assertEquals("0", start.getText().toString());
        assertEquals("10", end.getText().toString());

        // The end thumb now sits at 10000 and is dragged to 200 ms; that would leave a 0.2 s span,
        // so the end stops at 1000 to keep at least 1 s.
        drag(bar, 10000, 200);
        assertEquals(0, bar.getSelectedMinValue());
        assertEquals(1000, bar.getSelectedMaxValue());
        assertEquals("1", end.getText().toString());
    }
}
