/*
 * Describes an app by package name and short name, with an optional local directory and
 * preferences. The preview image URI is resolved lazily and then cached: a local PNG or JPG from
 * the app directory is used when available, and otherwise a drawable placeholder given as an
 * android.resource URI.
 */
package com.privolor.data;

import android.content.SharedPreferences;
import android.net.Uri;

import com.privolor.livewallpaperpro.R;

import java.io.File;

public class App {
    public String packageName;
    public String shortName;
    protected File appDirectory;
    private File previewImageFile;
    private Uri previewImageUri;
    private SharedPreferences prefs;

    /**
     * The PNG is preferred over the JPG; if neither exists the result stays null, so the files are
     * checked again on the next call.
     */
    private File getPreviewImageFile() {
        if (previewImageFile == null) {
            File previewImageFileLW = new File(appDirectory, "previewLW.png");
            File previewImageFileLWjpg = new File(appDirectory, "previewLW.jpg");
            if (previewImageFileLW.exists()) {
                previewImageFile = previewImageFileLW;
            } else if (previewImageFileLWjpg.exists()) {
                previewImageFile = previewImageFileLWjpg;
            }
        }
        return previewImageFile;
    }

    private String getPreviewImagePlaceholder() {
        return PreviewImage.PLACEHOLDER.path();
    }

    /**
     * Removes every occurrence of `reference`; for example, ("oceanwaves", "ocean") gives "waves".
     */
    public static String getShortName(String appWithoutLW, String reference) {
        return appWithoutLW.replace(reference, "");
    }

    public boolean fromFile() {
        return appDirectory != null;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public boolean isEqual(App app) {
        return isEqual(app.packageName, app.shortName);
    }

    /**
     * Once set, the URI is never rebuilt, so a preview file that appears after the first call is
     * not picked up.
     */
    public Uri previewImageUri() {
        if (previewImageUri == null) {
            if (fromFile()) {
                File previewImageFile = getPreviewImageFile();
                if (previewImageFile != null) previewImageUri = Uri.fromFile(previewImageFile);
            }
            if (previewImageUri == null) previewImageUri = Uri.parse(getPreviewImagePlaceholder());
        }
        return previewImageUri;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String toString() {
        return "{" + packageName + "/" + shortName + "}";
    }

    //receives package to check on and the local short name
    public boolean isEqual(String packageName, String shortName) {
        // A null `shortName` argument matches on package name alone; for example, ("pkg", null)
        // equals any app whose package is "pkg" and whose own short name is set.
        return this.packageName != null && this.shortName != null && this.packageName.equals(packageName) && (shortName == null || this.shortName.equals(shortName));
    }

    private enum PreviewImage {
        PLACEHOLDER(R.drawable.image_loading_placeholder, "image_loading_placeholder");
        private int resId;
        private String resName;

        PreviewImage(int resId, String resName) {
            this.resId = resId;
            this.resName = resName;
        }

        String path() {
            // Builds the placeholder URI from the app's package and the drawable's resource name,
            // not its resource id.
            return "android.resource://com.privolor.livewallpaperpro/drawable/" + resName;
        }
    }

}
