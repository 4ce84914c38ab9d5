/*
 * Keeps an in-memory list of wallpapers built from theme folders on disk and answers queries about
 * that list. refreshInstalled rebuilds the list from the downloaded-themes folders.
 * findDownloadedWallpaper and loadDownloadedWallpapers scan the autocreated-themes folders afresh
 * on each call and leave the list alone. The inherited context must be set through setAppContext
 * before any scan, because ThemeFolderManager resolves folders from it. The same list object is
 * handed out and refilled in place, so holders of it see each refresh.
 */
package com.privolor.app;

import android.content.Context;

import com.privolor.data.App;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.logging.CrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledWallpaperRepository extends AppContextHolder {

    private static InstalledWallpaperRepository instance;
    private List<LiveWallpaper> wallpapers = new ArrayList<>();

    public static InstalledWallpaperRepository getInstance() {
        if(instance == null) {
            instance = new InstalledWallpaperRepository();
        }
        return instance;
    }

    public void refreshInstalled(String msg) {
        CrashReporter.log("ThemesRepo", "fetchInstalledApps " + msg);
        // Locks the list itself, which WallpaperStore.removeWallpaper also locks, so a removal
        // cannot interleave with the clear and refill.
        synchronized (wallpapers) {

            wallpapers.clear();

            ThemeFolderManager tfm = ThemeFolderManager.getInstance();
            List<File> themeDirs = tfm.getDownloadedThemeDirs(appContext);
            for(File file : themeDirs) {
                LiveWallpaper wallpaper = new LiveWallpaper();
                wallpaper.init(file);
                wallpapers.add(wallpaper);
            }
        }
    }

    public LiveWallpaper findDownloadedWallpaper(String packageName) {
        ThemeFolderManager tfm = ThemeFolderManager.getInstance();
        // Scans the autocreated-themes folders, building one wallpaper per folder, and returns the
        // first whose packageName matches; returns null when none matches.
        List<File> themeDirs = tfm.getAutocreatedThemeDirs(appContext);
        for(File file : themeDirs) {
            LiveWallpaper wallpaper = new LiveWallpaper();
            wallpaper.init(file);
            if(wallpaper.packageName.equals(packageName)){
                return wallpaper;
            }
        }
        return null;
    }

    public List<LiveWallpaper> getInstalledWallpapers() {
        return wallpapers;
    }
    /**
     * Stops as soon as the second non-Unity wallpaper is seen; for example [Unity, other, other]
     * returns true at the third item, and [Unity, other] returns false.
     */
    public boolean hasMultipleNonUnityWallpapers() {
        int countTwo = 0;
        for(LiveWallpaper w : wallpapers) {
            if(!w.isTypeUnity()) {
                countTwo++;
            }
            if(countTwo >= 2) {
                return true;
            }
        }
        return false;
    }
    public boolean hasAtLeastTwo() {
        return ((wallpapers.size() >= 2));
    }

    public LiveWallpaper getFirstWallpaper() {
        List<LiveWallpaper> wallpapers = getInstalledWallpapers();
        LiveWallpaper wallpaper = null;
        if(wallpapers.size() > 0) {
           wallpaper = wallpapers.get(0);
        }
        return wallpaper;
    }

    public List<LiveWallpaper> loadDownloadedWallpapers() {
        List<LiveWallpaper> wallpapers = new ArrayList<>();
        ThemeFolderManager tfm = ThemeFolderManager.getInstance();
        List<File> themeDirs = tfm.getAutocreatedThemeDirs(appContext);
        for(File file : themeDirs) {
            LiveWallpaper wallpaper = new LiveWallpaper();
            wallpaper.init(file);
            wallpapers.add(wallpaper);
        }
        return wallpapers;
    }
    public List<AppAttrib> matchAppAttribs(List<AppAttrib> appAtribs) {
        List<AppAttrib> matchedAtribs = new ArrayList<>();

        // An attrib is added once for each wallpaper it matches, by packageName first and
        // otherwise by shortname, so one attrib matching two wallpapers appears twice; the output
        // follows the wallpaper list order.
        for(App a : wallpapers) {
            for(AppAttrib aa : appAtribs) {
                if(aa.packageName != null && aa.packageName.equals(a.packageName)) {
                    matchedAtribs.add(aa);
                } else if(aa.shortname != null && aa.shortname.equals(a.shortName)) {
                    matchedAtribs.add(aa);
                }
            }
        }


        return matchedAtribs;
    }

    public ArrayList<AppAttrib> filterUninstalledAttribs(Context context, ArrayList<AppAttrib> appAttribs) {
        // A null or empty input yields a new empty list.
        if(appAttribs == null || appAttribs.size() == 0) {
            return new ArrayList<>();
        }
        ArrayList<AppAttrib> uninstalled = new ArrayList<>();
        for(AppAttrib aa : appAttribs) {
            // Keeps an attrib when its theme folder fails isThemeValid, with the package name
            // resolved from the attrib's shortname.
            if(!ThemeFolderManager.isThemeValid(context, AppAttrib.getPackageNameFromShortname(context.getResources(), aa.shortname), aa.shortname)) {
                uninstalled.add(aa);
            }
        }
        return uninstalled;
    }
}
