/*
 * Turns touches on a View into four-direction swipe callbacks. onTouch hands every MotionEvent to
 * a GestureDetector, whose FlingListener classifies each fling and calls onSwipeRight,
 * onSwipeLeft, onSwipeBottom or onSwipeTop. Those four methods are public and non-final, so a
 * subclass can override them.
 */
package com.privolor.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        super();
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true makes onTouch return true for the down event, so the View keeps receiving
         * the rest of the gesture and the fling can be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Any exception during classification is printed, and the fling is reported as
            // unhandled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis wins, and a swipe needs both distance and speed above 100 on
                // that axis. For example, dx=150, dy=-40, velocityX=800 calls onSwipeRight, while
                // dx=80 at any speed calls nothing and returns false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    public void onSwipeRight() {
        throw new NullPointerException();
    }

    public void onSwipeLeft() {
        throw new NullPointerException();
    }

    public void onSwipeBottom() {
    }

    public void onSwipeTop() {
    }

}
