/*
 * Starts package downloads through DownloadPackageService and exposes their status as RxJava
 * Observables of DownloadState, and checks whether a wallpaper can run on this app. On
 * subscription, each download Observable sets up a DownloadStateHandler for the package and then
 * starts the download. The handler's status bundles are mapped to in-progress, complete or error
 * states, and the handler is unregistered on either terminal status. hasVfxPackage and hasPackage
 * test for entries under the files/downloads directory. The two version checks compare numbers
 * read from a LiveWallpaper.
 */
package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.privolor.FeatureFlags;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.LiveWallpaper;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.utils.FinishCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

public class WallpaperDownloads {

    /**
     * Nothing is registered or downloaded until subscription, and each subscription starts its own
     * download. It emits zero or more in-progress states, then one complete or error state
     * followed by onComplete, so a failed download arrives as an ofError value rather than through
     * onError.
     */
    public static Observable<DownloadState> downloadPackage(Context appContext, final String packagePath) {
        // The handler and service call get the application context, so the pending download holds
        // no reference to a shorter-lived context passed in.
        Context context = appContext.getApplicationContext();
        return Observable.create((ObservableOnSubscribe<DownloadState>) emitter -> {
            // download wallpaper
            String urlRes = ServerUrls.getLiveWallpaperUrl(context) + "res/";
            // The handler is set up before doStartDownload below, so a listener already exists
            // when the first status bundles come in.
            DownloadPackageService.DownloadStateHandler callback = new DownloadPackageService.DownloadStateHandler();
            callback.init(context, packagePath, new FinishCallback<Bundle>() {
                @Override
                public void finish(Bundle bundle) {
                    // The empty default keeps the switch from throwing NullPointerException when
                    // package_status is absent; an unknown status matches no case and is ignored.
                    String status = bundle.getString("package_status", "");
                    switch (status) {
                        case "zip_success":
                            // The disposed check skips emitting to a subscriber that has gone, but
                            // unregister still runs so the handler is released either way.
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.ofComplete());
                                emitter.onComplete();
                            }

                            callback.unregister(context);
                            break;
                        case "download_error":
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.ofError());
                                emitter.onComplete();
                            }

                            callback.unregister(context);
                            break;
                        case "download_progress":
                            // getInt yields 0 when package_progress is absent; progress updates
                            // never unregister the handler.
                            int progress = bundle.getInt("package_progress");
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.inProgress(progress));
                            }
                            break;
                    }
                }
            });
            // Resources are fetched from the live wallpaper URL plus res/ and written under the
            // downloadedThemes subdirectory from ThemeFileUtils.
            DownloadPackageService.doStartDownload(context, packagePath, urlRes, ThemeFileUtils.getFilesSubdir(context, "downloadedThemes/").getAbsolutePath(), null);
        });
    }

    /**
     * Only tests that files/downloads/vfx exists, not what it contains.
     */
    public static boolean hasVfxPackage(Context context) {
        return new File(context.getFilesDir(), "downloads" + File.separator + "vfx").exists();
    }

    public static boolean hasPackage(Context context, String packageName) {
        return new File(context.getFilesDir(), "downloads" + File.separator + packageName).exists();
    }

    /**
     * Same flow as downloadPackage, but for the fixed VFX_PACKAGE_NAME, with files/downloads as
     * the target directory.
     */
    public static Observable<DownloadState> downloadVfx(Context appContext) {
        Context context = appContext.getApplicationContext();
        return Observable.create((ObservableOnSubscribe<DownloadState>) emitter -> {
            // The flag chooses between a fixed resolved address and the configured live wallpaper
            // URL; this branch reads appContext rather than the application context used
            // elsewhere.
            String urlRes = FeatureFlags.ENABLED
                    ? ServerUrls.resolve("https://cdn.content.example/res/")
                    : ServerUrls.getLiveWallpaperUrl(appContext) + "res/";
            DownloadPackageService.DownloadStateHandler callback = new DownloadPackageService.DownloadStateHandler();
            callback.init(context, VFX_PACKAGE_NAME, new FinishCallback<Bundle>() {
                @Override
                public void finish(Bundle bundle) {
                    String status = bundle.getString("package_status", "");
                    switch (status) {
                        case "zip_success":
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.ofComplete());
                                emitter.onComplete();
                            }

                            callback.unregister(context);
                            break;
                        case "download_error":
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.ofError());
                                emitter.onComplete();
                            }

                            callback.unregister(context);
                            break;
                        case "download_progress":
                            int progress = bundle.getInt("package_progress");
                            if (!emitter.isDisposed()) {
                                emitter.onNext(DownloadState.inProgress(progress));
                            }
                            break;
                    }
                }
            });
            DownloadPackageService.doStartDownload(context, VFX_PACKAGE_NAME, urlRes, new File(context.getFilesDir(), "downloads" + File.separator).getAbsolutePath(), null);
        });
    }

    /**
     * True only when the installed version code is below the wallpaper's minimum, for example
     * minimum "120" with version code 118. A null or unparsable minimum becomes 0, and a failed
     * package lookup leaves the current version at Long.MAX_VALUE, so both failures give false.
     */
    public static boolean isAppVersionTooOld(Context context, LiveWallpaper wallpaper) {
        String minVersionString = wallpaper.readMinAppVersion();
        long minAppVersion;
        try {
            minAppVersion = Long.parseLong(minVersionString);
        } catch (NumberFormatException e) {
            Log.i(TAG, "updateRequiredToRunUnityWallpaper - minVersionString " + minVersionString, e);
            minAppVersion = 0;
        }
        long currentVersionCode = Long.MAX_VALUE;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "updateRequiredToRunUnityWallpaper", e);
        }
        return currentVersionCode < minAppVersion;
    }

    /**
     * Is this unity bundle able to run in this app or not?
     *
     * @return true if this bundle should not run on this app
     */
    public static boolean isUnityBundleOutdated(LiveWallpaper wallpaper) {
        // Wallpapers that are not Unity are never reported as outdated.
        if (!wallpaper.isTypeUnity()) {
            return false;
        }
        String bundleVersionString = wallpaper.readBundleVersion();
        try {
            // Bundle version 2 or higher can run: "1" gives true, "2" or "5" gives false.
            int bundleVersion = Integer.parseInt(bundleVersionString);
            return bundleVersion < 2;
        } catch (NumberFormatException e) {
            Log.i(TAG, "updateRequiredToRunUnityWallpaper - bundleVersionString " + bundleVersionString, e);
        }
        // A null or unparsable bundle version falls through to here and counts as outdated.
        return true;
    }

    private static final String TAG = "WallpaperUtils";
    /**
     * Passed both to the handler's init and to the download request in downloadVfx.
     */
    private static final String VFX_PACKAGE_NAME = "vfx_v3";
}
