/*
 * AppCompat button that applies a shared typeface in each of its three constructors, covering
 * creation from code and XML inflation with or without a default style attribute.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.privolor.helper.FontLoader;

public class ButtonRobotoLight extends AppCompatButton {

    public static Typeface typeface;

    public ButtonRobotoLight(Context context) {
        super(context);
        applyFont(context);
    }

    /**
     * While the static field is null, the face comes from FontLoader.getRegularTypeface() and is
     * not cached in the field; a RuntimeException from that call is swallowed and the default
     * typeface stays.
     */
    private void applyFont(Context context) {
        if (typeface == null) {
            try {
                setTypeface(FontLoader.getRegularTypeface());
            } catch (RuntimeException e) {
            }
        } else {
            setTypeface(typeface);
        }
    }

    public ButtonRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public ButtonRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

}
