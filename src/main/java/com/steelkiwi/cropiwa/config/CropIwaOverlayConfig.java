/*
 * Fluent settings for the crop overlay, whose apply() hands control back to the owning view
 * through the Runnable the config was built with; setters alone change nothing on screen.
 */
package com.steelkiwi.cropiwa.config;

import com.steelkiwi.cropiwa.AspectRatio;
import com.steelkiwi.cropiwa.shape.CropIwaRectShape;

/**
 * Settings of the crop overlay. The view reads them when apply() is called. The crop area here is
 * always fixed in place (setDynamicCrop only records the choice): the image moves under it.
 */
public class CropIwaOverlayConfig {
    /**
     * Supplied by the view, and run synchronously by apply().
     */
    private final Runnable onApply;
    private boolean dynamicCrop;
    /**
     * Defaults to true and is returned by shouldDrawGrid.
     */
    private boolean shouldDrawGrid = true;
    /**
     * Null by default, and the view then draws no shape over the crop area.
     */
    private CropIwaRectShape cropShape;
    /**
     * Square by default until setAspectRatio and apply() change it.
     */
    private AspectRatio aspectRatio = new AspectRatio(1, 1);

    public CropIwaOverlayConfig(Runnable onApply) {
        this.onApply = onApply;
    }

    public CropIwaOverlayConfig setDynamicCrop(boolean dynamicCrop) {
        this.dynamicCrop = dynamicCrop;
        return this;
    }

    public CropIwaOverlayConfig setCropShape(CropIwaRectShape cropShape) {
        this.cropShape = cropShape;
        return this;
    }

    public CropIwaOverlayConfig setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public CropIwaOverlayConfig setShouldDrawGrid(boolean shouldDrawGrid) {
        this.shouldDrawGrid = shouldDrawGrid;
        return this;
    }

    public boolean isDynamicCrop() {
        return dynamicCrop;
    }

    public boolean shouldDrawGrid() {
        return shouldDrawGrid;
    }

    public CropIwaRectShape getCropShape() {
        return cropShape;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void apply() {
        onApply.run();
    }
}
