// Stand-in for Google+'s PlusOneButton (play-services-plus, not served): a plain empty view.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    public PlusOneButton(Context context) { super(context); }

    public PlusOneButton(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Ignores both, which the real button needs to work.
     */
    public void initialize(String url, int activityRequestCode) {}
}
