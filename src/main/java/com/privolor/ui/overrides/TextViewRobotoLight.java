/*
 * Text view that applies a light Roboto face in all three constructors, using the shared static
 * typeface when it is set and otherwise reading the light font asset.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoLight extends TextView {

    public static Typeface typeface;

    public TextViewRobotoLight(Context context) {
        super(context);
        applyFont(context);
    }

    /**
     * With the field null, each new view reads the asset again because the face is not cached; a
     * RuntimeException keeps the platform default typeface.
     */
    private void applyFont(Context context) {
        if (typeface == null) {
            try {
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
            } catch (RuntimeException e) {
            }
        } else {
            setTypeface(typeface);
        }
    }

    public TextViewRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public TextViewRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

}
