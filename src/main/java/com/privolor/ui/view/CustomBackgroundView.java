/*
 * An ImageView subclass whose constructors both call an empty init, so it draws like a plain
 * ImageView; lacking a Context-only constructor, it needs an AttributeSet, as when inflated from
 * XML.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomBackgroundView extends ImageView {

    public CustomBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

}
