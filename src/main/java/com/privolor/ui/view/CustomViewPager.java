/*
 * A ViewPager that reports a leftward swipe past its last page. It records x on touch-down; on
 * touch-up, if the finger moved more than 50 px left while the last adapter page is shown, it
 * calls the registered SwipeOutListener. Every event is still passed to ViewPager, so normal
 * paging works as usual.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    float downX;
    SwipeOutListener swipeOutListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action;
        action = ev.getAction();
        float curX = ev.getX();
        // Masking drops the pointer-index bits so multi-touch variants of the action compare
        // correctly.
        switch (action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                downX = curX;
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at x 400, up at x 320 gives 80 > 50, so the listener fires on the
                // last page; with no adapter or an empty one (count − 1 = −1) it never fires.
                if (downX - ev.getX() > 50 && swipeOutListener != null
                        && getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1) {
                    swipeOutListener.onSwipeOutAtEnd();
                }
        }
        return super.onTouchEvent(ev);
    }

    public void setOnSwipeOutListener(SwipeOutListener listener){
        this.swipeOutListener = listener;
    }

    public interface SwipeOutListener {
        void onSwipeOutAtEnd();
    }

}
