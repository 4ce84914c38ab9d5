/*
 * Computes and reads image matrices for a crop view. Three instance getters copy a matrix's nine
 * values into one shared buffer and each returns a single entry. The static
 * findTransformToAllowedBounds corrects a matrix so that the mapped image fills a border
 * rectangle. It first scales up where the image is too narrow or too short, then shifts it to
 * close any gap on each side. Every step is post-applied to a copy, then the image is mapped again
 * from its original rect.
 */
package com.steelkiwi.cropiwa.util;

import android.graphics.Matrix;
import android.graphics.RectF;

public class MatrixUtils {
    /**
     * Scratch buffer reused by every getter, so it holds whichever matrix was read last.
     */
    private float[] outValues = new float[9];

    /**
     * Index 0 of Matrix.getValues is MSCALE_X, 2 is MTRANS_X and 5 is MTRANS_Y.
     */
    public float getScaleX(Matrix matrix) {
        matrix.getValues(outValues);
        return outValues[0];
    }

    public float getXTranslation(Matrix matrix) {
        matrix.getValues(outValues);
        return outValues[2];
    }

    public float getYTranslation(Matrix matrix) {
        matrix.getValues(outValues);
        return outValues[5];
    }

    /**
     * Returns an adjusted copy of imageMatrix whose mapping of image covers border. Scaling runs
     * before translating because scaling about the centre moves the edges again.
     */
    public static Matrix findTransformToAllowedBounds(RectF image, Matrix imageMatrix, RectF border) {
        // This is kept as the untouched source rect, so every remap starts from the image and
        // never from an already mapped rect.
        RectF originalImage = new RectF();
        originalImage.set(image);
        Matrix result = new Matrix();
        // The caller's matrix is copied, so imageMatrix itself is not changed.
        result.set(imageMatrix);
        RectF resultRect = new RectF(image);

        // resultRect now holds the image in the matrix's output coordinates, which is where it is
        // compared with border.
        result.mapRect(resultRect);

        // Worked case: image mapped 50 wide, border 100 wide, so scale 2 about the mapped centre.
        // The height check then sees the already scaled rect.
        if (resultRect.width() < border.width()) {
            float neededScale = border.width() / resultRect.width();
            scale(originalImage, neededScale, result, resultRect);
        }
        if (resultRect.height() < border.height()) {
            float neededScale = border.height() / resultRect.height();
            scale(originalImage, neededScale, result, resultRect);
        }

        // translateX
        if (resultRect.left > border.left) {
            float dx = border.left - resultRect.left;

            translate(originalImage, dx, 0, result, resultRect);
        }
        if (resultRect.right < border.right) {
            float dx = border.right - resultRect.right;

            translate(originalImage, dx, 0, result, resultRect);
        }
        // translateY
        if (resultRect.top > border.top) {
            // Vertical correction mirrors the horizontal one. A top gap is closed by moving up, a
            // bottom gap by moving down.
            float dy = border.top - resultRect.top;

            translate(originalImage, 0, dy, result, resultRect);
        }
        if (resultRect.bottom < border.bottom) {
            float dy = border.bottom - resultRect.bottom;

            translate(originalImage, 0, dy, result, resultRect);
        }

        return result;
    }

    /**
     * Remaps from the untouched original, so mappedRect always reflects the whole accumulated
     * matrix.
     */
    private static void updateMappedRect(RectF originalRect, Matrix matrix, RectF mappedRect) {
        mappedRect.set(originalRect);
        matrix.mapRect(mappedRect);
    }

    /**
     * postScale applies after the existing transform. Using the mapped centre as pivot keeps that
     * centre in place while the edges spread out.
     */
    private static void scale(RectF originalRect, float scale, Matrix matrix, RectF mappedRect) {
        matrix.postScale(scale, scale, mappedRect.centerX(), mappedRect.centerY());
        updateMappedRect(originalRect, matrix, mappedRect);
    }

    /**
     * The translation is post-applied in output coordinates, so dx and dy are exactly the measured
     * gaps.
     */
    private static void translate(RectF originalRect, float dx, float dy, Matrix matrix, RectF mappedRect) {
        matrix.postTranslate(dx, dy);
        updateMappedRect(originalRect, matrix, mappedRect);
    }
}
