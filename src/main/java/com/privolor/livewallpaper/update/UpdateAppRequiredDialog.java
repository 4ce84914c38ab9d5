/*
 * Shows a dialog telling the user an app update is required, with a close button and an update
 * button from its layout. When it is shown as a dialog, the window loses its title and gets a
 * transparent background, so the layout draws its own frame. The update button hands off to
 * ThemeActions.openPlayStorePage.
 */
package com.privolor.livewallpaper.update;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;
import com.privolor.ui.ThemeActions;

public class UpdateAppRequiredDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() only exists when shown as a dialog, and the window feature has to be
        // requested before the dialog's content is set.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_update_app_required, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        View close = rootView.findViewById(R.id.dialog_update_btn_close);
        View update = rootView.findViewById(R.id.dialog_update_btn_update);

        // When hosted as a plain fragment there is no dialog to dismiss, so close does nothing.
        close.setOnClickListener(v -> {
            if (getShowsDialog()) {
                dismiss();
            }
        });

        update.setOnClickListener(v -> ThemeActions.openPlayStorePage(getContext()));
    }

}
