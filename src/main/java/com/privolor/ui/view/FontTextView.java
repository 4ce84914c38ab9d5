/*
 * Text view that sets a typeface loaded from assets when it is constructed. It uses the asset path
 * from the view's styled attribute if one is given and loads; otherwise it uses getFontPath, which
 * subclasses can override. Each typeface it loads is also stored in a static map keyed by asset
 * path and shared by every instance.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.privolor.StyleableAttributes;

import java.util.HashMap;
import java.util.Map;

public class FontTextView extends AppCompatTextView {

    public static Map<String, Typeface> fontCache = new HashMap<String, Typeface>();

    public FontTextView(Context context) {
        super(context);
        applyFont(context, null);
    }

    protected String getFontPath() {
        return "fonts/Roboto-Bold.ttf";
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs)
	{
    	// With null attrs, as from the one-argument constructor, no attribute is found and the
    	// default font is used.
    	TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttributes.FontTextViewParams);
    	String tf = ta.getString(0);
        Typeface typeface = null;
    	if (tf != null)
    	{
    		// A missing or unreadable asset throws a RuntimeException, which leaves typeface null
    		// so the default path is tried next.
    		try {
    		typeface = Typeface.createFromAsset(context.getAssets(), tf);
            setTypeface(typeface);
            fontCache.put(tf, typeface);
    		} catch(RuntimeException e) {
    		}
    	}
    	if (typeface == null)
    	{
    		try {
                typeface = Typeface.createFromAsset(context.getAssets(), getFontPath());
                setTypeface(typeface);
                fontCache.put(getFontPath(), typeface);
	    		} catch(RuntimeException e) {
	    		}
    	}
    	ta.recycle();
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		applyFont(context, attrs);
    }
	

}
