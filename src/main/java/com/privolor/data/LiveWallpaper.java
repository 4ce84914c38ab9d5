/*
 * Represents a wallpaper folder on the device. init derives the package and short names from the
 * folder path, and the file getters build paths inside that folder. The type and version queries
 * read config.json lazily and cache the parsed result. init resets the cache, so pointing an
 * instance at another folder makes it read that folder's file. Custom wallpapers carry an extra
 * kind that is set from outside.
 */
package com.privolor.data;

import android.content.Context;

import com.privolor.prefs.WallpaperPrefs;
import com.privolor.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * A wallpaper stored on the device: a folder holding config.json, previewLW.jpg or .png and, for
 * video themes, movie.mp4. An instance without a folder is a placeholder card (isEmpty).
 */
public class LiveWallpaper extends App implements ISelectableCard {

    /** Kind of a wallpaper the user made in the app. */
    public enum CustomType {
        Image, Parallax2D, Slideshow, Video
    }

    private boolean custom;
    private CustomType customType = CustomType.Image;
    private JSONObject config;

    /**
     * Takes the names from the folder. Inside a package folder,
     * "com.privolor.livewallpaperpro/ocean" is shortname "ocean" of that package. Any other folder
     * is a package of its own: "com.privolor.livewallpaper.ocean" has shortname "ocean", and
     * "custom_image_cat.jpg" keeps its name as shortname.
     */
    public void init(File dir) {
        appDirectory = dir;
        String name = dir.getName();
        File parent = dir.getParentFile();
        // getParentFile is null for a bare relative name, which then counts as a package folder of
        // its own.
        if (parent != null && parent.getName().contains(".")) {
            packageName = parent.getName();
            shortName = name;
        } else {
            packageName = name;
            shortName = getShortName(name, "com.privolor.livewallpaper.");
        }
        // Dropping the cache makes readConfig load the new folder's config.json.
        config = null;
    }

    public String getPath() {
        return appDirectory == null ? null : appDirectory.getAbsolutePath();
    }

    public File getConfigFile() {
        return appDirectory == null ? null : new File(appDirectory, "config.json");
    }

    public File getMovieFile() {
        return appDirectory == null ? null : new File(appDirectory, "movie.mp4");
    }

    /** A placeholder without a wallpaper behind it. */
    public boolean isEmpty() {
        // Only shortName counts, so an instance on which init has not run is empty.
        return shortName == null;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public CustomType getCustomType() {
        return customType;
    }

    public void setCustomType(CustomType customType) {
        this.customType = customType;
    }

    /** True when this is the wallpaper last applied. */
    @Override
    public boolean isSelected(Context context) {
        // Compares by shortName alone; an empty card is never selected, because its shortName is
        // null.
        return shortName != null && shortName.equals(WallpaperPrefs.getValue(context, "wallpaper_shortname"));
    }

    public boolean isTypeUnity() {
        return "unity".equals(readConfig("type"));
    }

    public boolean isTypeLibGdx3D() {
        return "3dscene".equals(readConfig("type"));
    }

    public String readBundleVersion() {
        return readConfig("bundle_version");
    }

    public String readMinAppVersion() {
        return readConfig("min_app_version");
    }

    /**
     * A top-level value of config.json, or null when the file or the key is missing. The file is
     * read once per init.
     */
    private String readConfig(String key) {
        if (config == null) {
            File file = getConfigFile();
            String json = file == null ? null : FileUtils.readFile(file.getAbsolutePath());
            try {
                // A null read or malformed JSON leaves an empty object cached, so the file is not
                // read again until the next init.
                config = json == null ? new JSONObject() : new JSONObject(json);
            } catch (Exception e) {
                config = new JSONObject();
            }
        }
        // optString alone would give "" for a missing key, so has separates a missing key (null)
        // from a present one; a non-string value such as 5 comes back as "5".
        return config.has(key) ? config.optString(key) : null;
    }
}
