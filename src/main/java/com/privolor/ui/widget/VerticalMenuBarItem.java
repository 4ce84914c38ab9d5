/*
 * A vertical, centered menu item that inflates its own icon-and-label layout into itself and has
 * setters for the icon resource and the title string. Every touch on the item is also handed to
 * the icon view.
 */
package com.privolor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

public class VerticalMenuBarItem extends LinearLayout {

	public VerticalMenuBarItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public VerticalMenuBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	void init(Context context)
	{
		setOrientation(LinearLayout.VERTICAL);	
		
		setGravity(Gravity.CENTER);
		
		
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// attachToRoot is true, so the inflated views become children of this layout and
		// findViewById can reach imgItem and txtItem.
		inflater.inflate(R.layout.vertical_menubar_item, 
				this, 
				true); 
		
		 
		// forward touch event to imageview
		setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent motion) {
					// Returning false lets the layout's own touch handling run after the icon has
					// seen the event.
					findViewById(R.id.imgItem).onTouchEvent(motion);
					return false;
				}
			});
	}
	
	public void setIconDrawable(int drawableId)
	{
	    ImageView imgItem = (ImageView)findViewById(R.id.imgItem);
	    imgItem.setImageResource(drawableId);		
	}

	public void setTitle(int stringId)
	{
	    TextView txtItem = (TextView)findViewById(R.id.txtItem);
	    // The whole string is lowercased with the default locale before StringUtils.capitalize is
	    // applied.
	    String s = getResources().getString(stringId).toLowerCase(); 	    
	    s = StringUtils.capitalize(s);
	    
	    txtItem.setText(s);
	}

}
