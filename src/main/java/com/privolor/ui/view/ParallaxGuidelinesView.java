/*
 * Draws a 9:16 stroked rectangle, the largest that fits the view, centred on both axes, as a fixed
 * overlay.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the parallax editor preview: the outline of a portrait (9:16) screen centred in the
 * view, so the user sees which part of the layers stays visible on the phone.
 */
public class ParallaxGuidelinesView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ParallaxGuidelinesView(Context context) {
        this(context, null);
    }

    public ParallaxGuidelinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // White with alpha 160 of 255, so the layers show through the outline.
        paint.setColor(Color.argb(160, 255, 255, 255));
        // Two density-independent pixels, converted to pixels by the screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Width is capped by the view's width and by its height. Example: 1080x1200 gives
        // min(1080, 675) = 675 wide, 1200 high, left 202.5, top 0; 600x1600 gives 600 wide,
        // 1066.67 high, left 0, top 266.67.
        float frameWidth = Math.min(width, height * 9f / 16f);
        float frameHeight = frameWidth * 16f / 9f;
        float left = (width - frameWidth) / 2f;
        float top = (height - frameHeight) / 2f;
        canvas.drawRect(left, top, left + frameWidth, top + frameHeight, paint);
    }
}
