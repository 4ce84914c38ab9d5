// Stand-in for MorphingButton (com.github.dmytrodanylyk.android-morphing-button, not served by any
// registry): a Button that morph(Params) gives a new size, corner radius, colours (normal and
// pressed) and text. The change is applied at once, with no animation.
package com.dd.morphingbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

public class MorphingButton extends Button {
    public MorphingButton(Context context) {
        super(context);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void morph(Params params) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(params.colorPressed, params.cornerRadius));
        background.addState(new int[]{}, shape(params.color, params.cornerRadius));
        setBackground(background);
        if (params.text != null) setText(params.text);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && params.width > 0 && params.height > 0) {
            layoutParams.width = params.width;
            layoutParams.height = params.height;
            setLayoutParams(layoutParams);
        }
    }

    private static GradientDrawable shape(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /** Gives touches back to the button's own handling. */
    public void unblockTouch() {
        setOnTouchListener(null);
    }

    public static class Params {
        int width;
        int height;
        int cornerRadius;
        int color;
        int colorPressed;
        int duration;
        String text;

        private Params() {
        }

        public static Params create() {
            return new Params();
        }

        public Params width(int width) {
            this.width = width;
            return this;
        }

        public Params height(int height) {
            this.height = height;
            return this;
        }

        public Params cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Params color(int color) {
            this.color = color;
            return this;
        }

        public Params colorPressed(int colorPressed) {
            this.colorPressed = colorPressed;
            return this;
        }

        /**
         * Kept but never read, since morph applies its change at once, whereas the library
         * animates over this duration.
         */
        public Params duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Params text(String text) {
            this.text = text;
            return this;
        }
    }
}
