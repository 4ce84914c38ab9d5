/*
 * Draws a filled bar along the bottom of a strip, placed horizontally at offset plus position
 * times width. init loads the color, bar thickness and strip height from resources. onDraw
 * computes the rectangle on each draw and draws nothing while width or thickness is zero.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.privolor.livewallpaperpro.R;

public class TabIndicator extends View {
	Paint paint;
	int color = Color.WHITE;
	private Bitmap bitmap;
	private int position;
	int offset = 0;
	int width = 0;
	int thickness = 0;
	int stripHeight = 0;

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init(context);
	}

	protected void init(Context context)
	{
		paint = new Paint();		
		color = context.getResources().getColor(R.color.white);
		paint.setColor(color);
		thickness = context.getResources().getDimensionPixelSize(R.dimen.padding_xsmall);
		bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		bitmap.eraseColor(color);		

		stripHeight = context.getResources().getDimensionPixelSize(R.dimen.suggestions_strip_height);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);				
		if (canvas.getWidth() == 0 || canvas.getHeight() == 0) {
			return;
		}
		if (width == 0) {
			return;
		}
		if (thickness == 0) {
			return;
		}
		
		
		
		int limit = canvas.getHeight();
		
		// A positive strip height from resources takes priority over the canvas height as the
		// bar's bottom edge.
		if (stripHeight > 0) {
			limit = stripHeight;
		}
		
		int top = limit - thickness;
		// With offset 10, position 2 and width 100, the bar spans x 210 to 310; with stripHeight
		// 48 and thickness 4, it spans y 44 to 48.
		int left = offset + position * width; 
		int rig = left + width;

		// The paint is recolored on every draw, which is how a value from setColor reaches the
		// screen after its invalidate.
		paint.setColor(color);
	    paint.setStyle(Paint.Style.FILL);
	    
	    canvas.drawRect(left, top, rig, limit, paint);
	}
	
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init(context);
	}	
}
