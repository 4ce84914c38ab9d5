/*
 * Turns an existing message-style view into an "applying theme" state. The root shrinks to wrap
 * its content and its padding is reset. The message text and OK button are hidden, the centered
 * title shows the applyTheme string, and a progress bar appears. The root's layout params must be
 * RelativeLayout ones and the title's LinearLayout ones, since both are cast to those types and
 * changed in place.
 */
package com.privolor.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.livewallpaperpro.R;

public class ApplyThemeView {

    View view;

    public ApplyThemeView(View view) {
        this.view = view;
    }

    public void showApplyingTheme() {

        ViewGroup.LayoutParams rootLayoutParams = view.getLayoutParams();
        ((RelativeLayout.LayoutParams) rootLayoutParams).width = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Medium padding goes on the left, top and right, and small padding at the bottom.
        int mediumPadding = view.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        int smallPadding = view.getResources().getDimensionPixelSize(R.dimen.padding_small);
        view.setPadding(mediumPadding, mediumPadding, mediumPadding, smallPadding);

        view.findViewById(R.id.txtMessage).setVisibility(View.GONE);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams txtTitleLayoutParams = (LinearLayout.LayoutParams) txtTitle.getLayoutParams();
        txtTitleLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        view.findViewById(R.id.btnOk).setVisibility(View.GONE);

        txtTitle.setText(view.getResources().getString(R.string.applyTheme));

        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

    }
}
