/*
 * Static helpers that start a wallpaper package download, check whether a package's theme folder
 * is valid, and apply a wallpaper by opening the system live-wallpaper preview for one of two
 * service components. WallpaperPrefs.isAlternate picks the component, the pref key for the disk
 * path and the request code (4321 or 1234). The short name and the path are written before the
 * picker starts, so the service and WallpaperActivity.onActivityResult can read them.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.libgdx.test.LibGdxLiveWallpaper;
import com.libgdx.test.LibGdxLiveWallpaperAlternate;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.ThemeFileUtils;
import com.privolor.app.ThemeFolderManager;
import com.privolor.app.WallpaperStore;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.LiveWallpaper;
import com.privolor.helper.UiEvents;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.logging.CrashReporter;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.utils.StringUtils;

import java.io.File;

public class WallpaperApplyHelper {

  public static void downloadWallpaper(Context context, String shortName) {
    // The URL is the live wallpaper server URL plus "res/"; the package goes to the
    // downloadedThemes/ subfolder of the app files directory.
    String serverUrl = ServerUrls.getLiveWallpaperUrl(context) + "res/";
    File destination =
        ThemeFileUtils.getFilesSubdir(context, "downloadedThemes/");
    DownloadPackageService
        .doStartDownload(context, shortName, serverUrl, destination.getAbsolutePath(), null);
  }

  public static boolean isWallpaperDownloaded(Context context, String shortName) {
    // Empty or null names return false before a package name like "com.privolor.livewallpaper."
    // with nothing after it is ever built.
    if (StringUtils.isEmpty(shortName)) return false;
    String packageName = "com.privolor.livewallpaper." + shortName;
    return ThemeFolderManager.isThemeValid(context, packageName, shortName);
  }

  /**
   * On a lookup miss the installed list is refreshed and the lookup retried once. If it is still
   * not found, nothing is applied.
   */
  public static void applyWallpaperByName(Activity activity, String shortName) {
    String packageName = "com.privolor.livewallpaper." + shortName;
    LiveWallpaper wallpaper =
        WallpaperStore.getInstance(activity).findWallpaper(packageName);
    if (wallpaper == null) {
      InstalledWallpaperRepository.getInstance().refreshInstalled("on apply package");
      wallpaper =
          WallpaperStore.getInstance(activity).findWallpaper(packageName);
    }
    if (wallpaper == null) return;
    applyWallpaper(activity, wallpaper);
  }

  /**
   * Streamlined wallpaper apply. The method doesn't do wallpaper resolution. It just applies the
   * wallpaper passed to it.
   */
  public static void applyWallpaper(Activity activity, LiveWallpaper wallpaper) {
    // These prefs are written before the picker opens, so they hold the new wallpaper even if the
    // user then cancels.
    String liveWallpaperPath = wallpaper.getPath();
    WallpaperPrefs
        .setValue(activity, "wallpaper_shortname", wallpaper.shortName);
    // The alternate service gets its own path key and request code 4321, so the two services keep
    // separate paths.
    if (WallpaperPrefs.isAlternate(activity)) {
      WallpaperPrefs
          .setValue(activity, "wallpaper_disk_path_alternate", liveWallpaperPath);
      Intent systemIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
      ComponentName component =
          new ComponentName(activity, LibGdxLiveWallpaperAlternate.class);
      systemIntent
          .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
              component);
      try {
        // The analytics event follows the launch inside the try, so it is logged only when a
        // picker activity was found. Devices without one are reported to the crash reporter and
        // shown a toast.
        activity.startActivityForResult(systemIntent, 4321);
        UiEvents.logFlurryEvent(UiEvents.screenSystemSetWallpaper);
      } catch (ActivityNotFoundException e) {
        CrashReporter.logException(e);
        Toast.makeText(activity, "Live wallpaper not supported", Toast.LENGTH_SHORT).show();
      }
    } else {
      WallpaperPrefs
          .setValue(activity, "wallpaper_disk_path", liveWallpaperPath);
      Intent systemIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
      ComponentName component =
          new ComponentName(activity, LibGdxLiveWallpaper.class);
      systemIntent
          .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
              component);
      try {
        // Request code 1234 marks the default service for WallpaperActivity.onActivityResult.
        activity.startActivityForResult(systemIntent, 1234);
        UiEvents.logFlurryEvent(UiEvents.screenSystemSetWallpaper);
      } catch (ActivityNotFoundException e) {
        CrashReporter.logException(e);
        Toast.makeText(activity, "Live wallpaper not supported", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
