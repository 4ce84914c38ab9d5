/*
 * Button whose two inflation constructors apply a bold Roboto typeface, using the shared static
 * typeface when it is set and otherwise loading the font from assets.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that uses custom font face (Roboto)
 */
public class ButtonRobotoBold extends Button {

    public static Typeface typeface;

    public ButtonRobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    /**
     * The asset-loaded font is applied to this button only and is not stored in the static field;
     * if loading throws a RuntimeException the button keeps its default typeface.
     */
    private void applyFont(Context context) {
        if (typeface == null) {
            try {
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
            } catch (RuntimeException e) {
            }
        } else {
            setTypeface(typeface);
        }
    }

    public ButtonRobotoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

}
