/*
 * Builds wallpaper theme folders on disk from user images. Each folder sits in the
 * autocreatedThemes files subdirectory and is named with a custom_slideshow_ or custom_image_
 * prefix plus the current time in milliseconds. A slideshow theme is written on a new background
 * thread: each image is resized into a numbered jpg, the first image becomes previewLW.jpg,
 * config.json lists the numbered files, and VfxConfig saves the effect names. An image theme is
 * written on the calling thread with a fixed config.json and a straight copy of the image as
 * previewLW.jpg. In both cases errors are printed and the ThemeBuilderCallback still fires once
 * per theme.
 */
package com.privolor.feature.custom.autocreated;

import android.content.Context;

import com.privolor.app.ThemeFileUtils;
import com.privolor.feature.libgdx.EffectCatalog;
import com.privolor.feature.libgdx.EffectSpec;
import com.privolor.feature.libgdx.VfxConfig;
import com.privolor.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutocreatedThemeBuilder {
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static AutocreatedThemeBuilder instance;

    /**
     * isKeyword matches exactly and case-sensitively, so a label must equal one of these entries,
     * such as Cat, character for character.
     */
    private final static String[] KEYWORDS = new String[]{"Baby", "Bird", "Butterfly", "Cake", "Cat", "Dance", "Dog", "Duck",
            "Event","Flower","Fruit","Fun","Horse","Leisure","Love","Monochrome","Moon","Mountain","Musician",
            "Palace","Pet","Petal","Piano","Pie","Pizza","Sailboat","Sand","Selfie","Singer","Skateboard",
            "Skateboarder","Skiing","Smile","Stadium","Sunset","Surfboard","Surfing","Sushi","Tuxedo","Underwater",
            "Waterfall","Windsurfing"};
    private final static List<String> keywordList = Arrays.asList(KEYWORDS);

    public synchronized static AutocreatedThemeBuilder getInstance() {
        if (instance == null) {
            instance = new AutocreatedThemeBuilder();
        }
        return instance;
    }

    /**
     * Holds only the most recently started slideshow thread; starting another overwrites the
     * reference without waiting for the earlier thread.
     */
    private Thread themeThread;

    /**
     * Each method is called once per theme request, after the work has finished or failed.
     */
    public interface ThemeBuilderCallback {
        void onImageThemeCreated();
        void onSlideshowThemeCreated();
    }

    /**
     * Lists file names by index, matching the names saveResizedImages writes. With three images,
     * the file holds type slideshow and images 0.jpg, 1.jpg and 2.jpg. A JSON error is only
     * printed, and whatever was built is still written.
     */
    private void writeConfigJson(File targetTempThemeFolder, List<String> images) {
        String pathtoConfig = targetTempThemeFolder.getAbsolutePath()+"/config.json";
        JSONObject deepJSON = new JSONObject();
        try
        {
            deepJSON.put("type", "slideshow");
            JSONArray array = new JSONArray();
            for (int i=0; i< images.size(); i++) {
                array.put(i+".jpg");
            }
            deepJSON.put("images", array);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(pathtoConfig);
            fos.write(deepJSON.toString().getBytes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closing in finally releases the file even if the write throws.
                if (fos != null) fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first image becomes the preview, scaled with 540 by 839. An empty list makes get(0)
     * throw; the slideshow thread catches that, and the config and settings steps are skipped.
     */
    private void createPreview(File targetTempThemeFolder, List<String> images) {
        ImageUtils.resizeImage(images.get(0),
                targetTempThemeFolder.getAbsolutePath() + "/previewLW.jpg",
                540,
                839, true,
                new ImageUtils.ImageProcessCallback() {

                    @Override
                    public void onPhotoResized() {
                        // Nothing
                    }

                    @Override
                    public void onPhotoSaved() {
                        // Nothing
                    }

                    @Override
                    public void onPhotoLoaded() {
                        // Nothing
                    }
                });
    }

    /**
     * Null specs fall back to EffectSpec.NONE so that reading name cannot fail. The first
     * argument's name goes to path and the second's to alternatePath: the slideshow theme passes
     * dustBg then waterShaderTouch, and the image theme passes heartsBg then starsTouch.
     */
    private void writeThemeSettings(File targetTempThemeFolder, EffectSpec waterShader, EffectSpec overlay) {
        if (waterShader == null) waterShader = EffectSpec.NONE;
        if (overlay == null) overlay = EffectSpec.NONE;
        VfxConfig vfxConfig = new VfxConfig();
        vfxConfig.path = waterShader.name;
        vfxConfig.alternatePath = overlay.name;
        vfxConfig.save(targetTempThemeFolder.getAbsolutePath());
    }

    /**
     * Returns right after starting the thread, so cb runs later on that thread, not on the
     * caller's thread.
     */
    public void createSlideshowTheme(Context context, List<LabeledImage> items, ThemeBuilderCallback cb) {
        String name = "com.privolor.livewallpaper.custom_slideshow_" + System.currentTimeMillis();
        File destinationDirectory = ThemeFileUtils.getFilesSubdir(context, "autocreatedThemes/");
        String baseFolderPath = destinationDirectory.getAbsolutePath();
        File targetTempThemeFolder = new File(baseFolderPath + "/" + name);

        // The folder is created on the caller's thread, before the worker writes any file into it.
        if (!targetTempThemeFolder.exists()) targetTempThemeFolder.mkdirs();

        // Paths are copied out first, so the worker reads its own list rather than the caller's
        // items.
        List<String> paths = new ArrayList<>();
        for (LabeledImage item : items) {
            paths.add(item.getPath());
        }

        // Steps run in order inside one try: resized images, preview, config, settings. An
        // exception stops the remaining steps, but the callback after the try still fires.
        themeThread = new Thread(() -> {
            try {
                saveResizedImages(targetTempThemeFolder, paths);
                createPreview(targetTempThemeFolder, paths);
                writeConfigJson(targetTempThemeFolder, paths);

                writeThemeSettings(targetTempThemeFolder, EffectCatalog.dustBg, EffectCatalog.waterShaderTouch);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cb != null) cb.onSlideshowThemeCreated();

        });
        themeThread.start();
    }

    /**
     * Runs entirely on the calling thread and calls cb before returning, so a caller counting
     * pending themes sees this one finish during the call.
     */
    public void createImageTheme(Context context, String imagePath, ThemeBuilderCallback cb) {
        String name = "com.privolor.livewallpaper.custom_image_" + System.currentTimeMillis();
        File destinationDirectory = ThemeFileUtils.getFilesSubdir(context, "autocreatedThemes/");
        String baseFolderPath = destinationDirectory.getAbsolutePath();
        File targetTempThemeFolder = new File(baseFolderPath + "/" + name);
        try {
            // The boolean result is not checked here; the settings are written and the callback
            // fires either way.
            savePreviewImage(imagePath, targetTempThemeFolder);
            writeThemeSettings(targetTempThemeFolder, EffectCatalog.heartsBg, EffectCatalog.starsTouch);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cb != null) cb.onImageThemeCreated();
    }

    /**
     * File i is written as i.jpg, scaled with 2048 by 2048; writeConfigJson relies on these names.
     */
    private void saveResizedImages(File targetTempThemeFolder, List<String> images) {
        for (int i=0; i<images.size();i++) {
            final int fileNumber = i;
            ImageUtils.resizeImage(images.get(i),
                    targetTempThemeFolder.getAbsolutePath() + "/"+fileNumber+".jpg",
                    2048,
                    2048, false,
                    new ImageUtils.ImageProcessCallback() {
                        @Override
                        public void onPhotoLoaded() {
                        }

                        @Override
                        public void onPhotoResized() {
                        }

                        @Override
                        public void onPhotoSaved() {
                        }
                    });
        }
    }

    /**
     * Creates the folder if needed, writes config.json with type image only when no such file
     * exists, then replaces any earlier previewLW.jpg with a copy of the source. A failure while
     * writing the config is caught on its own, so the copy is still attempted; any later exception
     * returns false.
     */
    private static boolean savePreviewImage(String path, File targetTempThemeFolder)
    {
        try
        {
            if (!targetTempThemeFolder.exists()) targetTempThemeFolder.mkdirs();

            try
            {
                File categoryFile = new File(targetTempThemeFolder.getAbsolutePath()+"/config.json");
                if (!categoryFile.exists())
                {
                    PrintWriter writer = new PrintWriter(categoryFile, "UTF-8");
                    writer.println("{\"type\":\"image\"}");
                    writer.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            File tempPreview = new File(targetTempThemeFolder, "previewLW.jpg");
            if (tempPreview.exists()) tempPreview.delete();
            ImageUtils.copyFileFromPath(path, tempPreview.getAbsolutePath());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * List.contains compares with equals, so matching is exact.
     */
    static boolean isKeyword(String s) {
        return keywordList.contains(s);
    }
}
