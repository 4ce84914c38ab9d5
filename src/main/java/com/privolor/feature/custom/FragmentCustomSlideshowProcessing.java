/*
 * Builds a custom slideshow wallpaper folder on a background thread while the screen shows a live
 * percentage. onCreateView starts a 100 ms UI loop that reads the shared progress field, then
 * calls startProcessing. That method creates a timestamped folder and runs saveSlideshowImages,
 * createPreview and writeConfig in that order. Images add up to 0.9 of progress and the preview
 * adds 0.1, so a full run reaches 100%. On success it posts bus events that tag the new theme and
 * switch to the local tab. On failure, or when the fragment is destroyed mid-run, the folder is
 * deleted and the view model's action is reset.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
import com.privolor.app.ThemeFileUtils;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCustomSlideshowProcessing extends BaseFragment implements TitleProvider {

    private CustomMainViewModel viewModel;
    private float progress;
    private Handler handler;
    private Runnable progressUpdater;
    private TextView progressText;
    private Thread processingThread;
    private ArrayList<Uri> imageUris;
    private String themeName;
    private File outputDir;

    @Override
    public int getLayoutId() {
        // A config flag picks the redesigned layout; both layouts must contain
        // customSlideshowProgressPercent.
        if (DetailLayoutConfig.fetch().flagE) {
            return R.layout.fragment_custom_slideshow_processing_redesign;
        }
        return R.layout.fragment_custom_slideshow_processing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        progressText = (TextView) root.findViewById(R.id.customSlideshowProgressPercent);
        progress = 0.0f;
        handler = new Handler();
        progressUpdater = new Runnable() {
            public void run() {
                // The runnable posts itself again before updating the text, so the loop repeats
                // every 100 ms until onDestroyView removes it; for example, progress 0.45 is shown
                // as "45%".
                handler.postDelayed(progressUpdater, 100);
                progressText.setText(String.format("%.0f%%", 100 * progress));
            }
        };
        handler.postDelayed(progressUpdater, 100);

        startProcessing();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // processingThread is created in startProcessing from onCreateView. A thread still running
        // here is interrupted, and its partial folder is removed so no incomplete theme is left
        // behind.
        if (processingThread.isAlive()) {
            processingThread.interrupt();
            ImageUtils.deleteRecursively(outputDir);
            viewModel.resetAction();
        }
    }

    private void saveSlideshowImages() {
        // The images share 0.9 of the bar equally, and each image's share is split 0.3/0.4/0.3
        // across load, resize and save. With 3 images the share is 0.3, so each image adds 0.09 +
        // 0.12 + 0.09.
        final float share = 0.9f / imageUris.size();
        for (int i = 0; i < imageUris.size(); i++) {

            // Files are named by list index (0.jpg, 1.jpg, …), which is the same naming
            // writeConfig records, and are bounded to 2048×2048.
            ImageUtils.resizeImage(ImageUtils.getFilePath(getActivity(), imageUris.get(i)),
                    outputDir.getAbsolutePath() + "/" + i + ".jpg", 2048, 2048, false, new ImageUtils.ImageProcessCallback() {
                        @Override
                        public void onPhotoLoaded() {
                            progress += share * 0.3f;
                        }

                        @Override
                        public void onPhotoResized() {
                            progress += share * 0.4f;
                        }

                        @Override
                        public void onPhotoSaved() {
                            progress += share * 0.3f;
                        }
                    });
            // resizeImage returns without writing when it cannot read the source.
            if (!new File(outputDir, i + ".jpg").isFile()) throw new IllegalStateException("Could not read image " + i);
        }
    }

    private void writeConfig() {
        // Writes a manifest listing one name per image, for example
        // {"type":"slideshow","images":["0.jpg","1.jpg"]} for two images.
        String filePath = outputDir.getAbsolutePath() + "/" + "config.json";
        String text;

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("type", "slideshow");
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < imageUris.size(); i++) {
                ImageUtils.getFilePath(getActivity(), imageUris.get(i));
                jsonArray.put(i + ".jpg");
            }
            jObject.put("images", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        text = jObject.toString();

        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(filePath);
            fo.write(text.getBytes());
        } catch (final Exception e) {
            e.printStackTrace();
            // Rethrowing makes the processing thread's catch block delete the folder instead of
            // leaving a theme without a config.
            throw new RuntimeException(e);
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void createPreview() {
        // The preview comes from the first remaining image at 540×839, and its three callbacks add
        // the last 0.1 of progress. With an empty list, get(0) throws and the failure path runs.
        ImageUtils.resizeImage(ImageUtils.getFilePath(getActivity(), imageUris.get(0)),
                outputDir.getAbsolutePath() + "/previewLW.jpg", 540, 839, true, new ImageUtils.ImageProcessCallback() {
                    @Override
                    public void onPhotoLoaded() {
                        progress += 0.03f;
                    }

                    @Override
                    public void onPhotoResized() {
                        progress += 0.04f;
                    }

                    @Override
                    public void onPhotoSaved() {
                        progress += 0.03f;
                    }
                });
    }

    private void startProcessing() {
        // The timestamp makes each run's name unique; the name serves as the folder name, the
        // package tag and the action bar title.
        themeName = "com.privolor.livewallpaper.custom_slideshow_" + System.currentTimeMillis();
        String processingPath = ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/").getAbsolutePath();
        outputDir = new File(processingPath + "/" + themeName);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        imageUris = getArguments().getParcelableArrayList("custom_slideshow_images_uri");
        // The first entry of the passed list is dropped, so 0.jpg comes from the list's second
        // element.
        imageUris.remove(0);
        processingThread = new Thread(new Runnable() {
            public void run() {
                // Images come first, then the preview, then the config. An exception in any step
                // skips the steps after it, deletes the folder, resets the action and skips the
                // completion steps below.
                try {
                    saveSlideshowImages();
                    createPreview();
                    writeConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                    ImageUtils.deleteRecursively(outputDir);
                    // The fragment may already be detached when the thread finishes, so UI work is
                    // posted only while an activity is attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                viewModel.resetAction();
                            }
                        });
                    }
                    return;
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            EventLogger.logCtProcessing("slideshow", "finished");
                            viewModel.resetAction();
                            BusUtils.getBus().post(new ApkStatusListener.PackageTagEvent(themeName));
                            BusUtils.getBus().post(Screen.MainPager);
                            BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
                            BusUtils.getBus().post(BaseActivity.ActionOptions.builder().setTitle(themeName).setEnabled(true).build());
                        }
                    });
                }
                // Runs outside the activity check, so success is logged even if the fragment has
                // detached.
                UiEvents.logFlurryEvent(UiEvents.clwSuccess);
            }
        });
        processingThread.start();
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }
}
