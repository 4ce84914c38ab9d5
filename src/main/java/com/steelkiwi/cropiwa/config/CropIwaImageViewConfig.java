/*
 * Each setter stores one value and returns the config for chaining, and the view reads the values
 * when it places an image, on each pinch and on each touch.
 */
package com.steelkiwi.cropiwa.config;

/**
 * Settings of the image under the crop area, read each time an image is placed. Scales are zoom
 * factors over the image's initial fit; scale is the starting zoom as a fraction (0 to 1) of the
 * way from the minimum to the maximum.
 */
public class CropIwaImageViewConfig {
    /**
     * By default the zoom runs from 0.7 to 3 times the initial fit.
     */
    private float minScale = 0.7f;
    private float maxScale = 3f;
    /**
     * It defaults to 0, so the image starts at minScale.
     */
    private float scale;
    private InitialPosition initialPosition = InitialPosition.CENTER_INSIDE;
    /**
     * Checked on every move event; false keeps the image from being dragged.
     */
    private boolean translationEnabled = true;
    /**
     * False keeps touch events from the pinch detector, so gestures never change the zoom.
     */
    private boolean scaleEnabled = true;

    public CropIwaImageViewConfig setMinScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public CropIwaImageViewConfig setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    public CropIwaImageViewConfig setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public CropIwaImageViewConfig setImageInitialPosition(InitialPosition initialPosition) {
        this.initialPosition = initialPosition;
        return this;
    }

    public CropIwaImageViewConfig setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
        return this;
    }

    public CropIwaImageViewConfig setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        return this;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getScale() {
        return scale;
    }

    public InitialPosition getImageInitialPosition() {
        return initialPosition;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }
}
