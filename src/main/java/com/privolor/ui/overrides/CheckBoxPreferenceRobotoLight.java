/*
 * Checkbox preference that keeps the stock binding and then restyles the row's title and summary
 * text with the FontLoader regular face, resource colors and fixed sizes.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.helper.FontLoader;
import com.privolor.livewallpaperpro.R;

public class CheckBoxPreferenceRobotoLight extends CheckBoxPreference {

    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // Runs after super.onBindView so the already bound title and summary get restyled; this
        // repeats on every bind, and setTextSize(float) treats 16 and 14 as scaled pixels.
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        title.setAllCaps(false);
        title.setTypeface(FontLoader.getRegularTypeface());
        title.setTextColor(getContext().getResources().getColor(R.color.activate_custom));
        title.setTextSize(16f);
        TextView summary = view.findViewById(android.R.id.summary);
        summary.setTypeface(FontLoader.getRegularTypeface());
        summary.setTextColor(getContext().getResources().getColor(R.color.checkboxSummary));
        summary.setTextSize(14f);
    }

}
