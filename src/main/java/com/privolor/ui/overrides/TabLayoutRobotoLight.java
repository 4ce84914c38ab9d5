/*
 * Tab layout that loads a light Roboto face once into a private static field and applies it to
 * each tab's text views as the tab is added. Both addTab overloads call the superclass first, so
 * the tab's view exists in the strip before setTabTypeFace looks it up by the tab's position.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutRobotoLight extends TabLayout {

    private static Typeface typeface;

    public TabLayoutRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    /**
     * The asset is read only while the static field is null, so later instances reuse the same
     * face; after a RuntimeException the field stays null and the next instance tries again.
     */
    private void applyFont(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Depends on the tab strip's view tree: child 0 must be a ViewGroup whose children line up
     * with the index from tab.getPosition().
     */
    private void setTabTypeFace(Tab tab) {

        ViewGroup vg = (ViewGroup) getChildAt(0);
        ViewGroup vgTab = (ViewGroup) vg.getChildAt(tab.getPosition());
        int tabChildCount = vgTab.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabViewChild = vgTab.getChildAt(i);
            // The style argument 0 is Typeface.NORMAL.
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(typeface, 0);
            }
        }
    }

    public TabLayoutRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    @Override
    public void addTab(Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        setTabTypeFace(tab);
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        // After insertion, tab.getPosition() is the inserted index, for example 1 when a tab goes
        // between two existing ones, which matches the strip child to restyle.
        super.addTab(tab, position, setSelected);
        setTabTypeFace(tab);
    }

}
