/*
 * Saves bitmaps as JPEGs in the app's files/images folder, reports whether such a file exists, and
 * fetches images by name from a server images URL through Glide. getImageDirectory builds the base
 * URL and picks a TargetApp from the package name when none is given; loadBitmap always passes
 * keyboard. saveBaseUrl writes a URL to the default shared preferences under IMAGE_BASE_URL.
 */
package com.privolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bumptech.glide.request.target.Target;
import com.privolor.config.prefs.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ImageHelper {

  public enum TargetApp {
    keyboard,
    livewallpaper
  }

    /**
     * The images/ folder is created first because FileOutputStream does not create parent
     * directories. I/O errors are only logged.
     */
    public static void saveImage(Context context, Bitmap bitmap, String filename) {
        try {
            File imageDir = new File(context.getFilesDir(), "images/");
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            File imageFile = getImageFile(context, filename);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the local copy only; loadBitmap reads from the server path instead.
     */
    public static boolean imageExists(Context context, String filename) {
        File imageFile = getImageFile(context, filename);
        return imageFile.exists();
    }

    /**
     * get() blocks the calling thread until Glide finishes. An interrupt or a failed load gives
     * null. SIZE_ORIGINAL for both sides keeps the source dimensions.
     */
    public static Bitmap loadBitmap(Context context, String filename) {
        String urlDownload = getImageDirectory(context, TargetApp.keyboard) + filename;
        Bitmap bitmap = null;
        try {
          bitmap = com.bumptech.glide.Glide.with(context)
              .asBitmap()
              .load(urlDownload)
              .submit(
                  Target.SIZE_ORIGINAL,
                  Target.SIZE_ORIGINAL)
              .get();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void saveBaseUrl(Context context, String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("IMAGE_BASE_URL", url).apply();
    }



    private static File getImageFile(Context context, String filename) {
        return new File(context.getFilesDir(), "images/" + filename);
    }


    /**
     * The package name decides the target: the keyboard package gives keyboard, and any other
     * package gives livewallpaper.
     */
    public static String getImageDirectory(Context context) {
      TargetApp targetApp = doesUseKeyboard(context) ? TargetApp.keyboard : TargetApp.livewallpaper;
      return getImageDirectory(context, targetApp);
    }

    /**
     * Every non-null target gives the same result, the live wallpaper URL plus "images/". A null
     * target goes through the one-argument overload, which always passes a non-null target back,
     * so the recursion stops after one round.
     */
    public static String getImageDirectory(Context context, TargetApp target) {
        if (target == null) {
          return getImageDirectory(context);
        }

        return ServerUrls.getLiveWallpaperUrl(context) + "images/";
    }

    private static boolean doesUseKeyboard(Context context) {
      return context.getPackageName().equals("com.privolor.keyboard");
    }
}
