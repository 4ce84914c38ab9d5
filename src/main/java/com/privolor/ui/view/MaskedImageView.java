/*
 * Both constructors pass their arguments straight to ScaleImageView; the class adds no behavior of
 * its own.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.privolor.ui.widget.ScaleImageView;

public class MaskedImageView extends ScaleImageView {


    public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
