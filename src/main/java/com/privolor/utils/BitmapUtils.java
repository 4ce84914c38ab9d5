/*
 * Static image helpers that rotate bitmaps by degrees taken from EXIF orientation, write bitmaps
 * as JPEG files, apply one of a numbered set of ImageFilter effects, and store a user image as a
 * custom theme folder in app-private storage. orientationToDegrees feeds rotate, and applyFilter's
 * result can be passed to saveToFile. The two custom-theme methods build the same folder path,
 * downloadedThemes/custom_image_<uid>, so a successful save followed by a check with the same uid
 * reports true.
 */
package com.privolor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import net.alhazmy13.imagefilter.ImageFilter;

public class BitmapUtils {

    /**
     * Returns a new bitmap sized to hold the turned image, with filtering on to smooth the result;
     * for example, 90 degrees on a 400x300 bitmap gives 300x400.
     */
    public static Bitmap rotate(Bitmap bm, float rotation) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(rotation);
        return android.graphics.Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Only the three pure rotations map to degrees; normal, flip, transpose, transverse and
     * unknown values all give 0, so rotate leaves mirrored images unmirrored.
     */
    public static int orientationToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }

    /**
     * Replaces any existing file at path with a quality-100 JPEG. Returns the absolute path on
     * success, or null if opening, writing or closing throws, so callers must check for null.
     */
    public static String saveToFile(Bitmap bmp, String path) {
        File imageFile = new File(path);
        if (imageFile.exists()) {
            imageFile.delete();
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return imageFile.getAbsolutePath();
    }

    /**
     * The index picks one of 18 effects. Default shares case 0, so a negative index or one above
     * 18 returns the same original instance rather than a copy.
     */
    public static Bitmap applyFilter(int index, Bitmap original) {
        switch (index) {
            default:
            case 0:
                return original;
            case 1:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.BLOCK);
            case 2:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.OLD);
            case 3:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.SHARPEN);
            case 4:
                // Light is centred on the bitmap with a radius of half the shorter side: a
                // 1000x800 bitmap gives centre (500, 400) and radius min(500, 400) = 400.
                return ImageFilter.applyFilter(original, ImageFilter.Filter.LIGHT,
                        original.getWidth()/2, original.getHeight()/2, Math.min(original.getWidth()/2, original.getHeight()/2));
            case 5:
                // The radius is 95% of half the width: width 1000 gives 500 * 95 / 100 = 475.0.
                return ImageFilter.applyFilter(original, ImageFilter.Filter.LOMO,
                        ((double)original.getWidth()/2)*95.0/100.0);
            case 6:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.HDR);
            case 7:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.SOFT_GLOW, 0.6);
            case 8:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.GRAY);
            case 9:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.INVERT);
            case 10:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.NEON, 200, 50, 100);
            case 11:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.TV);
            case 12:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.PIXELATE, 9);
            case 13:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.SKETCH);
            case 14:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.GOTHAM);
            case 15:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.RELIEF);
            case 16:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.AVERAGE_BLUR, 9);
            case 17:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.GAUSSIAN_BLUR, 1.2);
            case 18:
                return ImageFilter.applyFilter(original, ImageFilter.Filter.MOTION_BLUR, 5, 1);
        }
    }


    /**
     * Builds the theme folder, writes config.json if it is absent, then replaces previewLW.jpg
     * with a copy of rawImagePath. A failed config write is only logged, so the image copy still
     * runs. False comes back only when a step outside the inner try throws.
     */
    public static boolean saveCustomImageTheme(Context context, String rawImagePath, String uid) {
        try {
            // create theme folder
            File downloadedThemeFolder = new File(context.getFilesDir(), "downloadedThemes/"+"custom_image_" + uid);
            if (!downloadedThemeFolder.exists()) {
                downloadedThemeFolder.mkdirs();
            }

            // create config
            try {
                File configFile = new File(downloadedThemeFolder.getAbsolutePath() + "/config.json");

                // An existing config is kept as it is, so saving again with the same uid only
                // refreshes the preview image.
                if (!configFile.exists()) {
                    PrintWriter writer = new PrintWriter(configFile, "UTF-8");
                    writer.println("{\"type\":\"image\"}");
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // create previewLW.jpg
            File previewLWImage = new File(downloadedThemeFolder, "previewLW.jpg");
            if (previewLWImage.exists()) {
                previewLWImage.delete();
            }

            ImageUtils.copyFileFromPath(rawImagePath, previewLWImage.getAbsolutePath());

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Only checks that the folder exists, not that previewLW.jpg or config.json are inside it.
     */
    public static boolean hasCustomImageTheme(Context context, String uid) {
        try {
            File themeFolder = new File(context.getFilesDir(), "downloadedThemes/"+"custom_image_" + uid);
            return themeFolder.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
