/*
 * Preference category header that, after the default binding, shows its title in the FontLoader
 * regular face, the colorAccent color and 16 scaled pixels, without forced capitals.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.helper.FontLoader;
import com.privolor.livewallpaperpro.R;

public class PreferenceCategoryRobotoLight extends PreferenceCategory {

    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        // setAllCaps(false) makes the title show in the case it is written in, whatever the
        // header's theme sets.
        title.setAllCaps(false);
        title.setTypeface(FontLoader.getRegularTypeface());
        title.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        title.setTextSize(16f);
    }

}
