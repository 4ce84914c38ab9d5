/*
 * Dialog fragment that reuses a generic alert layout to say that unlocking caller stats needs
 * permissions. The negative button dismisses it. The positive one opens this app's system details
 * settings and leaves the dialog open.
 */
package com.privolor.caller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;

public class GuideUserToPermissionsDialog extends DialogFragment {


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.material_alert_generic, container, false);
        // Only when shown as a dialog: the title is removed and the window made transparent so the
        // layout's own background shows.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleText = view.findViewById(R.id.txtTitle);
        titleText.setText(R.string.caller_stats_unlock_text);

        TextView messageText = view.findViewById(R.id.txtMessage);
        messageText.setText(R.string.caller_stats_guide_user_to_activate_permissions);

        TextView negativeButton = view.findViewById(R.id.btnNegative);
        negativeButton.setText(R.string.caller_stats_unlock_later);
        negativeButton.setOnClickListener(v -> {
            // getDialog is used only when shown as a dialog.
            if (getShowsDialog()) {
                getDialog().dismiss();
            }
        });

        TextView positiveButton = view.findViewById(R.id.btnPositive);
        positiveButton.setText(R.string.caller_stats_unlock_permissions);
        positiveButton.setOnClickListener(v -> {
            openAppSettings();
        });
        return view;
    }

    /**
     * Builds a "package" URI from this app's package name so the details screen opens on it. The
     * request is started from the fragment with code 1343.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 1343);
    }

}
