/*
 * Static helpers that resolve theme folders and files under the app's private files directory.
 */
package com.privolor.app;

import android.content.Context;

import com.privolor.helper.Releasable;

import java.io.File;

public class ThemeFileUtils implements Releasable {

    /**
     * True only when the resolved path exists and is a directory.
     */
    public static boolean isDownloadedThemeFolder(Context context, String packageName, String shortName) {
        File dir = ThemeFileUtils.getThemeFile(context, "downloadedThemes/", packageName, shortName);
        return dir.exists() && dir.isDirectory();
    }

    public static File getFilesSubdir(Context context, String subdir) {
        File filesDir = context.getFilesDir();
        File targetFolder = new File(filesDir, subdir);
        return targetFolder;
    }

    public static boolean isCallerThemeFolder(Context context, String shortName) {
        File filesDir = context.getFilesDir();
        File themeDirectory = new File(filesDir, "callerThemes/" + shortName);
        return themeDirectory.exists() && themeDirectory.isDirectory();
    }

    public static File getThemeFile(Context context, String subdir, String packageName, String fileName) {
        File targetFile;
        // For this app's own package the path is subdir/packageName/fileName; any other package
        // maps to subdir/packageName and fileName is ignored. For example, downloadedThemes/ with
        // package com.example.x gives files/downloadedThemes/com.example.x.
        if(packageName.equals(context.getPackageName())) {
            File targetFolder = getFilesSubdir(context, subdir);
            targetFile = new File(targetFolder, packageName + "/" + fileName);
        } else {
            File targetFolder = getFilesSubdir(context, subdir);
            targetFile = new File(targetFolder, packageName);
        }
        return targetFile;
    }
}
