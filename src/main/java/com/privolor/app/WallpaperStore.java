/*
 * Gives lazily created, process-wide access to the installed wallpapers and to query strings built
 * from them. Wallpaper lists come from InstalledWallpaperRepository's shared list, and
 * removeWallpaper edits that list in place under the same lock that refreshInstalled uses. Shared
 * package names are kept as one comma-separated string in the default shared preferences and
 * become a shared_ct query parameter. getLocalQuery turns the installed package names into a local
 * parameter.
 */
package com.privolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privolor.data.App;
import com.privolor.data.LiveWallpaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WallpaperStore implements WallpaperHolder
{

    private static WallpaperStore instance;

    private final Context context;
    private final SharedPreferences prefs;
    App currentApp;
    public WallpaperStore(Context context)
    {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static WallpaperStore getInstance(Context context)
    {
        // The context from the first call is kept; a context passed on a later call is ignored.
        if (instance == null)
        {
            instance = new WallpaperStore(context);
        }
        return instance;
    }

    public static List<String> getWallpaperPackageNames(Context context)
    {
        return getSortedPackageNames(context, "com.privolor.livewallpaper.");
    }

    public List<LiveWallpaper> getInstalledWallpapers() {
        return InstalledWallpaperRepository.getInstance().getInstalledWallpapers();
    }

    public String getSharedWallpapers()
    {
        return prefs.getString("shared_wallpapers", "");
    }

    public String getSharedQuery()
    {
        String shared = getSharedWallpapers();
        // For example, a stored value of "a,b" gives "?shared_ct=a,b", and an empty value gives
        // "".
        if( shared.isEmpty())
        {
            return "";
        } else
        {
            return "?shared_ct=" + shared;
        }
    }

    public LiveWallpaper findWallpaper(String packageName)
    {
        final List<LiveWallpaper> installedWallpapers = getInstalledWallpapers();
        for (LiveWallpaper wallpaper : installedWallpapers)
        {
            if (wallpaper.packageName.equals(packageName)) return wallpaper;
        }
        return null;
    }

    public static List<String> getSortedPackageNames(Context context, String packagePrefix)
    {
        List<String> packageNames = new ArrayList<>();
        WallpaperStore wallpaperReader = WallpaperStore.getInstance(context);
        final List<LiveWallpaper> installedWallpapers = wallpaperReader.getInstalledWallpapers();
        for(LiveWallpaper wallpaper : installedWallpapers) {
            packageNames.add(wallpaper.packageName);
        }
        // Uses String natural ordering, so getLocalQuery lists the segments in that order.
        Collections.sort(packageNames);

        return packageNames;
    }

    /**
     * Uses the last dot-separated segment of each sorted name. With firstArg true,
     * com.privolor.livewallpaper.sea and com.privolor.livewallpaper.sky give "?local=sea,sky". No packages
     * gives "".
     */
    public String getLocalQuery(boolean firstArg) {
        // "?" starts a new query string; "&" appends to one that already has parameters.
        String localQueryParam = firstArg ? "?" : "&";
        localQueryParam += "local=";
        List<String> packageNames = getWallpaperPackageNames(context);
        StringBuffer sb = new StringBuffer(localQueryParam);
        boolean validQuery = false;
        for (int i=0; i < packageNames.size(); i++) {
            String packageName = packageNames.get(i);
            // Only the last name is written without a trailing comma.
            if (i == packageNames.size()-1)
                sb.append(packageName.substring(packageName.lastIndexOf(".") + 1));
            else
                sb.append(packageName.substring(packageName.lastIndexOf(".") + 1) + ",");

            validQuery = true;
        }

        if (!validQuery) return "";
        return sb.toString();
    }

    public SharedPreferences getPrefs()
    {
        // While currentApp is null, falls back to a private preferences file named after the app's
        // package.
        if (currentApp == null) return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        return currentApp.getPrefs();
    }

    public boolean removeWallpaper(App toRemove, String src) {
        final List<LiveWallpaper> installedWallpapers = getInstalledWallpapers();
        if(installedWallpapers == null) {
            return false;
        }
        // Locks the repository's list so the search and removal cannot interleave with
        // refreshInstalled; only the first wallpaper that isEqual to the target is removed, and
        // the result tells whether one was.
        synchronized (getInstalledWallpapers()) {
            LiveWallpaper removed = null;
            for(LiveWallpaper app : getInstalledWallpapers()) {
                if(app.isEqual(toRemove)) {
                    removed = app;
                    break;
                }
            }
            if(removed != null) {
                getInstalledWallpapers().remove(removed);
            }
            return removed != null;
        }
    }
    public void addShared(String packageName)
    {
        String shared = getSharedWallpapers();
        // The check is a substring match on the whole stored string, so a name contained in an
        // already stored name is treated as present.
        if (shared.contains(packageName)) return;

        if (!shared.isEmpty())
        {
            // The newest name goes first: adding c to "a,b" stores "c,a,b".
            shared = packageName + "," + shared;
        } else {
            shared = packageName;
        }

        prefs.edit().putString("shared_wallpapers", shared).apply();
    }

    public App getCurrentApp() {
        return null;
    }

}
