/*
 * A plain view that runs an optional action whenever a touch event with ACTION_UP reaches it.
 */
package com.privolor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickViewCounter extends View {
    private Runnable clickAction;

    public ClickViewCounter(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No other action runs it, including ACTION_DOWN and ACTION_CANCEL.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (clickAction != null)
                clickAction.run();
        }

        // Handled only when a click action is set, so the up event is delivered.
        return clickAction != null;
    }

    /**
     * Passing null removes the action, and touches then go unhandled.
     */
    public void setClickRunnable(Runnable r) {
        clickAction = r;
    }

    public ClickViewCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickViewCounter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
