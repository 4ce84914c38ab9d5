/*
 * List preference, inflatable from XML only, that restyles its bound title and summary with the
 * FontLoader regular face, the same colors as the checkbox preference, and sizes of 16 and 14
 * scaled pixels.
 */
package com.privolor.ui.overrides;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.helper.FontLoader;
import com.privolor.livewallpaperpro.R;

public class ListPreferenceRobotoLight extends ListPreference {

    public ListPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // Styling follows super.onBindView so it overrides what the default binding applied to the
        // row's views.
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
