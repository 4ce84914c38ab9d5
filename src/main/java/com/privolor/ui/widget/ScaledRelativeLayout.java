/*
 * A RelativeLayout that, when both ratio attributes are positive, measures its children inside an
 * exact height derived from the given width. Otherwise, or if that path throws, it measures
 * normally.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.privolor.StyleableAttributes;

public class ScaledRelativeLayout extends RelativeLayout {

	private int ratioWidth = -1;
	private int ratioHeight = -1;
	
	public ScaledRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);				
		readAttributes(attrs);
	}

	public ScaledRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.ScaleImageParams);
		ratioWidth = a.getInt(1, -1);
		ratioHeight = a.getInt(0, -1);			
		a.recycle();
	}
	
	public ScaledRelativeLayout(Context context) {
		super(context); 		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
		int h;
		
		// Zero also counts as unset, so the divisor is never zero.
		if (ratioWidth > 0 && ratioHeight > 0) {			
			int x = View.MeasureSpec.getSize(widthMeasureSpec);
			h = (int)((float)(x * ratioHeight) / (float)ratioWidth);			
			// A width of 720 with a 4:3 ratio gives 720*3/4 = 540, passed as an EXACTLY spec so
			// children are measured against that height.
			h = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
			
			super.onMeasure(widthMeasureSpec, h);
			return;
		}
		}
		catch (Exception e) {
			
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
