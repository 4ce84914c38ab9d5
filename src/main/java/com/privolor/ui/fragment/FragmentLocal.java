/*
 * Lists downloaded and user-made live wallpapers in a three-column grid and handles what happens
 * when one is picked, unlocked, rotated automatically or shared. Picking a wallpaper may pass
 * through askForPayment, which can unlock it with a rewarded video or gems, and ends by posting
 * action options on the shared event bus. The auto-change switch writes multiprocess preferences
 * and, when turned off, calls WaveLiveWallpaper.updateWallpaperService. Sharing a custom wallpaper
 * opens a popup; a background thread then builds a reduced copy in filesDir/sharedTheme, zips it
 * and uploads it as multipart, and each stage moves the shared shareProgress percentage that a
 * handler shows every 50 ms. Dismissing the popup stops the handler, the ffmpeg task, the thread
 * and the upload.
 */
package com.privolor.ui.fragment;

import com.squareup.otto.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.RewardedAdManager;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.config.AppConfig;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.data.LiveWallpaperCategory;
import com.privolor.feature.config.AutoSwitchWiggleConfig;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.config.ShopVariantConfig;
import com.privolor.feature.shop.UnlockVideoUnavailableDialog;
import com.privolor.feature.shop.UnlockWithVideoDialog;
import com.privolor.feature.shop.UnlockWithVideoViewModel;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.events.ActivityResultEvent;
import com.privolor.navigation.events.WallpaperAppliedEvent;
import com.privolor.network.CustomThemeApi;
import com.privolor.network.RetrofitFactory;
import com.privolor.network.UploadResult;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.service.WaveLiveWallpaper;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.adapter.LocalWallpaperAdapter;
import com.privolor.ui.adapter.LocalWallpaperAdapter2;
import com.privolor.utils.BusUtils;
import com.privolor.utils.DisplayUtils;
import com.privolor.utils.ImageUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onVisible, from MainPageFragment.IVisible, only logs the local screen event; the grid is loaded
 * in onViewCreated and rebuilt on bus events.
 */
public class FragmentLocal extends BaseFragment implements MainPageFragment.IVisible {

    private static final String TAG = FragmentLocal.class.getSimpleName();
    private static final int GRID_COLUMN_COUNT = 3;

    /**
     * Passed to loadInstalledAndCustomWallpapers: 1 gives one downloads category, while 2 or any
     * other value gives separate custom and downloaded categories.
     */
    private static final int LOAD_INSTALLED_CUSTOM_SINGLE_CATEGORY = 1;
    private static final int LOAD_INSTALLED_CUSTOM_TWO_CATEGORIES = 2;

    private static final float SHARE_PREVIEW_HEIGHT_DP = 187.0f;
    private static final float SHARE_PREVIEW_WIDTH_DP = 120.0f;
    /**
     * Chunk size for ProgressRequestBody.writeTo; archiveWallpaper declares its own local copy of
     * the same value.
     */
    private static final int BUFFER = 2048;

    private RecyclerView mWallpapersGrid;

    private RecyclerView.Adapter localWallpapersAdapter;

    List<LiveWallpaperCategory> categories;
    private AppAttrib appAttrib;
    private RewardedAdViewModel rewardedAdsViewModel;
    private UnlockWithVideoViewModel unlockWithVideoViewModel;
    private RewardedAdManager rewardedLoader;
    private SwitchCompat rotateWlpSwitch;
    /**
     * Starts with no permits and is fair: the share thread blocks in acquire until the ffmpeg
     * onFinish callback releases one, so the resized video is finished before zipping starts.
     */
    Semaphore semaphore = new Semaphore(0, true);
    /**
     * Set by rewardedAdRewardObserver when the ad grants its reward and consumed in onResume,
     * which then unlocks the wallpaper.
     */
    private boolean isRewardedVideoCompleted = false;
    // ffmpeg variables
    private FFmpeg ffmpeg;
    private FFtask ffTask;
    private Button negBtn;
    private Button posBtn;

    /**
     * Adds a black drawable covering the whole decor view to its overlay; dimAmount 0.5 gives
     * alpha (int)(255 * 0.5) = 127. Each call adds another drawable and clearDim removes them all
     * at once. ViewGroupOverlay exists from API 18, which is why callers check JELLY_BEAN_MR2.
     */
    private void applyDim(float dimAmount) {
        ViewGroup parent = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * dimAmount));
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.add(dim);
    }

    /**
     * The shortname "ocean" would give "com.privolor.livewallpaper.ocean".
     */
    private void applyPackage() {
        String packageName = "com.privolor.livewallpaper." + appAttrib.shortname;
        BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
        builder.setTitle(packageName);
        builder.setEnabled(true);
        // The options carry the package name as title and enabled set to true; this fragment does
        // not subscribe to them, so the applying is done by whatever receives them from the bus.
        BusUtils.getBus().post(builder.build());
    }

    /**
     * Writes filesDir/downloadedArchives/com.privolor.livewallpaper.<shortName>.zip. Exceptions are
     * only printed and the path is returned either way, so callers must not assume the file is
     * complete.
     */
    final String archiveWallpaper(File dir, String shortName) {
        File dest = new File(getContext().getFilesDir(), "downloadedArchives/");
        if (!dest.exists())
            dest.mkdirs();

        String zipFileName = dest.getAbsolutePath() + "/com.privolor.livewallpaper." + shortName + ".zip";

        try {
            final int BUFFER = 2048;
            FileOutputStream fos;
            ZipOutputStream zos;
            long totalFileSize = 0;

            List<File> files = new ArrayList();
            // Only plain files directly inside dir are archived; subdirectories and their contents
            // are skipped. A null listing, such as for a missing dir, leaves the list empty and
            // produces an archive with no entries.
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File f : dirFiles) {
                    if (!f.isDirectory()) {
                        files.add(f);
                        totalFileSize += f.length();
                    }
                }
            }
            fos = new FileOutputStream(zipFileName);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            byte[] data = new byte[BUFFER];

            for (int i = 0; i < files.size(); i++) {
                String origin = files.get(i).getAbsolutePath();
                FileInputStream fi = new FileInputStream(origin);
                BufferedInputStream bisp = new BufferedInputStream(fi, BUFFER);

                // Every entry is placed under one folder named "com.privolor.livewallpaper." plus
                // shortName.
                ZipEntry entry = new ZipEntry("com.privolor.livewallpaper." + shortName + "/" + origin.substring(origin.lastIndexOf("/") + 1));
                zos.putNextEntry(entry);
                int count;
                while ((count = bisp.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                    // Spreads the archive stage's share of progress over the bytes written, so all
                    // files together add 40 - createSharedPercent. For a slideshow (20) with
                    // 4000000 bytes in total, each full 2048-byte chunk adds 2048 * 20 / 4000000 ≈
                    // 0.01.
                    shareProgress += 1.0f * count * (40.0f - createSharedPercent) / totalFileSize;
                }
                bisp.close();
            }
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipFileName;

    }

    /**
     * Checks run in order: the wallpaper currently granted by RewardUtils and image wallpapers
     * unlock at once; a price of exactly 30 offers the rewarded-video dialog; any other price
     * offers a gem purchase. The first two record the shortname as purchased, so a later selection
     * of it skips this method.
     */
    private void askForPayment() {
        String currentRewardApp = RewardUtils.getCurrentRewardShortname(getContext());
        if (StringUtils.isNotEmpty(currentRewardApp) && appAttrib.shortname.equals(currentRewardApp)) {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
            applyPackage();
        } else if (appAttrib.isImage()) {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
            applyPackage();
        } else if (appAttrib.price == 30) {
            // Offer to unlock with ad
            showUnlockWithVideoDialog();
        } else {
            // Offer to unlock with gems
            showCanPurchaseDialog();
        }
    }

    /**
     * Enabling rotation needs hasAtLeastTwo and then hasMultipleNonUnityWallpapers to hold; the
     * first test that fails shows its own long toast, and false lets the caller uncheck the
     * switch.
     */
    private boolean canEnableAutoChangeWallpaper() {
        if (!InstalledWallpaperRepository.getInstance().hasAtLeastTwo()) {
            Toast.makeText(requireContext(), getString(R.string.auto_change_wlp_err_not_enough_downloaded_themes), Toast.LENGTH_LONG).show();
            return false;
        } else if (!InstalledWallpaperRepository.getInstance().hasMultipleNonUnityWallpapers()) {
            Toast.makeText(requireContext(), getString(R.string.auto_change_wlp_err_not_enough_libgdx_themes), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Clears every drawable in the decor view's overlay, not just the last dim, so a dim added by
     * another popup goes as well.
     */
    private void clearDim() {
        ViewGroup parent = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.clear();
    }

    /**
     * Turns rotation off, stamps the change time and stores the shortname of a selected wallpaper;
     * nothing is stored when no item reports itself selected, and the previous stored shortname
     * stays.
     */
    private void configDisableAutoSwitch() {
        MultiprocessPreferences.putBoolean(requireContext(), "prefs_switching_wallpapers_enabled", false);
        String nextShortname = null;
        MultiprocessPreferences.putLong(requireContext(), "prefs_switched_wallpapers_last_change_millis", System.currentTimeMillis());
        // The break leaves only the inner loop, so a selected item in a later category replaces
        // one found in an earlier category.
        for (LiveWallpaperCategory liveWallpaperCategory : categories) {
            for (LiveWallpaper item : liveWallpaperCategory.wallpapers) {
                if (item.isSelected(requireContext())) {
                    nextShortname = item.shortName;
                    break;
                }
            }
        }
        if (StringUtils.isNotEmpty(nextShortname)) {
            MultiprocessPreferences.putString(requireContext(), "prefs_switching_wallpapers_selected_shortname", nextShortname);
        }
    }

    /**
     * Runs on the share thread. Copies the preview, resizes each layer listed in config.json into
     * sharedTheme and writes a config with adjusted scales, adding up to createSharedPercent to
     * shareProgress. Errors call showShareErrorOnUiThread, which interrupts this thread so the
     * caller's isInterrupted check stops the share.
     */
    final void createParallaxSharedWallpaper(LiveWallpaper liveWallpaper) {

        File dest = new File(getContext().getFilesDir(), "sharedTheme");
        FileInputStream fis = null;
        FileOutputStream fos;
        ImageUtils.deleteRecursively(dest);
        dest.mkdirs();

        File source = new File(liveWallpaper.getPath());
        // totalFiles counts every entry of the source directory, preview and config.json included,
        // so the steps add up to createSharedPercent when the directory holds just those two plus
        // the layers. With three layers totalFiles is 5, and the preview, each layer and the
        // config each add 20 / 5 = 4.
        int totalFiles = source.listFiles() == null ? 0 : source.listFiles().length;
        String oldPath = liveWallpaper.getPath() + "/previewLW.jpg";
        String destPath = dest.getAbsolutePath() + "/previewLW.jpg";
        ImageUtils.copyFileFromPath(oldPath, destPath);
        shareProgress += (1f * createSharedPercent / totalFiles);

        JSONObject jsonObject = new JSONObject();

        try {
            File file = new File(liveWallpaper.getPath() + "/config.json");
            fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            String str = new String(data, "UTF-8");
            jsonObject = new JSONObject(str);

            JSONObject config = jsonObject.getJSONObject("config");
            JSONArray layers = config.getJSONArray("layers");
            float scaleRatio;

            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                String layerFilename = layer.getString("filename");
                // Each layer is resized with 1600 by 1600 limits; the three callbacks add 0.3, 0.4
                // and 0.3 of one file's step, a full step per layer.
                scaleRatio = ImageUtils.resizeImage(
                        liveWallpaper.getPath() + "/" + layerFilename,
                        dest.getAbsolutePath() + "/" + layerFilename,
                        1600,
                        1600,
                        false, new ImageUtils.ImageProcessCallback() {
                            @Override
                            public void onPhotoLoaded() {
                                shareProgress += (createSharedPercent * 0.3f / totalFiles);
                            }

                            @Override
                            public void onPhotoResized() {
                                shareProgress += (createSharedPercent * 0.4f / totalFiles);
                            }

                            @Override
                            public void onPhotoSaved() {
                                shareProgress += (createSharedPercent * 0.3f / totalFiles);
                            }
                        });

                double prevScale = layer.getDouble("scale");
                // The stored scale is divided by the ratio resizeImage returned; a scale of 1.0
                // with a ratio of 0.5 becomes 2.0.
                layer.put("scale", (float) prevScale / scaleRatio);
            }
        } catch (Exception ex) {
            showShareErrorOnUiThread();
        }

        // The config is written even after a failure above; if reading or parsing failed,
        // jsonObject is still the empty object created before the try.
        try {
            fos = new FileOutputStream(dest.getAbsolutePath() + "/config.json");
            try {
                fos.write(jsonObject.toString().getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        shareProgress += (1f * createSharedPercent / totalFiles);
    }

    /**
     * Copies the preview and config unchanged, each worth 5% of createSharedPercent, then starts
     * an ffmpeg resize that supplies the other 90%; with createSharedPercent 30 that is 1.5 + 1.5
     * + 27. Returns before the resize ends, so the caller waits on semaphore.
     */
    final void createSharedVideoWallpaper(LiveWallpaper liveWallpaper, int originalWidth, int originalHeight, int duration) {
        File dest = new File(getContext().getFilesDir(), "sharedTheme");
        ImageUtils.deleteRecursively(dest);
        dest.mkdirs();

        String oldPath = liveWallpaper.getPath() + "/previewLW.jpg";
        String destPath = dest.getAbsolutePath() + "/previewLW.jpg";
        ImageUtils.copyFileFromPath(oldPath, destPath);
        shareProgress += 0.05f * createSharedPercent;

        oldPath = liveWallpaper.getPath() + "/config.json";
        destPath = dest.getAbsolutePath() + "/config.json";
        ImageUtils.copyFileFromPath(oldPath, destPath);
        shareProgress += 0.05f * createSharedPercent;

        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(getActivity());
            }
            if (ffmpeg.isSupported()) {
                // Caps the longer side at 1280 and keeps the aspect ratio with integer math:
                // 1920x1080 becomes 1280x(1280 * 1080 / 1920) = 1280x720. A square video, or one
                // whose longer side is at most 1280, keeps its size.
                if (originalWidth > originalHeight && originalWidth > 1280) {
                    originalHeight = 1280 * originalHeight / originalWidth;
                    originalWidth = 1280;
                } else if (originalHeight > originalWidth && originalHeight > 1280) {
                    originalWidth = 1280 * originalWidth / originalHeight;
                    originalHeight = 1280;
                }
                executeResizeVideoCommand(liveWallpaper, originalWidth, originalHeight, duration);
            } else {
                // Without a supported binary no resize runs and semaphore is not released; the
                // dialog's OK dismisses the share popup, whose dismiss listener interrupts the
                // thread waiting in acquire.
                getActivity().runOnUiThread(this::showUnsupportedExceptionDialog);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Like the parallax variant, but config.json is copied unchanged and each file listed under
     * images is resized. Each file's step is createSharedPercent / totalFiles; four slides plus
     * preview and config give 20 / 6 per file.
     */
    final void createSlideshowSharedWallpaper(LiveWallpaper liveWallpaper) {
        File dest = new File(getContext().getFilesDir(), "sharedTheme");
        ImageUtils.deleteRecursively(dest);
        dest.mkdirs();
        File source = new File(liveWallpaper.getPath());
        int totalFiles = source.listFiles() == null ? 0 : source.listFiles().length;

        String oldPath = liveWallpaper.getPath() + "/previewLW.jpg";
        String destPath = dest.getAbsolutePath() + "/previewLW.jpg";
        ImageUtils.copyFileFromPath(oldPath, destPath);
        shareProgress += (1f * createSharedPercent / totalFiles);

        oldPath = liveWallpaper.getPath() + "/config.json";
        destPath = dest.getAbsolutePath() + "/config.json";
        ImageUtils.copyFileFromPath(oldPath, destPath);
        shareProgress += (1f * createSharedPercent / totalFiles);

        File file = new File(liveWallpaper.getPath() + "/config.json");
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            String str = new String(data, "UTF-8");
            JSONObject jsonObject = new JSONObject(str);

            JSONArray images = jsonObject.getJSONArray("images");

            for (int i = 0; i < images.length(); i++) {
                String slideFilename = images.getString(i);
                ImageUtils.resizeImage(
                        liveWallpaper.getPath() + "/" + slideFilename,
                        dest.getAbsolutePath() + "/" + slideFilename,
                        1600,
                        1600,
                        false, new ImageUtils.ImageProcessCallback() {
                            @Override
                            public void onPhotoLoaded() {
                                shareProgress += (createSharedPercent * 0.3f / totalFiles);
                            }

                            @Override
                            public void onPhotoResized() {
                                shareProgress += (createSharedPercent * 0.4f / totalFiles);
                            }

                            @Override
                            public void onPhotoSaved() {
                                shareProgress += (createSharedPercent * 0.3f / totalFiles);
                            }
                        });
            }
        } catch (Exception ex) {
            showShareErrorOnUiThread();
        }
    }

    private String readRewardedVideoAdUnit() {
        return getString(R.string.ads_rewarded_admob_unlock);
    }

    /**
     * Re-encodes movie.mp4 into sharedTheme at width by height. startProgress is captured first so
     * the callbacks set an absolute value instead of accumulating, and repeated status lines do
     * not count twice.
     */
    private void executeResizeVideoCommand(LiveWallpaper lw, int width, int height, final int duration) {
        final float startProgress = shareProgress;
        File dest = new File(getContext().getFilesDir(), "sharedTheme");
        String video = "movie.mp4";
        String src = lw.getPath() + "/" + video;
        String out = dest.getAbsolutePath() + "/" + video;
        // -y overwrites the output, -an drops audio, and the mpeg4 bitrate of 5242880 bit/s equals
        // the 5 * 1024 * 1024 threshold the share thread uses to decide whether to resize at all.
        final String[] cmd = new String[]{"-y", "-i", src, "-vf", "scale=" + width + ":" + height, "-an", "-vcodec", "mpeg4", "-b:v", "5242880", out};
        ffTask = ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                if (getContext() != null) {
                    shareProgress = startProgress + 0.9f * createSharedPercent;
                    semaphore.release();
                }
            }

            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onProgress(String message) {
                // Pulls the time=HH:MM:SS.ss value from an ffmpeg status line and turns it into
                // milliseconds to match the retriever's duration. At time=00:00:05.00 with a 10000
                // ms video and createSharedPercent 30, progress becomes startProgress + 0.9 * 5000
                // * 30 / 10000 = startProgress + 13.5. Lines without time= change nothing.
                Pattern r = Pattern.compile("(?<=time=)[\\d:.]*");
                Scanner s = new Scanner(message);
                String result = s.findWithinHorizon(r, 0);
                if (result != null) {
                    String[] arr = result.split(":");
                    int h = Integer.parseInt(arr[0]);
                    int m = Integer.parseInt(arr[1]);
                    float sec = Float.parseFloat(arr[2]);
                    float seconds = (h * 3600 + m * 60 + sec) * 1000;
                    shareProgress = startProgress + 0.9f * seconds * createSharedPercent / duration;
                }
            }

        });
    }

    /**
     * Splits the repository's installed wallpapers into downloaded and custom ones by the custom_
     * prefix, tags custom ones with their kind from the longer prefix, and wraps the lists in
     * categories for the adapters. Blank entries close the lists: addNewItem, marked custom, ends
     * the custom list, and one shared selectedItem object ends both the downloaded and the
     * combined list.
     */
    private List<LiveWallpaperCategory> loadInstalledAndCustomWallpapers(int listType) {
        List categories = new ArrayList<LiveWallpaperCategory>();

        LiveWallpaper selectedItem = new LiveWallpaper();
        LiveWallpaper addNewItem = new LiveWallpaper();
        addNewItem.setCustom(true);
        List<LiveWallpaper> customList = new ArrayList<>();
        List<LiveWallpaper> downloadedList = new ArrayList<>(InstalledWallpaperRepository.getInstance().getInstalledWallpapers());
        List<LiveWallpaper> installedList = new ArrayList<>();

        for (int i = 0; i < downloadedList.size(); i++) {
            final LiveWallpaper item = downloadedList.get(i);
            // Removing while indexing forward needs i-- so the element that slides into position i
            // is still examined; non-custom items reach continue and stay in downloadedList.
            if (item.shortName.startsWith("custom_")) {
                item.setCustom(true);
                customList.add(item);
                downloadedList.remove(i);
                i--;
            } else continue;

            // A custom_ shortname that matches none of the longer prefixes stays custom without a
            // type set here.
            if (item.shortName.startsWith("custom_video_")) {
                item.setCustomType(LiveWallpaper.CustomType.Video);
            }
            if (item.shortName.startsWith("custom_slideshow_")) {
                item.setCustomType(LiveWallpaper.CustomType.Slideshow);
            }
            if (item.shortName.startsWith("custom_parallax_")) {
                item.setCustomType(LiveWallpaper.CustomType.Parallax2D);
            }
            if (item.shortName.startsWith("custom_image_")) {
                item.setCustomType(LiveWallpaper.CustomType.Image);
            }
        }

        // The combined list is filled before the blank entries are appended, so it gets
        // selectedItem but not addNewItem.
        installedList.addAll(downloadedList);
        installedList.addAll(customList);

        customList.add(addNewItem);
        downloadedList.add(selectedItem);
        installedList.add(selectedItem);

        // Any value other than the single-category constant gives the two-category layout with the
        // custom category first.
        switch (listType) {
            case LOAD_INSTALLED_CUSTOM_SINGLE_CATEGORY:
                categories.add(new LiveWallpaperCategory(getString(R.string.gallery_category_downloads), installedList));
                break;
            default:
                categories.add(new LiveWallpaperCategory(getString(R.string.gallery_category_my_wallpapers), customList));
                categories.add(new LiveWallpaperCategory(getString(R.string.gallery_category_downloads), downloadedList));
                break;
        }
        return categories;
    }

    /**
     * Records the purchase before posting the package, so the next selection of this wallpaper
     * skips askForPayment.
     */
    private void onRewardedVideoCompleted() {
        OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
        applyPackage();
    }

    /**
     * Rebuilds categories and hands them to the current adapter. The cast follows the same config
     * flag as setupWallpapersRecyclerView, so it holds only while that flag still selects the
     * adapter class installed there.
     */
    private void refreshData() {
        if (mWallpapersGrid.getAdapter() != null) {
            if (AutoSwitchWiggleConfig.fetch().wiggle) {
                categories = loadInstalledAndCustomWallpapers(LOAD_INSTALLED_CUSTOM_SINGLE_CATEGORY);
                LocalWallpaperAdapter adapter = ((LocalWallpaperAdapter) mWallpapersGrid.getAdapter());
                adapter.setCategories(categories);
                adapter.notifyDataSetChanged();
            } else {
                categories = loadInstalledAndCustomWallpapers(LOAD_INSTALLED_CUSTOM_TWO_CATEGORIES);
                LocalWallpaperAdapter2 adapter = ((LocalWallpaperAdapter2) mWallpapersGrid.getAdapter());
                adapter.setCategories(categories);
                adapter.notifyDataSetChanged();
            }
        }
        // If the switch was on, setChecked(false) fires its listener, which also runs
        // configDisableAutoSwitch and updates the wallpaper service.
        if (!InstalledWallpaperRepository.getInstance().hasMultipleNonUnityWallpapers()) {
            MultiprocessPreferences.putBoolean(requireContext(), "prefs_switching_wallpapers_enabled", false);
            rotateWlpSwitch.setChecked(false);
        }
    }

    /**
     * Called from each onResume; AutoDispose with the lifecycle scope ends the subscription at the
     * matching onPause, so resumes do not stack observers. A positive press shows the rewarded ad
     * if it has loaded, otherwise the unavailable dialog.
     */
    private void registerUnlockWithVideoObserver() {
        unlockWithVideoViewModel.getResults()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this)
                ))
                .subscribe(result -> {
                    if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {
                        if (rewardedLoader.isLoaded()) {
                            rewardedLoader.show(getActivity());
                        } else {
                            showUnlockVideoUnavailableDialog();
                        }
                    }
                }, error -> {
                });

    }

    private void setShareLWType(String lwType) {
        mLWType = lwType;
    }

    private void setShareSource(String source) {
        mSource = source;
    }

    /**
     * Picks the adapter by AutoSwitchWiggleConfig: the single-category LocalWallpaperAdapter or
     * the two-category LocalWallpaperAdapter2, both with mLocalWallpapersItemListener.
     */
    private void setupWallpapersRecyclerView() {
        if (AutoSwitchWiggleConfig.fetch().wiggle) {
            categories = loadInstalledAndCustomWallpapers(LOAD_INSTALLED_CUSTOM_SINGLE_CATEGORY);
            localWallpapersAdapter = new LocalWallpaperAdapter(requireContext(), categories, mLocalWallpapersItemListener);
        } else {
            categories = loadInstalledAndCustomWallpapers(LOAD_INSTALLED_CUSTOM_TWO_CATEGORIES);
            localWallpapersAdapter = new LocalWallpaperAdapter2(getContext(), categories, mLocalWallpapersItemListener);
        }

        mWallpapersGrid.setAdapter(localWallpapersAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), GRID_COLUMN_COUNT);

        // Positions the adapter reports as full span or header take all three columns; all other
        // items take one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean fullSpan = false;
                if (localWallpapersAdapter instanceof LocalWallpaperAdapter) {
                    LocalWallpaperAdapter adapter = (LocalWallpaperAdapter) localWallpapersAdapter;
                    fullSpan = adapter.isFullSpan(position);
                } else if (localWallpapersAdapter instanceof LocalWallpaperAdapter2) {
                    LocalWallpaperAdapter2 adapter = (LocalWallpaperAdapter2) localWallpapersAdapter;
                    fullSpan = adapter.isHeaderPosition(position);
                }
                return fullSpan ? gridLayoutManager.getSpanCount() : 1;
            }
        });

        mWallpapersGrid.setHasFixedSize(true);
        mWallpapersGrid.setLayoutManager(gridLayoutManager);
    }

    /**
     * Builds a share link from a fixed base and the uploaded shortName, opens the system chooser
     * and logs a success event with the current type and source.
     */
    private void shareUrlFromResponse(String shortName) {
        String shareBody = "http://share.example/shared_ct/" + shortName;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        Intent chooser = Intent.createChooser(sharingIntent, getActivity().getResources().getString(R.string.share_using));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(chooser);

        Bundle params = new Bundle();
        params.putString("type", mLWType);
        params.putString("action", "success");
        params.putString("source", mSource);
        mFBLogger.logEvent("Share_Dialog", params);

    }

    /**
     * Both buttons start gray and the positive one turns accent once any option is picked. Click
     * handlers are replaced in the show listener so that a positive press with nothing chosen
     * shows a toast and keeps the dialog open, where the builder's own handlers would dismiss it.
     */
    private void showAutoChangeWallpaperDialog() {
        View layoutView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_auto_change_wallpaper, null);
        RadioGroup radioGroup = layoutView.findViewById(R.id.optGroup);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (posBtn != null) {
                posBtn.setTextColor(this.getResources().getColor(R.color.colorAccent));
            }
            switch (checkedId) {
                case R.id.opt0:
                    selectedOpt = 0;
                    break;
                case R.id.opt1:
                    selectedOpt = 1;
                    break;
                case R.id.opt2:
                    selectedOpt = 2;
                    break;
                case R.id.opt3:
                    selectedOpt = 3;
                    break;
                case R.id.opt4:
                    selectedOpt = 4;
                    break;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.auto_change_wlp_dialog_title);
        builder.setView(layoutView);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.auto_change_wlp_dialog_neg_btn), (dialogInterface, i) -> {
        });
        builder.setPositiveButton(getString(R.string.auto_change_wlp_dialog_pos_btn), (dialogInterface, i) -> {
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> {
            negBtn = (alertDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            posBtn = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
            // Unchecking the switch fires its listener, which runs configDisableAutoSwitch and
            // updates the wallpaper service.
            negBtn.setOnClickListener(view1 -> {
                alertDialog.dismiss();
                rotateWlpSwitch.setChecked(false);
            });
            negBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_light_gray));
            posBtn.setOnClickListener(view1 -> {
                if (selectedOpt == -1) {
                    Toast.makeText(requireContext(), getString(R.string.auto_change_wlp_dialog_opt_not_selected), Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    long millis = 3600000L; // 1 hour default
                    // Options map to 60000 ms (1 minute), the 1-hour default, 10800000 ms (3
                    // hours), 43200000 ms (12 hours) and 86400000 ms (24 hours). Enabling here
                    // does not call updateWallpaperService, unlike turning the switch off.
                    switch (selectedOpt) {
                        case 0:
                            millis = 60000L;
                            break;
                        case 1:
                            break;
                        case 2:
                            millis = 10800000L;
                            break;
                        case 3:
                            millis = 43200000L;
                            break;
                        case 4:
                            millis = 86400000L;
                            break;
                    }
                    MultiprocessPreferences.putLong(requireContext(), "prefs_switching_wallpapers_delay", millis);
                    MultiprocessPreferences.putBoolean(requireContext(), "prefs_switching_wallpapers_enabled", true);
                }
            });
            posBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_light_gray));
        });
        alertDialog.show();
    }

    /**
     * The confirm callback reads the balance at press time. With balance >= price a positive price
     * is debited and a price of 0 unlocks without a debit; the shortname is recorded before the
     * package is posted. With too few gems the not-enough dialog can open the shop.
     */
    private void showCanPurchaseDialog() {
        ThemeActions.showUnlockWithGemsDialog(getContext(), appAttrib.title, appAttrib.price, () -> {
            int balance = GemManager.getInstance(getContext()).getBalance();
            if (balance >= appAttrib.price) {
                if (appAttrib.price > 0)
                    GemManager.getInstance(getContext()).changeBalance(-appAttrib.price, GemManager.SpentCreditsContentType.livewallpaper, appAttrib.shortname);
                OnboardingPrefs.addPurchasedWlpShortname(requireContext(), appAttrib.shortname);
                applyPackage();
            } else
                ThemeActions.showNotEnoughGemsDialog(requireContext(), appAttrib.price, () -> ThemeActions.openShop(getChildFragmentManager()));

        }, () -> {
        });
    }

    private void showShareErrorOnUiThread() {
        // Called on the share thread: it stops at its next interrupt check, as it did when the
        // dismiss listener interrupted it from here.
        Thread.currentThread().interrupt();
        // Popup calls must run on the UI thread; dismissing the share popup runs its teardown
        // before the error popup appears.
        getActivity().runOnUiThread(() -> {
            sharePopupWindow.dismiss();
            showShareErrorPopup();
        });
    }

    /**
     * Shown on the UI thread after a failed share. The touch interceptor returns true for touches
     * outside the content bounds, consuming them, so an outside touch does not reach the popup;
     * the close and OK buttons dismiss it, and dismissing clears the dim. Logs an error event.
     */
    final void showShareErrorPopup() {
        LayoutInflater inflater;
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView;
        popupView = inflater.inflate(R.layout.popup_share_wallpaper_error,
                (ViewGroup) getActivity().findViewById(R.id.popup_share_wallpaper_error_layout));

        final PopupWindow popupErrorWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupErrorWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_popup));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupErrorWindow.setElevation(100.0f);
        }


        popupErrorWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            applyDim(0.5f);
        }

        popupErrorWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                return !(x > v.getLeft() && y > v.getTop() && x < v.getRight() && y < v.getBottom());
            }
        });

        popupErrorWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    clearDim();
                }
            }
        });

        ImageView closeButton;
        Button okButton;

        closeButton = (ImageView) popupView.findViewById(R.id.popup_share_wallpaper_error_close);
        okButton = (Button) popupView.findViewById(R.id.popup_share_wallpaper_error_ok);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupErrorWindow.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupErrorWindow.dismiss();
            }
        });

        Bundle params = new Bundle();
        params.putString("type", mLWType);
        params.putString("action", "error");
        params.putString("source", mSource);
        mFBLogger.logEvent("Share_Dialog", params);
    }

    /**
     * Builds the share popup for one wallpaper and keeps the progress views in fields so the
     * polling runnable can update them. At first only the preview, share and cancel controls show;
     * pressing share swaps in the preparing text and progress views and starts the work.
     */
    private void showSharePopup(final LiveWallpaper liveWallpaper) {

        LayoutInflater inflater;
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView;
        popupView = inflater.inflate(R.layout.popup_share_wallpaper,
                (ViewGroup) getActivity().findViewById(R.id.popup_share_wallpaper_layout));

        sharePopupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        sharePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_popup));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharePopupWindow.setElevation(100.0f);
        }

        sharePopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            applyDim(0.5f);
        }

        sharePopupWindow.setOutsideTouchable(true);
        sharePopupWindow.setTouchable(true);
        // Unlike the error popup, a touch outside the content dismisses this one, which runs the
        // full teardown in the dismiss listener.
        sharePopupWindow.setTouchInterceptor((v, event) -> {
            float x = event.getX();
            float y = event.getY();

            boolean isInBounds = (x > v.getLeft() && y > v.getTop() && x < v.getRight() && y < v.getBottom());
            if (isInBounds) {
                return false;
            } else {
                sharePopupWindow.dismiss();
                return true;
            }
        });

        // Runs however the popup closes, including from the upload callbacks. Setting
        // uploadApiCall to null here is what lets onFailure tell this cancel apart from a network
        // failure.
        sharePopupWindow.setOnDismissListener(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                clearDim();
            }
            if (shareProgressHandler != null) {
                shareProgressHandler.removeCallbacks(shareProgressRunnable);
            }
            if (ffmpeg != null && ffTask != null && !ffTask.isProcessCompleted()) {
                ffmpeg.killRunningProcesses(ffTask);
            }
            if (sharePreparingThread != null && sharePreparingThread.isAlive()) {
                sharePreparingThread.interrupt();
            }
            if (uploadApiCall != null) {
                uploadApiCall.cancel();
                uploadApiCall = null;
            }
        });

        ImageView closeButton;
        Button shareButton;
        Button cancelButton;

        closeButton = (ImageView) popupView.findViewById(R.id.popup_share_wallpaper_close);
        shareButton = (Button) popupView.findViewById(R.id.popup_share_wallpaper_button);
        cancelButton = (Button) popupView.findViewById(R.id.popup_share_wallpaper_cancel);
        ImageView shareImageView = (ImageView) popupView.findViewById(R.id.share_image);
        TextView preparingTextView = (TextView) popupView.findViewById(R.id.popup_share_wallpaper_preparing_text);
        shareProgressBar = (ProgressBar) popupView.findViewById(R.id.popup_share_wallpaper_progress_bar);
        shareProgressValue = (TextView) popupView.findViewById(R.id.popup_share_wallpaper_progress_value);

        preparingTextView.setVisibility(View.GONE);
        shareProgressBar.setVisibility(View.GONE);
        shareProgressValue.setVisibility(View.GONE);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopupWindow.dismiss();
                Bundle params = new Bundle();
                params.putString("type", mLWType);
                params.putString("action", "click_dismiss");
                params.putString("source", mSource);
                mFBLogger.logEvent("Share_Dialog", params);
            }
        });

        shareButton.setOnClickListener(view -> {
            cancelButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            preparingTextView.setVisibility(View.VISIBLE);
            shareProgressBar.setVisibility(View.VISIBLE);
            shareProgressValue.setVisibility(View.VISIBLE);

            // Starts at 0.5 so the stage totals reach 100.5; for a slideshow that is 0.5 + 20
            // (resize) + 20 (archive) + 30 (zip upload) + 30 (preview upload). The (int) cast then
            // gives 100 and polling stops.
            shareProgress = 0.5f;

            shareProgressHandler = new Handler();
            // Polls the float written by the share thread and the upload threads every 50 ms on
            // the main thread, stopping at 100 or when the dismiss listener removes the callback.
            shareProgressHandler.post(shareProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    int progress = (int) shareProgress;
                    shareProgressBar.setProgress(progress);
                    shareProgressValue.setText(progress + "%");
                    if (progress < 100) {
                        shareProgressHandler.postDelayed(shareProgressRunnable, 50);
                    }
                }
            });

            sharePreparingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A random ct_ name keys the zip file, its entry folder and the upload, so
                    // repeated shares do not collide.
                    String shortName = "ct_" + UUID.randomUUID().toString();
                    File source = new File(liveWallpaper.getPath());
                    createSharedPercent = 0f;
                    // createSharedPercent is reset to 0 first, so a type with no case here, such
                    // as Image, zips the original directory and the archive stage gets the full
                    // 40.
                    switch (liveWallpaper.getCustomType()) {
                        case Video:

                            try {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(liveWallpaper.getPath() + "/movie.mp4");
                                } catch (IllegalArgumentException ex) {
                                    showShareErrorOnUiThread();
                                    return;
                                }

                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                FirebaseCrashlytics.getInstance().setCustomKey("shareVideoWidth", width);
                                int videoDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                int videoWidth = Integer.parseInt(width);
                                int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                                // The video is re-encoded only above 5 * 1024 * 1024 = 5242880
                                // bit/s; otherwise the original directory is zipped with
                                // createSharedPercent still 0. The width is set as a crash key
                                // before parsing, so a value that fails to parse is visible in the
                                // recorded exception's report.
                                if (Integer.parseInt(bitrate) > 5 * 1024 * 1024) {
                                    createSharedPercent = 30.0f;
                                    createSharedVideoWallpaper(liveWallpaper, videoWidth, videoHeight, videoDuration);
                                    try {
                                        // Waits for executeResizeVideoCommand's onFinish; an
                                        // interrupt from the dismiss listener ends the thread here
                                        // without zipping.
                                        semaphore.acquire();
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    source = new File(getContext().getFilesDir(), "sharedTheme");
                                }
                            } catch (Exception e) {
                                // The error call interrupts this thread, so the break still
                                // reaches archiveWallpaper, but the isInterrupted check after it
                                // deletes the zip and returns before uploading.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                showShareErrorOnUiThread();
                                break;
                            }
                            break;
                        case Slideshow:
                            createSharedPercent = 20.0f;
                            createSlideshowSharedWallpaper(liveWallpaper);
                            // Errors inside the create methods interrupt this thread through
                            // showShareErrorOnUiThread, and so does dismissing the popup; either
                            // way the share stops before zipping.
                            if (sharePreparingThread.isInterrupted()) {
                                return;
                            }
                            source = new File(getContext().getFilesDir(), "sharedTheme");
                            break;
                        case Parallax2D:
                            createSharedPercent = 20.0f;
                            createParallaxSharedWallpaper(liveWallpaper);
                            if (sharePreparingThread.isInterrupted()) {
                                return;
                            }
                            source = new File(getContext().getFilesDir(), "sharedTheme");
                            break;
                    }
                    // archiveWallpaper does not check the interrupt flag, so a dismiss during
                    // archiving lets it finish and the zip is deleted here instead of uploaded.
                    String zipFilePath = archiveWallpaper(source, shortName);
                    if (sharePreparingThread.isInterrupted()) {
                        new File(zipFilePath).delete();
                        return;
                    }
                    uploadZipFile(liveWallpaper, zipFilePath, shortName);
                }
            });
            sharePreparingThread.start();

            Bundle params = new Bundle();
            params.putString("type", mLWType);
            params.putString("action", "click_share");
            params.putString("source", mSource);
            mFBLogger.logEvent("Share_Dialog", params);
        });

        cancelButton.setOnClickListener(view -> sharePopupWindow.dismiss());

        popupView.findViewById(R.id.popup_share_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeActions.openUri(getContext(), Uri.parse(AppConfig.termsUrl));
            }
        });

        // The preview is decoded at most at the 120 by 187 dp slot size; onlyScaleDown keeps
        // smaller images at their own size.
        Context context = getContext();
        Picasso.get()
                .load(liveWallpaper.previewImageUri())
                .resize((int) DisplayUtils.dpToPx(SHARE_PREVIEW_WIDTH_DP, context),
                        (int) DisplayUtils.dpToPx(SHARE_PREVIEW_HEIGHT_DP, context))
                .onlyScaleDown()
                .into(shareImageView);
    }

    private void showUnlockVideoUnavailableDialog() {
        UnlockVideoUnavailableDialog
                .newInstance(appAttrib.price)
                .show(getChildFragmentManager(), "UnlockVideoUnavailableDialog");
    }

    private void showUnlockWithVideoDialog() {
        UnlockWithVideoDialog
                .newInstanceForShortname(appAttrib.title)
                .show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }

    /**
     * Reached when ffmpeg is not supported. Not cancelable, so OK is how it closes, and its
     * dismiss of the share popup interrupts the share thread still waiting on semaphore.
     */
    private void showUnsupportedExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Not Supported");
        builder.setMessage("Device Not Supported");
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharePopupWindow.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Called on the share thread once the zip exists. Sends the zip as part archive named
     * shortName.zip and the original directory's previewLW.jpg as part previewLW, along with the
     * lower-cased custom type name and shortName. Both bodies are ProgressRequestBody, so each
     * adds up to 30 to shareProgress while it is written.
     */
    final void uploadZipFile(final LiveWallpaper liveWallpaper, final String zipFilePath, final String shortName) {
        final File file = new File(zipFilePath);
        RequestBody fileBody = new FragmentLocal.ProgressRequestBody(MediaType.parse("application/zip"), file);
        MultipartBody.Part fileBodyPart = MultipartBody.Part.createFormData("archive", shortName + ".zip", fileBody);

        File previewFile = new File(liveWallpaper.getPath(), "previewLW.jpg");
        RequestBody previewBody = new FragmentLocal.ProgressRequestBody(MediaType.parse("image/*"), previewFile);
        MultipartBody.Part previewBodyPart = MultipartBody.Part.createFormData("previewLW", "previewLW.jpg", previewBody);

        uploadApiCall = RetrofitFactory.getShareRetrofit().create(CustomThemeApi.class)
                .uploadCustomTheme(
                        liveWallpaper.getCustomType().name().toLowerCase(),
                        shortName,
                        fileBodyPart,
                        previewBodyPart);
        uploadApiCall.enqueue(new Callback<UploadResult>() {
            @Override
            public void onResponse(Call<UploadResult> call, Response<UploadResult> response) {
                // The local zip is deleted as soon as any response arrives, whatever its outcome.
                file.delete();
                // A response with no body, which includes non-2xx responses, counts as an error,
                // as does a body whose isSuccess is false.
                if (response.body() == null || !response.body().isSuccess()) {
                    showShareErrorPopup();
                } else {
                    shareUrlFromResponse(shortName);
                }
                // Cleared before dismiss so the dismiss listener finds no call to cancel.
                uploadApiCall = null;
                sharePopupWindow.dismiss();
                String tag = "Retrofit Response: ";
                try {
                    String msg = tag + (response.body() != null ? response.body().getMessage() : response.errorBody().string());
                } catch (IOException e) {
                    // The error body could not be read; the message is only built, never shown.
                }
            }

            @Override
            public void onFailure(Call<UploadResult> call, Throwable t) {
                // Read before clearing: the dismiss listener cancels and nulls the call, so null
                // here means the user closed the popup and no error popup is shown. A network
                // failure with the popup still open leaves the field set and shows the error.
                boolean isCanceled = uploadApiCall == null;
                file.delete();
                uploadApiCall = null;
                sharePopupWindow.dismiss();
                if (!isCanceled) showShareErrorPopup();
            }
        });
    }

    /**
     * A tab change carrying a package name posts the same enabled action options that applyPackage
     * builds; without one the event is ignored here.
     */
    @Subscribe
    public void on(MainPageFragment.ChangeTab event) {
        if (event.packageName != null) {
            BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
            builder.setTitle(event.packageName);
            builder.setEnabled(true);
            BusUtils.getBus().post(builder.build());
        }
    }

    /**
     * Bus registration lasts from onAttach to onDetach, which is wider than the view's lifetime.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusUtils.getBus().register(this);
    }

    /**
     * Both view models are scoped to this fragment. The unlock ad starts loading here, before any
     * unlock dialog can ask for it, and its reward LiveData is observed with the fragment as
     * owner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rewardedAdsViewModel = ViewModelProviders.of(this).get(RewardedAdViewModel.class);
        unlockWithVideoViewModel = ViewModelProviders.of(this).get(UnlockWithVideoViewModel.class);
        rewardedLoader = rewardedAdsViewModel.getUnlockAd();
        rewardedLoader.getRewardLiveData().observe(this, rewardedAdRewardObserver);
        rewardedLoader.loadAd();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusUtils.getBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The unlock subscription is renewed on each resume, since AutoDispose ends it at pause. A
     * reward flagged while the ad was in front is applied once, the flag being cleared before the
     * unlock runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerUnlockWithVideoObserver();

        if (isRewardedVideoCompleted)
        {
            isRewardedVideoCompleted = false;
            onRewardedVideoCompleted();
        }
    }

    /**
     * Reacts only to applied custom wallpapers. The source and type are set after the popup is
     * built, which works because the popup's listeners read mSource and mLWType when clicked; the
     * type is clw_ followed by the custom type.
     */
    @Subscribe
    public void onShowSharePopup(WallpaperAppliedEvent appliedEvent) {
        if (appliedEvent == null || appliedEvent.wallpaper == null || !appliedEvent.wallpaper.isCustom()) {
            return;
        }
        showSharePopup(appliedEvent.wallpaper);
        setShareSource("system_preview_closed");
        setShareLWType("clw_" + appliedEvent.wallpaper.getCustomType().toString());
        Bundle params = new Bundle();
        params.putString("type", mLWType);
        params.putString("action", "Show");
        params.putString("source", mSource);
        mFBLogger.logEvent("Share_Dialog", params);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mWallpapersGrid = root.findViewById(R.id.local_recycler_wallpapers);
        setupWallpapersRecyclerView();

        // rotate wallpaper switch
        root.findViewById(R.id.auto_change_wlp_layout).setVisibility(View.VISIBLE);
        rotateWlpSwitch = root.findViewById(R.id.auto_change_wlp_switch);
        // The switch is set from the stored flag before its listener is attached, so restoring the
        // state does not open the dialog. Turning it on opens the interval dialog only when
        // canEnableAutoChangeWallpaper passes; otherwise it is unchecked again, which runs the off
        // branch.
        rotateWlpSwitch.setChecked(MultiprocessPreferences.getBoolean(requireContext(), "prefs_switching_wallpapers_enabled"));
        rotateWlpSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (canEnableAutoChangeWallpaper())
                    showAutoChangeWallpaperDialog();
                else
                    rotateWlpSwitch.setChecked(false);
            } else {
                configDisableAutoSwitch();
                WaveLiveWallpaper.updateWallpaperService(requireContext());
            }
        });

        // The logger is created here, so the share popups, which log through mFBLogger, rely on
        // the view having been created first.
        mFBLogger = AppEventsLogger.newLogger(getContext().getApplicationContext());
        setShareSource("");

        ShopVariantConfig variantConfig = ShopVariantConfig.load();
        if (variantConfig.enabled) {
            ViewGroup rootView = root.findViewById(R.id.local_root);
            rootView.setBackgroundResource(R.color.background_color_lw);
        }
    }

    @Override
    public void onVisible() {
        UiEvents.logFlurryEvent(UiEvents.screenLocal);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_wallpaper_selection;
    }

    /**
     * Package tag, removal and addition events each rebuild the grid through refreshData.
     */
    @Subscribe
    public void on(ApkStatusListener.PackageTagEvent event) {
        refreshData();
    }

    @Subscribe
    public void on(ApkStatusListener.PackageRemovedEvent event) {
        refreshData();
    }

    @Subscribe
    public void on(ApkStatusListener.PackageAddedEvent event) {
        refreshData();
    }

    /**
     * Only successful results for the three listed request codes refresh the grid.
     */
    @Subscribe
    public void on(ActivityResultEvent event) {
        if (event.resultCode == Activity.RESULT_OK && (event.requestCode == 1234 || event.requestCode == 4321 || event.requestCode == 1100)) {
            refreshData();
        }
    }

    /**
     * Item callbacks for either adapter. Creating a custom wallpaper or installing a new one posts
     * a tab change; sharing opens the share popup with whatever source and type were last set.
     */
    private LocalWallpaperAdapter2.LocalWallpaperListener mLocalWallpapersItemListener = new LocalWallpaperAdapter2.LocalWallpaperListener() {
        @Override
        public void onCreateNewCustomWallpaper() {
            sendFBEventCustomThemeClicked(NavigationTab.Id.TAB_LOCAL.key);
            BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_CUSTOM));
        }

        @Override
        public void onInstallNewWallpaper() {
            BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_NEW));
        }

        @Override
        public void onSelectWallpaper(LiveWallpaper liveWallpaper) {
            Set<String> purchasedShortnames = OnboardingPrefs.getPurchasedWlpShortnames(requireContext());

            // appAttrib is kept in a field because askForPayment, the unlock dialogs and the
            // reward handling read it later, and a later selection overwrites it. Payment is asked
            // only when OnboardingSplitConfig's fifthFlag is on, the wallpaper passes isTypeUnity
            // or isTypeLibGdx3D, and its shortname is not yet recorded as purchased.
            appAttrib = ReadTopNewJson.GetInstance().getAppAttribByShortname(liveWallpaper.shortName);

            // Wallpapers without attributes skip every unlock check and post their own package
            // name.
            if (appAttrib == null) {
                BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
                builder.setTitle(liveWallpaper.packageName);
                builder.setEnabled(true);
                BusUtils.getBus().post(builder.build());
            }
            // if payment then open payment flow
            else if (OnboardingSplitConfig.fetch().fifthFlag && (liveWallpaper.isTypeUnity() || liveWallpaper.isTypeLibGdx3D()) && !purchasedShortnames.contains(liveWallpaper.shortName))
                askForPayment();
            else applyPackage();
        }

        public void onEditCustomWallpaper(LiveWallpaper liveWallpaper) {

        }

        @Override
        public void onDeleteWallpaper(LiveWallpaper liveWallpaper) {
            ThemeActions.confirmDeleteTheme(getContext(), liveWallpaper);

        }

        @Override
        public void onShareWallpaper(LiveWallpaper liveWallpaper) {
            showSharePopup(liveWallpaper);
        }
    };

    private Call<UploadResult> uploadApiCall;
    PopupWindow sharePopupWindow;
    Thread sharePreparingThread;
    ProgressBar shareProgressBar;
    TextView shareProgressValue;
    float shareProgress;
    Handler shareProgressHandler;
    Runnable shareProgressRunnable;
    float createSharedPercent;
    private String mLWType;
    private String mSource;
    private AppEventsLogger mFBLogger;
    private int selectedOpt = -1;
    /**
     * LiveData delivers to this observer only while the fragment is started, so a reward earned
     * while the ad is in front arrives on return, before onResume consumes the flag.
     */
    private Observer<RewardItem> rewardedAdRewardObserver = item -> isRewardedVideoCompleted = true;

    /**
     * An inner class so writeTo can add to the fragment's shareProgress. contentLength reports the
     * file's size, and writeTo streams the file in BUFFER-sized chunks adding 30 * read /
     * fileLength each, 30 for a full write; a 1048576-byte file adds 30 * 2048 / 1048576 ≈ 0.059
     * per full chunk.
     */
    public class ProgressRequestBody extends RequestBody {
        private File mFile;
        private MediaType mContentType;

        public ProgressRequestBody(MediaType contentType, File file) {
            mContentType = contentType;
            mFile = file;
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public MediaType contentType() {

            return mContentType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = mFile.length();
            byte[] buffer = new byte[BUFFER];
            FileInputStream in = new FileInputStream(mFile);
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    shareProgress += (1f * read * 30 / fileLength);
                }
            } finally {
                in.close();
            }
        }
    }
}
