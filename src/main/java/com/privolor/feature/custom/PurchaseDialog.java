/*
 * Asks the user whether to unlock a named item for a given price and reports the answer as an
 * Observable. newInstance stores the name and price in the arguments, and setMessageText builds
 * the prompt from them with the price colored. Each button emits its DialogInterface constant
 * through a BehaviorSubject, completes it and dismisses the dialog.
 */
package com.privolor.feature.custom;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class PurchaseDialog extends DialogFragment {

    /**
     * A BehaviorSubject replays its last value, so a subscriber that attaches after the click
     * still gets the result and the completion.
     */
    private Subject<Integer> priceSubject = BehaviorSubject.create();

    /**
     * Empty public constructor so the framework can recreate the fragment; name and price live in
     * the arguments instead of fields.
     */
    public PurchaseDialog() {

    }

    public static PurchaseDialog newInstance(String itemName, int itemPrice) {
        Bundle args = new Bundle();
        args.putString("arg_item_name", itemName);
        args.putInt("arg_item_price", itemPrice);
        PurchaseDialog purchaseDialog = new PurchaseDialog();
        purchaseDialog.setArguments(args);
        return purchaseDialog;
    }

    private String getItemName() {
        Bundle argBundle = getArguments();
        // Missing arguments give an empty name here and a price of 0 below, never null.
        if (argBundle == null) return "";
        return argBundle.getString("arg_item_name", "");
    }

    private int getItemPrice() {
        Bundle argBundle = getArguments();
        if (argBundle == null) return 0;
        return argBundle.getInt("arg_item_price", 0);
    }

    private void emitResult(int result) {
        // Emits once and then completes; a later onNext on the completed subject is ignored.
        priceSubject.onNext(result);
        priceSubject.onComplete();
    }

    /**
     * Callers receive either BUTTON_POSITIVE or BUTTON_NEGATIVE, followed by completion.
     */
    public Observable<Integer> resultObservable() {
        return priceSubject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ask_purchase, container, false);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return view;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        TextView messageTextView = root.findViewById(R.id.txtMessage);
        View buttonNegative = root.findViewById(R.id.btnNegative);
        View buttonPositive = root.findViewById(R.id.btnPositive);

        setMessageText(messageTextView);

        buttonNegative.setOnClickListener(v -> {
            emitResult(DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        });

        buttonPositive.setOnClickListener(v -> {
            emitResult(DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
    }

    private void setMessageText(TextView messageTextView) {
        String itemName = getItemName();
        String price = String.valueOf(getItemPrice());
        String priceIconName = getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);

        // e.g. a price of 30 makes the message end with " 30[img src=ic_wp_gem_small/]?", using
        // the drawable's resource entry name.
        String message = getString(R.string.custom_creator_unlock, itemName)
                + " " + price + "[img src=" + priceIconName + "/]?";
        messageTextView.setText(message);

        // color the price-text with pink
        int startIndex = message.indexOf(price);
        int endIndex = startIndex + price.length();
        Spannable spannable = (Spannable) messageTextView.getText();
        ForegroundColorSpan coloredText = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.text_pink));
        spannable.setSpan(coloredText, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
