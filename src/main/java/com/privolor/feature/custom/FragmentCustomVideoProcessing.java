/*
 * Turns a user-trimmed video into a custom video wallpaper folder on disk. onViewCreated starts
 * the flow: startProcessing checks FFmpeg support, loadSettings reads the trim range, frame size
 * and source from default shared preferences and creates a fresh output folder, and
 * generatePreviewAndTrim saves a cropped JPEG preview of the start frame and reads the bitrate.
 * runTrimCommand then runs an FFmpeg scale-and-trim into movie.mp4 while showing a percentage. On
 * success a config.json is written and bus events move the app to the local tab with the new item;
 * errors show a dialog whose OK posts a screen change. onDestroy kills an unfinished task and
 * deletes its folder.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.app.ThemeFileUtils;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCustomVideoProcessing extends BaseFragment implements TitleProvider {

    private Uri inputUri;
    private String inputPath;
    /**
     * Trim bounds in milliseconds and target frame size in pixels, filled by loadSettings; endMs
     * is expected to exceed startMs, since the -t value and the progress ratio both use the
     * difference.
     */
    private int startMs, endMs, width, height;
    private FFmpeg ffmpeg;
    /**
     * Handle of the running FFmpeg command; onDestroy uses it to tell whether the job is still
     * running.
     */
    private FFtask ffmpegTask;

    /**
     * Per-run folder under downloadedThemes/ named after outputName; it receives previewLW.jpg,
     * movie.mp4 and config.json.
     */
    private File outputDir;
    /**
     * Timestamped name that is also posted on the bus as the new item's tag and used as the action
     * options title.
     */
    private String outputName;
    /**
     * Activity-scoped, so resetAction acts on state shared with other fragments of the same
     * activity.
     */
    private CustomMainViewModel viewModel;

    private TextView progressPercentView;

    /**
     * Read from the retriever's metadata as an integer and passed unchanged to ffmpeg's -b:v.
     */
    private int bitrate;
    /**
     * Base fraction of the progress display, to which ffmpeg's elapsed share is added; reset to 0
     * for each run.
     */
    private float progress;

    /**
     * Non-cancelable, so the only way out is OK, which leaves the screen through navigateHome.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Error");
        builder.setMessage("Processing could not be completed. Please try again");

        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            navigateHome();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showUnsupportedExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Not Supported");
        builder.setMessage("Device Not Supported");
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            navigateHome();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getLayoutId() {
        // DetailLayoutConfig.flagE picks between two layouts; both need a
        // customVideoProgressPercent view, which onViewCreated looks up.
        return DetailLayoutConfig.fetch().flagE ?
                R.layout.fragment_custom_video_processing_redesign : R.layout.fragment_custom_video_processing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity rather than this fragment, so onDestroy can still call
        // resetAction on it.
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only when a task was started and has not completed is it killed with
        // killRunningProcesses. The output folder is then deleted and the shared action reset.
        if (ffmpeg != null && ffmpegTask != null) {
            if (!ffmpegTask.isProcessCompleted()) {
                ffmpeg.killRunningProcesses(ffmpegTask);
                ImageUtils.deleteRecursively(outputDir);
                viewModel.resetAction();
            }
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        progressPercentView = root.findViewById(R.id.customVideoProgressPercent);
        // Processing starts as soon as the view exists, so each new view starts another run with
        // its own output folder.
        start();
    }

    private void writeConfigFile() {
        String configPath = outputDir.getAbsolutePath() + "/config.json";

        JSONObject config = new JSONObject();
        // A JSONException here is only logged; the file is still written with whatever keys were
        // put.
        try {
            config.put("type", "video");
            config.put("fade_enabled", true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(configPath);
            // Write errors are only logged and not reported, so onFinish carries on with the
            // success steps either way.
            out.write(config.toString().getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally so the stream is released even when write throws.
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void runTrimCommand() {
        String outputPath = outputDir.getAbsolutePath() + "/movie.mp4";

        // Example: startMs 2500 and endMs 9800 give -ss 2 and -t 7, because both are integer
        // divisions by 1000 that drop the fractions; audio is dropped with -an, video is
        // re-encoded as mpeg4 scaled to width:height, and -y overwrites an existing movie.mp4.
        final String[] cmd = new String[]{"-y", "-i", inputPath, "-vf", "scale=" + width + ":" + height, "-an", "-vcodec",
                "mpeg4", "-b:v", "" + bitrate, "-ss", "" + startMs / 1000, "-t", "" + (endMs - startMs) / 1000, outputPath};


        // Reset so a new run does not carry over the previous base fraction.
        progress = 0;
        ffmpegTask = ffmpeg.execute(cmd, new nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler() {
            // Set by onFailure and read in onFinish to choose between cleanup and the success
            // steps.
            private boolean failed;

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(String message) {
                // extract the elapsed "time=" value from the progress output
                Pattern timePattern = Pattern.compile("(?<=time=)[\\d:.]*");
                Scanner sc = new Scanner(message);
                String match = sc.findWithinHorizon(timePattern, 0);
                if (match != null) {
                    String[] matchSplit = match.split(":");
                    // Converts hh:mm:ss.xx to milliseconds and divides by the trim length, giving
                    // the fraction done; e.g. time=00:00:03.65 with a 7300 ms trim gives 3650 /
                    // 7300 = 0.5.
                    float timeInSeconds = (Integer.parseInt(matchSplit[0]) * 3600 + Integer.parseInt(matchSplit[1]) * 60 + Float.parseFloat(matchSplit[2])) * 1000 / (endMs - startMs);

                    // While ffmpeg still reports time 0 and the trim starts later in the clip, the
                    // base grows by startMs / endMs / (2 * startMs / 1000) per message; e.g.
                    // startMs 2000 and endMs 10000 add 0.2 / 4 = 0.05 each time.
                    if (timeInSeconds == 0 && startMs > 0) {
                        progress += (float) startMs / endMs / ((startMs * 2f) / 1000);
                    }

                    // Adds the done share of what the base leaves: base 0.05 and fraction 0.6 give
                    // 0.05 + 0.6 * 0.95 = 0.62, shown as 62%; the result is not stored back into
                    // progress.
                    float newProgress = progress + timeInSeconds * (1 - progress);

                    progressPercentView.setText(String.format("%.0f%%", 100 * newProgress));
                }
            }

            @Override
            public void onFailure(String message) {
                // Only records the failure; cleanup and the dialog wait for onFinish.
                failed = true;
            }

            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFinish() {
                if (getContext() == null) { // fragment is no longer attached
                    ImageUtils.deleteRecursively(outputDir);
                    return;
                }
                // A failed run removes its folder and clears the shared action before the error
                // dialog appears.
                if (failed) {
                    ImageUtils.deleteRecursively(outputDir);
                    viewModel.resetAction();
                    showErrorDialog();
                    return;
                }
                // config.json is written only on this success path, after ffmpeg has finished
                // movie.mp4.
                writeConfigFile();
                EventLogger.logCtProcessing("video", "finished");
                viewModel.resetAction();
                // Posted in this order: the new item's tag, the main pager screen, the local tab,
                // then action options titled with outputName.
                BusUtils.getBus().post(new ApkStatusListener.PackageTagEvent(outputName));
                BusUtils.getBus().post(Screen.MainPager);
                BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
                BaseActivity.ActionOptions.ActionOptionsBuilder optionsBuilder = BaseActivity.ActionOptions.builder();
                optionsBuilder.setTitle(outputName);
                optionsBuilder.setEnabled(true);
                BusUtils.getBus().post(optionsBuilder.build());

                UiEvents.logFlurryEvent(UiEvents.clwSuccess);
            }
        });
    }

    private void generatePreviewAndTrim() {
        // A width or height of 0, the preference default, skips straight to the error dialog at
        // the end.
        if (width > 0 && height > 0) {

            String previewPath = outputDir.getAbsolutePath() + "/previewLW.jpg";

            final int previewWidth = 540;
            final int previewHeight = 839;
            int cropWidth = width;
            int cropHeight = height;
            float scale;
            Bitmap bitmap;
            // Crops a centred region with the 540:839 preview ratio, then scales it to that size;
            // e.g. 1080x1920 has ratio 0.5625, below 0.6436, so scale = 540 / 1080 = 0.5,
            // cropHeight = 1678, the top offset is 121, and the output is 540x839.
            if ((float) cropWidth / cropHeight > (float) previewWidth /
                    previewHeight) {
                // A source wider than the preview is fitted by height instead, and its width is
                // cropped.
                scale = (previewHeight) /
                        (float) cropHeight;
                cropWidth = (int) (previewWidth / scale);
            } else {
                scale = previewWidth /
                        (float) cropWidth;
                cropHeight =
                        (int) (previewHeight / scale);
            }

            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(inputPath);
            } catch (IllegalArgumentException e) {
                // A path the retriever rejects ends processing here, with the error dialog and no trim.
                ImageUtils.deleteRecursively(outputDir);
                showErrorDialog();
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // getFrameAtTime takes microseconds, hence startMs * 1000, so the preview shows the
            // frame at the trim start.
            Bitmap frameBitmap = retriever.getFrameAtTime(startMs * 1000);
            bitmap =
                    Bitmap.createBitmap(frameBitmap, (width - cropWidth) /
                            2, (height - cropHeight) /
                            2, cropWidth, cropHeight, matrix,
                            true);
            // createBitmap can return the source itself, so the frame is recycled only when a
            // separate bitmap was made.
            if (bitmap != frameBitmap) frameBitmap.recycle();


            FileOutputStream out = null;
            try {
                out = new FileOutputStream(previewPath);
                // JPEG at quality 80; a failure here is only logged, and trimming still goes
                // ahead.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The preview is on disk by now, so the bitmap's pixels are released.
            bitmap.recycle();


            // This is read before runTrimCommand, which passes it to -b:v. A missing value makes
            // parseInt throw, and startProcessing catches that and shows the error dialog.
            bitrate = Integer.parseInt(retriever.extractMetadata(20));
            // Returns right after the asynchronous ffmpeg job starts; completion is handled in its
            // onFinish.
            runTrimCommand();
            return;
        }
        showErrorDialog();
    }

    /**
     * The FFmpeg instance is fetched once and reused. Any exception from settings, preview or trim
     * start ends processing here with the error dialog.
     */
    private void startProcessing() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(getActivity());
            }
            // On an unsupported device no settings are read and no folder is made; only the
            // unsupported dialog is shown.
            if (ffmpeg.isSupported()) {
                loadSettings();
                generatePreviewAndTrim();
            } else {
                showUnsupportedExceptionDialog();
            }
        } catch (Exception e) {
            // outputDir is still null if the exception came before loadSettings created it.
            if (outputDir != null) ImageUtils.deleteRecursively(outputDir);
            showErrorDialog();
        }
    }

    private void loadSettings() {

        // Missing keys fall back to an empty string or 0.
        inputUri =
                Uri.parse(PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("custom_video_input_uri", ""));

        startMs = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("custom_video_start_pos", 0);
        endMs = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("custom_video_end_pos", 0);
        width = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("custom_video_width", 0);
        height = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("custom_video_height", 0);

        inputPath = ImageUtils.getFilePath(getActivity(), inputUri);

        // currentTimeMillis keeps each run's folder and item name distinct from earlier runs.
        outputName = "com.privolor.livewallpaper.custom_video_" + System.currentTimeMillis();
        String downloadedDirPath =
                ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/").getAbsolutePath();
        outputDir = new File(downloadedDirPath + "/" + outputName);
        // Created up front because the preview, trim and config steps all write into it.
        if (!outputDir.exists()) outputDir.mkdirs();
    }

    private void start() {
        startProcessing();
    }

    private void navigateHome() {
        // Both dialogs' OK buttons leave the screen through this bus event.
        BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

}
