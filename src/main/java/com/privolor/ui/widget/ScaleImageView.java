/*
 * An image view whose measured height follows its measured width. It uses a fixed ratio from the
 * ScaleImageParams attributes when one is set, and otherwise the drawable's own proportions. Any
 * exception while measuring falls back to the standard ImageView measurement.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.privolor.StyleableAttributes;

public class ScaleImageView extends AppCompatImageView {

	/**
	 * Both stay -1, meaning no fixed ratio, unless the two-argument constructor reads them from
	 * attributes.
	 */
	private int ratioWidth = -1;
	private int ratioHeight = -1;
	
	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);				
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.ScaleImageParams);
		// Index 1 sets the width part and index 0 the height part; a missing attribute leaves -1.
		ratioWidth = a.getInt(1, -1);
		ratioHeight = a.getInt(0, -1);			
		a.recycle();
	}
	
	public ScaleImageView(Context context) {
		super(context); 		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
		final Drawable d = getDrawable();		
		int w;
		int h;
		
		if (ratioWidth >= 0 && ratioHeight >= 0) {			
			int x = View.MeasureSpec.getSize(widthMeasureSpec);
			w = x;
			// A width of 400 with a 16:9 ratio gives 400*9/16 = 225; float division keeps the
			// fraction until the cast truncates it.
			h = (int)((float)(x * ratioHeight) / (float)ratioWidth);			
			setMeasuredDimension(w, h);
			return;
		}
	    
	    if (d == null) {	    	
	        setMeasuredDimension(0, 0);
	    } else {
	        w = View.MeasureSpec.getSize(widthMeasureSpec);
	        // Integer arithmetic: a width of 300 with a 600x400 drawable gives 300*400/600 = 200.
	        // A drawable with zero intrinsic width throws here, and the catch then uses
	        // super.onMeasure.
	        h =  w * d.getIntrinsicHeight() / d.getIntrinsicWidth();
	        setMeasuredDimension(w, h);
	    }
		}
		catch (Exception e) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}

}
