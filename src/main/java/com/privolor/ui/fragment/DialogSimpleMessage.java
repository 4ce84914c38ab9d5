/*
 * Shows a one-button message dialog whose title and message come from string resource ids stored
 * in the fragment arguments. newInstance packs the ids, onCreateView inflates the layout and
 * strips the window title and background when shown as a dialog, and onViewCreated applies the ids
 * and makes the OK button dismiss it.
 */
package com.privolor.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;

public class DialogSimpleMessage extends DialogFragment {

	public static final String TAG = "DialogSimpleMessage";
	private static final String ARG_TITLE = "arg_title";
	private static final String ARG_MESSAGE = "arg_message";

	/**
	 * Creates the dialog with no arguments, so onViewCreated leaves the layout's own title and
	 * message text in place.
	 */
	public static DialogSimpleMessage newInstance() {
		DialogSimpleMessage f = new DialogSimpleMessage();
		return f;
	}

	public static DialogSimpleMessage newInstance(int titleId, int messageId) {
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleId);
		args.putInt(ARG_MESSAGE, messageId);

		DialogSimpleMessage f = new DialogSimpleMessage();
		f.setArguments(args);
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.dialog_simple_message, container, false);
		// The no-title feature must be requested before the dialog content is set; the transparent
		// ColorDrawable lets the layout draw its own frame.
		if (getShowsDialog()) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}

		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		TextView titleView = view.findViewById(R.id.dialog_simple_title);
		TextView messageView = view.findViewById(R.id.dialog_simple_message);
		View okBtn = view.findViewById(R.id.dialog_simple_btn_ok);

		Bundle args = getArguments();
		if (args != null) {
			// Zero is both the missing-key default and never a valid resource id, so an absent id
			// keeps the layout text.
			int titleId = args.getInt(ARG_TITLE, 0);
			if(titleId != 0) titleView.setText(titleId);
			int messageId = args.getInt(ARG_MESSAGE, 0);
			if(messageId != 0) messageView.setText(messageId);
		}
		okBtn.setOnClickListener(v -> {
			// When hosted as a plain embedded fragment, the button does nothing.
			if (getShowsDialog()) {
				dismiss();
			}
		});
	}
}
