/*
 * Forces the layout's width to follow its height: onMeasure replaces the width spec with an exact
 * size of height times aspectRatio. The ratio starts at 1, so by default the layout is square.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AspectRatioLinearLayout extends LinearLayout {
	float aspectRatio = 1.0f; 
	
	public AspectRatioLinearLayout(Context context) {
		super(context);				
	}

	public AspectRatioLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(heightMeasureSpec);
		// A height of 200 px with a ratio of 1.5 gives an exact width of 300; the int cast drops
		// any fraction.
		int h = (int)(w * aspectRatio);		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    
	}
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

}
