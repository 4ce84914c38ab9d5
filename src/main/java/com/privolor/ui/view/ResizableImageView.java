/*
 * Overrides measuring so the view's height follows a stored image size before any image arrives;
 * setImageSize stores the size and requests a new layout.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.privolor.ui.widget.ScaleImageView;

/**
 * Image view whose height follows the size of the image it is going to show, known before the
 * image has loaded. Without a size (0, 0) it measures like ScaleImageView.
 */
public class ResizableImageView extends ScaleImageView {

    private int imageWidth;
    private int imageHeight;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        // Calling again with the same size requests no new layout.
        if (width == imageWidth && height == imageHeight) return;
        imageWidth = width;
        imageHeight = height;
        requestLayout();
    }

    /**
     * Same as setImageSize.
     */
    public void setDimensions(int width, int height) {
        setImageSize(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides must be positive; this also keeps the division below from dividing by zero.
        if (imageWidth > 0 && imageHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Takes the width spec's size whatever its mode. Example: 1080 wide with an 800x600
            // image gives 1080 * 600 / 800 = 810; integer division rounds down.
            setMeasuredDimension(width, width * imageHeight / imageWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
