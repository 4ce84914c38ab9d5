/*
 * Builds a custom parallax theme folder on a background thread while the screen shows a
 * percentage. The worker copies the chosen images into a timestamped folder, resizes the first
 * image into a preview and writes config.json with each layer's file name. It adds to the shared
 * progress field as it goes, and a Handler loop on the UI thread reads that field every 100 ms. On
 * success it posts bus events that tag the new folder and switch to the local tab. Any failure
 * deletes the folder and resets the activity-scoped view model's action, as does leaving the
 * screen while the worker still runs.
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

import androidx.lifecycle.ViewModelProviders;

import com.privolor.app.ThemeFileUtils;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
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

public class FragmentCustomParallaxProcessing extends BaseFragment implements TitleProvider {
    private Handler handler;
    private Runnable progressUpdater;

    private float progress;
    private ArrayList<Uri> imageUris;
    private File folder;
    private String folderName;

    private TextView percentText;

    private CustomMainViewModel viewModel;
    private Thread worker;

    @Override
    public int getLayoutId() {
        return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_parallax_processing_redesign : R.layout.fragment_custom_parallax_processing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so resetAction here is seen by other fragments
        // that share it.
        viewModel = ViewModelProviders.of(this.getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        percentText = rootView.findViewById(R.id.customParallaxProgressPercent);

        progress = 0f;
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself before it updates the text, so the loop runs
                // until onDestroy removes it.
                handler.postDelayed(this, 100);
                // For example, progress 0.453 is shown as "45%".
                percentText.setText(String.format("%.0f%%", progress*100));
            }
        };
        handler.postDelayed(progressUpdater, 100);
        // This runs after the polling loop is scheduled, and onDestroy relies on it to have set
        // worker.
        startProcessing();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        // Only a worker that is still running is interrupted, and the half-built folder is
        // deleted.
        if (worker.isAlive()) {
            worker.interrupt();
            ImageUtils.deleteRecursively(folder);
            viewModel.resetAction();
        }
    }

    private void copyImagesToFolder() {
        for (int i=0; i<imageUris.size(); i++) {
            String srcPath = ImageUtils.getFilePath(getActivity(), imageUris.get(i));
            // Names are the list index plus the source extension, for example "0.jpg" and "1.png".
            // writeConfig builds the same names, so the two must stay in step.
            String dstPath = folder.getAbsolutePath() + "/" + i + "." + ImageUtils.getImageExtension(srcPath);
            ImageUtils.copyFileFromPath(srcPath, dstPath);
            // copyFileFromPath only logs a failed copy, such as an unreadable source.
            if (!new File(dstPath).isFile()) throw new IllegalStateException("Could not copy " + srcPath);
            // Copying accounts for 0.9 of the bar. With 3 images, each copy adds 0.3.
            progress += 0.9f/imageUris.size();
        }
    }

    private void writeConfig() {
        String configPath = folder.getAbsolutePath() + "/config.json";
        FileOutputStream out = null;
        JSONObject obj = new JSONObject();
        try {
            // A JSONException is only logged. The file then gets whatever obj holds at that point:
            // an empty object if parsing failed, or the parsed config with the file names set so
            // far.
            obj = new JSONObject(getArguments().getString("custom_parallax_config_json"));
            JSONObject config = obj.getJSONObject("config");
            JSONArray layers = config.getJSONArray("layers");
            for (int i=0; i<imageUris.size(); i++) {
                // The layers array needs at least as many entries as there are images, or this
                // throws and ends the loop.
                JSONObject layer = layers.getJSONObject(i);
                layer.put("filename", "" + i + "." + ImageUtils.getImageExtension(
                        ImageUtils.getFilePath(getActivity(), imageUris.get(i))));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            out = new FileOutputStream(configPath);
            out.write(obj.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // A write failure is rethrown so the worker's catch deletes the folder.
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void savePreview() {
        // The preview comes from the first image at 540x839. The three callbacks add 0.03 + 0.04 +
        // 0.03 = 0.1, which brings the bar from 0.9 to 1.0 when all of them fire.
        ImageUtils.resizeImage(
                ImageUtils.getFilePath(getActivity(), imageUris.get(0)),
                folder.getAbsolutePath() + "/previewLW.jpg",
                540, 839, true, new ImageUtils.ImageProcessCallback() {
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

        // The timestamp makes the folder name unique, and the name is later posted as the package
        // tag and the action title.
        folderName = "com.privolor.livewallpaper.custom_parallax_" + System.currentTimeMillis();
        String basePath = ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/")
                .getAbsolutePath();
        folder = new File(basePath + "/" + folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The list must have at least one entry, since removing index size-1 from an empty list
        // throws.
        imageUris = getArguments().getParcelableArrayList("custom_parallax_images_uri");
        // Drop the last entry of the list.
        imageUris.remove(imageUris.size() - 1);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception in any step skips the steps after it, deletes the folder, resets the
                // action and skips the finish handling below.
                try {
                    copyImagesToFolder();
                    savePreview();
                    writeConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                    ImageUtils.deleteRecursively(folder);
                    // The fragment may be detached by the time the worker ends, and then the UI
                    // reset is skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.resetAction();
                            }
                        });
                    }
                    return;
                }

                // Success path. The bus posts run on the UI thread in the order shown: tag the
                // folder, show the main pager, switch to the local tab, then enable the action
                // with the folder name as its title.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventLogger.logCtProcessing("parallax", "finished");
                            viewModel.resetAction();
                            BusUtils.getBus().post(new ApkStatusListener.PackageTagEvent(folderName));
                            BusUtils.getBus().post(Screen.MainPager);
                            BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
                            BaseActivity.ActionOptions.ActionOptionsBuilder options = BaseActivity.ActionOptions.builder();
                            options.setTitle(folderName);
                            options.setEnabled(true);
                            BusUtils.getBus().post(options.build());
                        }
                    });
                }
                // This is logged from the worker thread, even when the activity is gone.
                UiEvents.logFlurryEvent(UiEvents.clwSuccess);
            }
        });
        worker.start();
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }
}
