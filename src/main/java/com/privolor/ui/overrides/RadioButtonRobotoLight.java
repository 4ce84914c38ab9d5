/*
 * Radio button whose two inflation constructors apply a light Roboto typeface, using the static
 * typeface when it is set and otherwise reading the light font from assets for this instance.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Button that uses custom font face (Roboto)
 */
public class RadioButtonRobotoLight extends RadioButton {

    public static Typeface typeface;

    public RadioButtonRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    /**
     * A RuntimeException from loading the asset is swallowed, leaving the default typeface; the
     * loaded font is not kept in the static field.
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

    public RadioButtonRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

}
