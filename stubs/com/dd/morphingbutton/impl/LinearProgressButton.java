// Stand-in for MorphingButton's (com.github.dmytrodanylyk.android-morphing-button)
// LinearProgressButton: a MorphingButton that fills from the left, behind its text, in
// proportion to setProgress (0 to 100).
package com.dd.morphingbutton.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dd.morphingbutton.MorphingButton;

public class LinearProgressButton extends MorphingButton {
    private final Paint progressPaint = new Paint();
    private int progress;

    public LinearProgressButton(Context context) {
        super(context);
        // The fill colour is fixed here, whereas the library takes the progress colour as an
        // argument when it morphs the button into a progress bar.
        progressPaint.setColor(Color.argb(96, 255, 255, 255));
    }

    public LinearProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.argb(96, 255, 255, 255));
    }

    public LinearProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressPaint.setColor(Color.argb(96, 255, 255, 255));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0) canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        super.onDraw(canvas);
    }
}
