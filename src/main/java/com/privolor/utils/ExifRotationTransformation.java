/*
 * A Picasso transformation that reads the EXIF orientation of the file at the given path and
 * rotates or mirrors the decoded bitmap to match. transform records the source size and
 * orientation in fields, and key() reports those fields, so the key reflects the last bitmap
 * transformed.
 */
package com.privolor.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

import androidx.exifinterface.media.ExifInterface;

public class ExifRotationTransformation implements Transformation {

    private int orientation;
    private String path;
    private int width;
    private int height;

    public ExifRotationTransformation(String path) {
        this.path = path;
    }

    @Override public String key() {
        return "ExifRotationTransformation(width=" + width + ", height=" + height + ", orientation=" + orientation + ")";
    }

    /**
     * A new bitmap is built only for the seven orientations that need a change. Picasso expects
     * the source to be recycled when a different bitmap is returned, which the check before the
     * return handles.
     */
    @Override public Bitmap transform(Bitmap source) {
        width = source.getWidth();
        height = source.getHeight();

        try {
            // If reading the EXIF data fails, orientation keeps its earlier value. On a fresh
            // instance that value is 0, which falls to default and returns the source unchanged.
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Matrix matrix = new Matrix();
        // ORIENTATION_NORMAL and any unknown value need no change.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            // Rotating 180 degrees and then mirroring left to right gives a top-to-bottom flip.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
            // Each post call applies after the steps already in the matrix, so here the quarter
            // turn comes first and the mirror second.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return source;
        }

        // For the 90 and 270 cases the output swaps its sides, so a 400x300 source gives 300x400.
        Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        if (bmRotated != source) {
            source.recycle();
        }
        return bmRotated;
    }
}
