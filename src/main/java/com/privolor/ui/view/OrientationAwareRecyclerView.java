/*
 * RecyclerView that declines to intercept a drag whose main direction is an axis its layout
 * manager cannot scroll, leaving such gestures to its children. A listener added in the
 * three-argument constructor, which every constructor reaches, tracks whether it is scrolling.
 * When clipToPadding is off, the padding offset overrides let View extend fading edges into the
 * padding.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class OrientationAwareRecyclerView extends RecyclerView {
    private float lastDownX = 0;
    private float lastDownY = 0;
    private boolean isScrolling = false;

    @Override
    protected int getBottomPaddingOffset() {
        return getClipToPadding() ? 0 : getPaddingBottom();
    }

    @Override
    protected int getTopPaddingOffset() {
        return getClipToPadding() ? 0 : -getPaddingTop();
    }

    @Override
    protected boolean isPaddingOffsetRequired() {
        return !getClipToPadding();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        RecyclerView.LayoutManager lm = this.getLayoutManager();


        // Without a layout manager the default interception applies.
        if (lm == null) return super.onInterceptTouchEvent(ev);

        boolean result = true;
        float dX, dY;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin for the move deltas below.
                lastDownX = ev.getX();
                lastDownY = ev.getY();

                // a down while still scrolling is passed on as an up
                if (isScrolling) {
                    MotionEvent newEvent = MotionEvent.obtain(ev);
                    newEvent.setAction(MotionEvent.ACTION_UP);
                    return super.onInterceptTouchEvent(newEvent);

                }

                break;
            case MotionEvent.ACTION_MOVE:
                // intercept only along an axis the layout manager can scroll
                dX = ev.getX() - lastDownX;
                dY = ev.getY() - lastDownY;

                // Ties go to the horizontal check. For example, dX 5 and dY 20 intercept only if
                // the layout manager can scroll vertically.
                result = (Math.abs(dY) > Math.abs(dX)) ? lm.canScrollVertically() : lm.canScrollHorizontally();

                break;
        }

        // Other actions keep result true and receive the default handling.
        if (!result) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public OrientationAwareRecyclerView(Context context) {
        this(context, null);
    }

    public OrientationAwareRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrientationAwareRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle, whether dragging or settling, counts as scrolling.
                isScrolling = (newState != SCROLL_STATE_IDLE);
            }
        });
    }

}
