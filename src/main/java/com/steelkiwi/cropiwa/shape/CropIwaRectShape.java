/*
 * Draws a rectangular crop frame onto a canvas at given bounds. The paints are set up once in the
 * constructor, and draw may then be called on every frame. The grid is drawn only when the overlay
 * config's shouldDrawGrid returns true.
 */
package com.steelkiwi.cropiwa.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;

/**
 * Rectangular crop area: a white border, and a rule-of-thirds grid when the overlay config asks
 * for one.
 */
public class CropIwaRectShape {
    private final CropIwaOverlayConfig config;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropIwaRectShape(CropIwaOverlayConfig config) {
        this.config = config;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(4f);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Alpha 128 of 255 makes the grid lines roughly half-transparent white, thinner than the
        // 4px border.
        gridPaint.setColor(Color.argb(128, 255, 255, 255));
        gridPaint.setStrokeWidth(2f);
    }

    public void draw(Canvas canvas, RectF cropBounds) {
        // The border is drawn before the grid check, so it shows whether or not the grid is turned
        // on.
        canvas.drawRect(cropBounds, borderPaint);
        if (!config.shouldDrawGrid()) return;
        // Taking i = 1 and 2 gives two vertical and two horizontal lines at one third and two
        // thirds. For bounds from left 0 to 300, x is 100, then 200.
        for (int i = 1; i < 3; i++) {
            float x = cropBounds.left + cropBounds.width() * i / 3f;
            float y = cropBounds.top + cropBounds.height() * i / 3f;
            canvas.drawLine(x, cropBounds.top, x, cropBounds.bottom, gridPaint);
            canvas.drawLine(cropBounds.left, y, cropBounds.right, y, gridPaint);
        }
    }
}
