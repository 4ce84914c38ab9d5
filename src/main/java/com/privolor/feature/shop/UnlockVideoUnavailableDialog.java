/*
 * Shows a dialog saying the unlock video is unavailable, with the price from its arguments
 * coloured pink and followed by an inline gem image tag. Each of its two buttons reports
 * BUTTON_POSITIVE or BUTTON_NEGATIVE through a keyed UnlockWithVideoViewModel instance scoped to
 * the parent fragment. Each button also dismisses the dialog when it is shown as one.
 */
package com.privolor.feature.shop;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.livewallpaperpro.R;

public class UnlockVideoUnavailableDialog extends DialogFragment {

    /**
     * Bundle key for the price that newInstance stores and getPrice reads.
     */
    private static final String ARG_PRICE = "arg_price";

    private UnlockWithVideoViewModel viewModel;

    /**
     * getParentFragment() is null when the dialog is added straight to an activity, so it has to
     * be shown from a parent fragment's child fragment manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the parent fragment so the parent subscribes to this same instance. The key keeps
        // it apart from the parent's unlock-with-video instance of the same class.
        viewModel = ViewModelProviders.of(getParentFragment()).get("UnlockVideoUnavailable", UnlockWithVideoViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_unlock_video_unavailable, container, false);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * The message view is used without a null check, so the layout must contain txtMessage, while
     * either button may be absent. Each click sends its result before dismissing.
     */
    private void bindViews(View v) {
        TextView txtMessage = v.findViewById(R.id.txtMessage);
        TextView btnPositive = v.findViewById(R.id.btnPositive);
        TextView btnNegative = v.findViewById(R.id.btnNegative);

        showMessage(txtMessage);

        if (btnPositive != null) {
            btnPositive.setOnClickListener(view -> {
                viewModel.sendPositive();
                if (getShowsDialog()) dismiss();
            });
        }

        if (btnNegative != null) {
            btnNegative.setOnClickListener(view -> {
                viewModel.sendNegative();
                if (getShowsDialog()) dismiss();
            });
        }
    }

    public static UnlockVideoUnavailableDialog newInstance(int price) {

        Bundle args = new Bundle();
        args.putInt(ARG_PRICE, price);

        UnlockVideoUnavailableDialog fragment = new UnlockVideoUnavailableDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Formats the message from the price text plus an [img src=name/] tag built from the gem
     * drawable's entry name, then colours the first occurrence of the price text. With price 50,
     * priceTxt is "50", and the span covers the two characters where "50" first appears.
     */
    private void showMessage(TextView txt) {
        String priceTxt = String.valueOf(getPrice());
        String msgTxt = getString(R.string.detail_unlock_video_unavailable_message, priceTxt + "[img src=" + getResources().getResourceEntryName(R.drawable.ic_wp_gem_small) + "/]");
        txt.setText(msgTxt);

        int start = msgTxt.indexOf(priceTxt);
        int end = start + priceTxt.length();
        ((Spannable) txt.getText()).setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.text_pink)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns 0 when no arguments were set, as with the plain constructor.
     */
    private int getPrice() {
        Bundle arguments = getArguments();
        if (arguments == null) return 0;
        return arguments.getInt(ARG_PRICE, 0);
    }
}
