/*
 * ViewPager that fades each page toward white according to its distance from the pager's centre.
 * The fade is recomputed on every computeScroll, so it follows scrolling. Each page must contain a
 * view with id whiteOverlay, whose background colour carries the fade.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.privolor.livewallpaperpro.R;

public class HighlightViewpager extends ViewPager {

    public HighlightViewpager(Context context) {
        super(context);
    }

    public HighlightViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void updateChildHighlights() {
        for (int i = 0; i < getChildCount(); i++) {
            highlightChild(getChildAt(i), i);
        }
    }

    private void highlightChild(View child, int childPosInVP) {
        View overlay = child.findViewById(R.id.whiteOverlay);

        //set overlay alpha based on child offset from viewpager middle
        int[] childPosOnScreen = new int[2];
        child.getLocationOnScreen(childPosOnScreen);

        int[] viewPagerPosOnPage = new int[2];
        getLocationInWindow(viewPagerPosOnPage);

        // Horizontal distance in pixels between the child's centre and the pager's centre.
        int distance = Math.abs(
                (childPosOnScreen[0] - viewPagerPosOnPage[0])
                        + child.getWidth() / 2
                        - getWidth() / 2);

        //further away from middle: alpha close to maxAlpha. near middle, alpha close to 0
        float alphaFloat = maxAlpha * 255 * clamp((float) distance / ((float) getWidth() * .5f), 0, 1);
        int alpha = (int) alphaFloat;
        overlay.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
        overlay.invalidate();
    }

    /**
     * Upper bound on overlay opacity, as a fraction of 255.
     */
    private float maxAlpha = .5f;

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        updateChildHighlights();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        super.updateViewLayout(view, params);
    }

}
