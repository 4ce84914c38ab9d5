/*
 * A button that, when inflated from XML through either constructor, replaces its typeface with
 * FontLoader's regular typeface.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.privolor.helper.FontLoader;

/**
 * a font optional button
 *
 */
public class FontCompatButton extends AppCompatButton {
	
	public FontCompatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public FontCompatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}

	private void applyFont() {
		// Skipped in the layout editor preview, where isInEditMode is true, so FontLoader is not
		// called there.
		if (isInEditMode()) {
			return;
		}
		Typeface typeface = FontLoader.getRegularTypeface();		
		setTypeface(typeface);
	}
}
