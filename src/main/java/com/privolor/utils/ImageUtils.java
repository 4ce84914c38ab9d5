/*
 * Covers the custom wallpaper flow: it resolves picked media to file paths, copies files and
 * folder trees, shrinks or crops a photo to bounded dimensions, and lists media store paths. Most
 * errors are logged through CrashReporter rather than thrown, so callers check for null or empty
 * results; copyDirectory is the exception and throws IOException. resizeImage calls its
 * ImageProcessCallback synchronously on the calling thread.
 */
package com.privolor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.privolor.logging.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File and bitmap helpers for the custom wallpaper creator.
 */
public class ImageUtils {

    /**
     * Progress of one resizeImage call, in this order: decoded, scaled, written.
     */
    public interface ImageProcessCallback {
        void onPhotoLoaded();

        void onPhotoResized();

        void onPhotoSaved();
    }

    /**
     * Picked images are copied here before editing. With create set the folder is made when
     * missing.
     */
    public static File getCustomImagesDir(boolean create) {
        // The folder lives under the external storage root. The File is returned whether or not it
        // exists, and with create false only the path is built.
        File dir = new File(Environment.getExternalStorageDirectory(), "LiveWallpaper/customImages");
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A file URI gives its path, a content URI the DATA column of the media store. Null when the
     * path cannot be resolved.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file URI already carries the path; any other scheme, content URIs included, goes
        // through the query.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path. A null cursor, an empty one or a
        // missing DATA column (getColumnIndexOrThrow throws) all end in null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return null;
    }

    /**
     * The part after the last dot, for example "png" for "/a/b.png". "jpg" when there is none.
     */
    public static String getImageExtension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Three cases give the default: no dot at all, a trailing dot as in "photo.", or a dot
        // only in a folder name, as in "/a.b/photo" where a slash follows the dot.
        if (dot < 0 || dot == path.length() - 1 || path.indexOf('/', dot) >= 0) return "jpg";
        return path.substring(dot + 1);
    }

    /**
     * Replaces dest with a copy of source. A failed copy is logged.
     */
    public static void copyFileFromPath(String source, String dest) {
        try {
            copyFile(new File(source), new File(dest));
        } catch (IOException e) {
            CrashReporter.logException(e);
        }
    }

    private static void copyFile(File source, File dest) throws IOException {
        // FileOutputStream creates or truncates dest, but dest's parent folder must already exist;
        // both streams are closed even when a read or write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Copies the whole tree below source into dest, creating folders as needed.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Cannot create " + dest);
            }
            String[] children = source.list();
            // list() returns null when the folder cannot be read, and the folder is then left
            // empty in dest without an error.
            if (children == null) return;
            for (String child : children) {
                copyDirectory(new File(source, child), new File(dest, child));
            }
        } else {
            copyFile(source, dest);
        }
    }

    /**
     * Null or missing files are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            // The deletion itself is done by AppHelper.deleteRecursively; this wrapper only adds
            // the null and existence checks.
            AppHelper.deleteRecursively(file);
        }
    }

    /**
     * Writes source to dest as a JPEG no larger than maxWidth by maxHeight. With crop the result is
     * exactly maxWidth by maxHeight, scaled to cover and cut at the centre; without it the image
     * keeps its aspect ratio and is only scaled down. Returns the scale applied (new size / old
     * size), or 1 when the source cannot be decoded. The callback may be null.
     */
    public static float resizeImage(String source, String dest, int maxWidth, int maxHeight, boolean crop, ImageProcessCallback callback) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the ratio is chosen before any memory is
        // spent on pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return 1f;
        }
        float widthRatio = (float) maxWidth / bounds.outWidth;
        float heightRatio = (float) maxHeight / bounds.outHeight;
        // Crop takes the larger ratio, so the image covers both limits, and this may upscale. Fit
        // takes the smaller ratio, capped at 1. A 4000x3000 photo into 1000x1000 gives 0.25 for
        // fit and about 0.333 for crop.
        float ratio = crop ? Math.max(widthRatio, heightRatio) : Math.min(1f, Math.min(widthRatio, heightRatio));

        // Decode at the largest power-of-two reduction that stays above the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample doubles only while the decoded image would still be at least as large as the
        // target. For ratio 0.25 it goes 1, 2, 4 and stops, because 0.25 * 4 * 2 = 2 > 1; for
        // 0.333 it stops at 2.
        while (ratio * options.inSampleSize * 2 <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source, options);
        if (decoded == null) {
            return 1f;
        }
        if (callback != null) callback.onPhotoLoaded();

        // Target sizes come from the original bounds, not the sampled bitmap, so the result
        // follows the ratio whatever inSampleSize was used. Math.max keeps each side at least 1
        // pixel.
        int scaledWidth = Math.max(1, Math.round(bounds.outWidth * ratio));
        int scaledHeight = Math.max(1, Math.round(bounds.outHeight * ratio));
        Bitmap result = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
        if (crop) {
            // After a cover scale one side equals its limit and the other overflows. For 4000x3000
            // into 1000x1000, the scaled 1333x1000 is cut to 1000x1000 starting at x = 166.
            int width = Math.min(maxWidth, scaledWidth);
            int height = Math.min(maxHeight, scaledHeight);
            result = Bitmap.createBitmap(result, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
        }
        if (callback != null) callback.onPhotoResized();

        // Writing is delegated to BitmapUtils.saveToFile, and onPhotoSaved runs once that call
        // returns.
        BitmapUtils.saveToFile(result, dest);
        if (callback != null) callback.onPhotoSaved();
        return ratio;
    }

    public static List<String> getAllImagePaths(Context context, boolean external) {
        // Rows are sorted by DATE_ADDED descending, so the newest come first; with external false
        // the internal volume is queried instead.
        Uri uri = external ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        return queryPaths(context, uri, MediaStore.Images.Media.DATE_ADDED + " DESC", null, null);
    }

    public static List<String> getAllVideoPaths(Context context, boolean external) {
        Uri uri = external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        return queryPaths(context, uri, MediaStore.Video.Media.DATE_ADDED + " DESC", null, null);
    }

    /**
     * Images and videos of the external media store that match the selection, in the given order.
     */
    public static List<String> getAllMediaPaths(Context context, String sortOrder, String selection, String[] selectionArgs) {
        // The caller's selection is parenthesised after the media-type filter. Without the
        // parentheses, a selection like "a OR b" would bind as "types AND a OR b" and let rows of
        // any type through via b.
        String mediaTypes = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        String where = selection == null ? mediaTypes : mediaTypes + " AND (" + selection + ")";
        return queryPaths(context, MediaStore.Files.getContentUri("external"), sortOrder, where, selectionArgs);
    }

    private static List<String> queryPaths(Context context, Uri uri, String sortOrder, String selection, String[] selectionArgs) {
        // The list is never null: a null cursor or a failed query leaves it empty, and rows whose
        // DATA is null are skipped.
        List<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder)) {
            if (cursor != null) {
                int column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    if (path != null) paths.add(path);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return paths;
    }
}
