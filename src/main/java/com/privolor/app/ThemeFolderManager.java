/*
 * Finds, validates and deletes theme folders under the app's files directory. Paths come from
 * ThemeFileUtils.getThemeFile. A folder counts as valid when a LiveWallpaper built from it has a
 * non-empty movie file or a non-empty config file. Both listing methods read the same layout: a
 * folder named after another package is taken as one theme, while the folder named after this app
 * holds one subfolder per theme, and each subfolder is kept only if it is valid.
 */
package com.privolor.app;

import android.content.Context;

import com.privolor.data.App;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.utils.AppHelper;
import com.privolor.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFolderManager extends ThemeFileUtils {
    private static ThemeFolderManager instance;
    private ThemeFolderManager() {
    }
    public static ThemeFolderManager getInstance() {
        if(instance == null) {
            instance = new ThemeFolderManager();
        }
        return instance;
    }

    public static boolean isShortnameThemeValid(Context context, String shortname) {
        // An empty shortname, or one with no package-name mapping, is rejected before any disk
        // access.
        if(StringUtils.isNullOrEmpty(shortname)) {
            return false;
        }
        String packageName = AppAttrib.getPackageNameFromShortname(context.getResources(), shortname);
        if(StringUtils.isNullOrEmpty(packageName)) {
            return false;
        }
        if(!ThemeFileUtils.isDownloadedThemeFolder(context, packageName, shortname)) {
            return false;
        }
        File dir = ThemeFileUtils.getThemeFile(context, "downloadedThemes/", packageName, shortname);
        return isValidThemeDirectory(dir);
    }

    public static boolean hasCallerTheme(Context context, String shortname) {
        // True exactly when callerThemes/<shortname> is an existing directory.
        if(!ThemeFileUtils.isCallerThemeFolder(context, shortname)) {
            return false;
        }
        return true;
    }

    public List<File> getAutocreatedThemeDirs(Context context) {
        List<File> autocreatedAppDirectories = new ArrayList<>();
        File autocreatedDir = ThemeFileUtils.getFilesSubdir(context, "autocreatedThemes/");
        File[] subDirectories = autocreatedDir.listFiles();
        if(subDirectories != null) {
            for(File dir : subDirectories) {
                // Only the subfolders of this app's own folder are validated; entries named after
                // other packages are added without a check.
                if(dir.getName().equals(context.getPackageName())) {
                    for(File themeDir : dir.listFiles()) {
                        if(isValidThemeDirectory(themeDir)) {
                            autocreatedAppDirectories.add(themeDir);
                        }
                    }
                } else {
                    autocreatedAppDirectories.add(dir);
                }
            }
        }
        return autocreatedAppDirectories;
    }

    public List<File> getDownloadedThemeDirs(Context context) {
        List<File> appDirectories = new ArrayList<>();
        File downloadedDir = ThemeFileUtils.getFilesSubdir(context, "downloadedThemes/");
        File[] subDirectories = downloadedDir.listFiles();
        if(subDirectories != null) {
            for(File dir : subDirectories) {
                // Same layout rule as getAutocreatedThemeDirs, applied to downloadedThemes/.
                if(dir.getName().equals(context.getPackageName())) {
                    for(File themeDir : dir.listFiles()) {
                        if(isValidThemeDirectory(themeDir)) {
                            appDirectories.add(themeDir);
                        }
                    }
                } else {
                    appDirectories.add(dir);
                }
            }
        }
        return appDirectories;
    }

    public static boolean isThemeValid(Context context, String packageName, String shortName) {
        if(!ThemeFileUtils.isDownloadedThemeFolder(context, packageName, shortName)) {
            return false;
        }
        File dir = ThemeFileUtils.getThemeFile(context, "downloadedThemes/", packageName, shortName);
        return isValidThemeDirectory(dir);
    }

    public static boolean isValidThemeDirectory(File dir) {
        LiveWallpaper app = new LiveWallpaper();
        app.init(dir);
        File movieFile = app.getMovieFile();
        File configFile = app.getConfigFile();
        // A missing or empty movie file is tolerated when the config file exists and is non-empty;
        // the folder is rejected only when both are missing or empty.
        if( movieFile == null || !movieFile.exists() || movieFile.length() == 0) {
            if( configFile == null || !configFile.exists() || configFile.length() == 0) {
                return false;
            }
        }
        return true;
    }

    public void deleteThemeFolder(Context context, String packageName, String shortName, String dir) {
        // dir is the subfolder name handed to getThemeFile, such as "downloadedThemes/".
        File themeDir = ThemeFileUtils.getThemeFile(context, dir, packageName, shortName);
        AppHelper.deleteRecursively(themeDir);
    }

    public void deleteTheme(Context context, App app) {
        File themeDir = ThemeFileUtils.getThemeFile(context, "downloadedThemes/", app.packageName, app.shortName);
        AppHelper.deleteRecursively(themeDir);
        // Besides deleting the folder, cancels any pending download for this package.
        DownloadPackageService.doCancelDownload(context, app.packageName);
    }

    /**
     * Deletes from the given themes folder without cancelling any download.
     */
    public void deleteTheme(Context context, App app, String themesDir) {
        File themeDir = ThemeFileUtils.getThemeFile(context, themesDir, app.packageName, app.shortName);
        AppHelper.deleteRecursively(themeDir);
    }

}
