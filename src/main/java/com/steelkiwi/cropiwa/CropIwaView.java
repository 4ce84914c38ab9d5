/*
 * Keeps two pieces of state in step: cropRect, the crop area in view coordinates, and imageMatrix,
 * which maps bitmap pixels into the view. Size changes and setImage reset the matrix through
 * placeImage, the overlay config's apply recomputes cropRect, and gestures post-multiply the
 * matrix. After every change, keepCropAreaCovered replaces the matrix with a corrected one. crop
 * inverts the matrix on the calling thread to find the pixels under cropRect, then copies and
 * writes them on a new thread.
 */
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.steelkiwi.cropiwa.config.CropIwaImageViewConfig;
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.steelkiwi.cropiwa.util.MatrixUtils;
import com.steelkiwi.cropiwa.shape.CropIwaRectShape;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image cropper: shows an image under a fixed crop area of the overlay's aspect ratio, centred in
 * the view. The image can be dragged and pinched (as the image config allows) but always covers
 * the crop area. crop() writes the part of the image under the crop area to the save config's Uri
 * on a worker thread, then reports to the listeners on the main thread.
 */
public class CropIwaView extends View {

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    /** Largest side of a decoded image, so big photos are sampled down to fit in memory. */
    private static final int MAX_DECODED_SIDE = 2048;

    /**
     * Calling apply() on this config runs onOverlayApplied, so overlay changes take effect only
     * then.
     */
    private final CropIwaOverlayConfig overlayConfig = new CropIwaOverlayConfig(this::onOverlayApplied);
    private final CropIwaImageViewConfig imageConfig = new CropIwaImageViewConfig();
    /**
     * Its x scale divided by baseScale is the current zoom.
     */
    private final Matrix imageMatrix = new Matrix();
    private final MatrixUtils matrixUtils = new MatrixUtils();
    private final RectF cropRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * This is the scale at which the whole bitmap fits in the view; the zoom limits are relative
     * to it.
     */
    private float baseScale = 1f;
    /**
     * The last pointer position, so each move applies only the distance since the previous event.
     */
    private float lastX;
    private float lastY;
    private CropSaveCompleteListener cropSaveCompleteListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropIwaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(Color.argb(150, 0, 0, 0));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors arrive per event, relative to the previous one, and scaleImage clamps
                // the result to the configured zoom range.
                scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public CropIwaOverlayConfig configureOverlay() {
        return overlayConfig;
    }

    public CropIwaImageViewConfig configureImage() {
        return imageConfig;
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        cropSaveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Decodes in two passes: bounds only, then pixels with a power-of-two sample that brings the
     * longer side to at most MAX_DECODED_SIDE. A 6000x4000 image tries 6000, 3000, 1500 and so
     * uses sample 4, giving about 1500x1000. Any failure, an undecodable image included, goes to
     * the error listener, and the previous bitmap is kept.
     */
    public void setImageUri(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = openInput(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODED_SIDE) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded;
            // The stream is opened again because the bounds pass consumed the first one.
            try (InputStream in = openInput(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) throw new IllegalArgumentException("Cannot decode image " + uri);
            setImage(decoded);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Before layout the view has zero size, so placeImage returns at once and onSizeChanged places
     * the image later.
     */
    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        placeImage();
    }

    public void crop(CropIwaSaveConfig saveConfig) {
        // Captured so that a later setImage does not change the bitmap the worker reads.
        final Bitmap source = bitmap;
        if (source == null) {
            reportError(new IllegalStateException("No image to crop"));
            return;
        }
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels. With scale 0.5 and offset (100,
        // 200), a crop rect of (150, 250, 550, 650) becomes (100, 100, 900, 900).
        imageMatrix.invert(inverse);
        RectF region = new RectF(cropRect);
        inverse.mapRect(region);
        final Rect pixels = new Rect(Math.round(region.left), Math.round(region.top),
                Math.round(region.right), Math.round(region.bottom));
        // intersect clips the rounded rect to the bitmap, which keeps createBitmap inside the
        // source, and returns false when the two do not overlap.
        if (!pixels.intersect(0, 0, source.getWidth(), source.getHeight())) {
            reportError(new IllegalStateException("The crop area is outside the image"));
            return;
        }
        // Each call starts its own thread; copying and compressing run there, and only the outcome
        // is posted back.
        new Thread(() -> {
            try {
                Bitmap cropped = Bitmap.createBitmap(source, pixels.left, pixels.top, pixels.width(), pixels.height());
                try (OutputStream out = openOutput(saveConfig.getDstUri())) {
                    cropped.compress(saveConfig.getCompressFormat(), saveConfig.getQuality(), out);
                }
                // The listener is read when the posted task runs on the main thread, so whichever
                // listener is set at that moment is told.
                mainHandler.post(() -> {
                    if (cropSaveCompleteListener != null) {
                        cropSaveCompleteListener.onCroppedRegionSaved(saveConfig.getDstUri());
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> reportError(e));
            }
        }, "CropIwa").start();
    }

    private InputStream openInput(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        return getContext().getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) return new FileOutputStream(uri.getPath());
        return getContext().getContentResolver().openOutputStream(uri);
    }

    private void reportError(Throwable e) {
        if (errorListener != null) errorListener.onError(e);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change resets zoom and position to the initial placement.
        placeImage();
    }

    /**
     * Unlike placeImage, this keeps the current zoom and position and only lets
     * keepCropAreaCovered adjust them to the new crop rect.
     */
    private void onOverlayApplied() {
        updateCropRect();
        if (bitmap != null) keepCropAreaCovered();
        invalidate();
    }

    /** The largest rect of the overlay's aspect ratio that fits, with a margin, centred. */
    private void updateCropRect() {
        // The margin is 5% of the shorter side. In a 1000x2000 view with ratio 0.5625, the margin
        // is 50 and the space is 900x1900; that is too tall for the ratio, so height becomes 1600
        // and the rect is (50, 200, 950, 1800).
        float margin = Math.min(getWidth(), getHeight()) * 0.05f;
        float width = getWidth() - 2 * margin;
        float height = getHeight() - 2 * margin;
        float ratio = overlayConfig.getAspectRatio().getRatio();
        // Before layout both sizes are 0, so 0/0 is NaN, the test fails, and the rect collapses to
        // (0, 0, 0, 0).
        if (width / height > ratio) width = height * ratio;
        else height = width / ratio;
        cropRect.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                (getWidth() + width) / 2, (getHeight() + height) / 2);
    }

    /** Centres the image at its initial fit times the configured starting zoom. */
    private void placeImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        updateCropRect();
        // The bitmap is fitted to the whole view, not the crop rect. A 2000x1000 bitmap in a
        // 1000x2000 view gets 0.5, and at the default zoom of 0.7 it starts at 700x350 before
        // keepCropAreaCovered adjusts it.
        baseScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        // The fraction is clamped to 0..1, so the starting zoom always lies between the minimum
        // and the maximum.
        float fraction = Math.max(0f, Math.min(1f, imageConfig.getScale()));
        float zoom = imageConfig.getMinScale() + (imageConfig.getMaxScale() - imageConfig.getMinScale()) * fraction;
        float scale = baseScale * zoom;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                (getHeight() - bitmap.getHeight() * scale) / 2);
        keepCropAreaCovered();
        invalidate();
    }

    private void keepCropAreaCovered() {
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.set(MatrixUtils.findTransformToAllowedBounds(image, imageMatrix, cropRect));
    }

    private void scaleImage(float factor, float focusX, float focusY) {
        // The zoom is clamped and then turned back into a relative factor, so the total lands
        // exactly on the limit. At zoom 2.8 with factor 1.2, 3.36 becomes 3, and 3 / 2.8 ≈ 1.071
        // is applied about the focus point.
        float zoom = matrixUtils.getScaleX(imageMatrix) / baseScale;
        float newZoom = Math.max(imageConfig.getMinScale(), Math.min(imageConfig.getMaxScale(), zoom * factor));
        float applied = newZoom / zoom;
        imageMatrix.postScale(applied, applied, focusX, focusY);
        keepCropAreaCovered();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image the event is not consumed and goes to the views behind.
        if (bitmap == null) return false;
        if (imageConfig.isScaleEnabled()) scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a pointer lifts, tracking moves to one that stays down, so the next move
                // does not jump by the distance between fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags are skipped during a pinch, but the last position is still updated so the
                // drag resumes without a jump.
                if (imageConfig.isTranslationEnabled() && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepCropAreaCovered();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        // Four rects frame the crop area: full-width bands above and below it, and side strips
        // only between them, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, dimPaint);
        CropIwaRectShape shape = overlayConfig.getCropShape();
        // With no shape set, only the dimming is drawn.
        if (shape != null) shape.draw(canvas, cropRect);
    }
}
