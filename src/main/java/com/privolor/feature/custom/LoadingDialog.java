/*
 * Shows a transparent, titleless, non-cancelable loading layout that closes itself six seconds
 * after each resume. onCreate makes a Handler on the main looper, and onResume schedules
 * dismissAllowingStateLoss on it with that delay, but only when the fragment is shown as a dialog.
 */
package com.privolor.feature.custom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;

import java.util.concurrent.TimeUnit;

public class LoadingDialog extends DialogFragment {

    private static final long DISMISS_DELAY_MS = TimeUnit.SECONDS.toMillis(6);
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            // requestFeature has to run before the dialog's content is set, which is why it is
            // called while the view is being created.
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(false);
        }
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleDismiss();
    }

    private void scheduleDismiss() {
        if (getShowsDialog()) {
            // dismissAllowingStateLoss lets the delayed close run even after the host's state has
            // been saved.
            handler.postDelayed(this::dismissAllowingStateLoss, DISMISS_DELAY_MS);
        }
    }
}
