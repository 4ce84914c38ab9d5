package com.privolor.feature.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import com.privolor.app.WallpaperStore;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomVideoTest {

    @After
    public void tearDown() {
        CustomHost.stop();
    }

    /** The player the system hands to onPrepared once the picked video is loaded. */
    private static MediaPlayer prepared(int width, int height, int durationMs) {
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
        CustomHost.grantStorage(activity);
        FragmentCustomVideoAddFile add = CustomHost.openFromHub(activity, R.id.createCustomVideoButton, FragmentCustomVideoAddFile.class);
        add.requireView().findViewById(R.id.customAddVideoButton).performClick();
        Intent chooser = CustomHost.answerPicker(activity, Uri.fromFile(video));
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        return CustomHost.waitForScreen(activity, FragmentCustomVideoEditor.class);
    }

    /** Job 17: a 2 s video picked, cut by ffmpeg into a video theme that the Local list shows. */
    @Test
    public void pickedVideoIsCutIntoVideoTheme() throws Exception {
        MainActivity activity = CustomHost.start();
        File dir = new File(activity.getCacheDir(), "videos");
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=2",
                "-pix_fmt", "yuv420p", video.getPath()).redirectErrorStream(true).start();
        assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0);
        // What the platform's media framework reads from the file.
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), 20, "100000");

        FragmentCustomVideoEditor editor = pickVideo(activity, video);
        VideoView player = editor.requireView().findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(64, 64, 2000));
        editor.requireView().findViewById(R.id.customVideoProcessButton).performClick();

        assertTrue(CustomHost.waitFor(() -> {
            File theme = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_video_");
            return theme != null && WallpaperStore.getInstance(activity).findWallpaper(theme.getName()) != null;
        }, 30000));
        File theme = CustomHost.themeDir(activity, "com.privolor.livewallpaper.custom_video_");
        JSONObject config = new JSONObject(CustomHost.read(new File(theme, "config.json")));
        assertEquals("video", config.getString("type"));
        assertTrue(new File(theme, "movie.mp4").length() > 0);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(new File(theme, "previewLW.jpg").getPath()));
        assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("custom_video_end_pos", 0));
    }
}
