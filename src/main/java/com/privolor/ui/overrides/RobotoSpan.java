/*
 * Text span that draws and measures its text with the FontLoader regular typeface, which is
 * fetched once when the span is built.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.privolor.helper.FontLoader;

public class RobotoSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public RobotoSpan(Context context) {
        typeface = FontLoader.getRegularTypeface();
    }

    /**
     * Both overrides set the same face and add subpixel positioning while keeping the paint's
     * existing flags, so the width measured for layout matches the width drawn.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
