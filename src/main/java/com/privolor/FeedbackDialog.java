/*
 * Builds an alert dialog that holds an email field and a multi-line message field, stacked in a
 * padded vertical layout. The setters can be chained and only set hints, buttons and the listener.
 * send runs when the positive button is clicked. It creates a new DoorbellApi client from the
 * stored app id and key and attaches the listener only when one was set.
 */
package com.privolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Feedback form with an email and a message field. Send hands both to the Doorbell client
 * (DoorbellApi, as in ReportContentActivity) for the given app id and key; the submit listener is
 * called back once the feedback was sent.
 */
public class FeedbackDialog extends AlertDialog.Builder {

    private final Activity activity;
    private final int appId;
    private final String key;
    private final EditText emailField;
    private final EditText messageField;
    /**
     * Optional; while it is null, no feedback-sent callback is registered with the client.
     */
    private io.doorbell.android.callbacks.OnFeedbackSentCallback submitListener;

    public FeedbackDialog(Activity activity, int appId, String key) {
        super(activity);
        this.activity = activity;
        this.appId = appId;
        this.key = key;

        emailField = new EditText(activity);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        messageField = new EditText(activity);
        messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageField.setMinLines(3);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. a density of 2.5 gives 40 px; the cast drops any
        // fraction.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(emailField);
        layout.addView(messageField);
        setView(layout);
    }

    public FeedbackDialog setEmailHint(String hint) {
        emailField.setHint(hint);
        return this;
    }

    public FeedbackDialog setMessageHint(String hint) {
        messageField.setHint(hint);
        return this;
    }

    public FeedbackDialog setSendLabel(String label) {
        // Until this is called the dialog has no send button, so send is never reached.
        setPositiveButton(label, (dialog, which) -> send());
        return this;
    }

    public FeedbackDialog setCancelLabel(int labelResId) {
        // A null listener only lets the dialog dismiss itself.
        setNegativeButton(labelResId, null);
        return this;
    }

    public FeedbackDialog setSubmitListener(io.doorbell.android.callbacks.OnFeedbackSentCallback listener) {
        this.submitListener = listener;
        return this;
    }

    private void send() {
        // A new client is built on each send, so the app id, key and listener are applied fresh
        // every time.
        io.doorbell.android.DoorbellApi client = new io.doorbell.android.DoorbellApi(activity);
        // The int id is widened to long for the client.
        client.setAppId((long) appId);
        client.setApiKey(key);
        if (submitListener != null) {
            client.setOnFeedbackSentCallback(submitListener);
        }
        // Both fields are read when the button is clicked; an empty field is sent as an empty
        // string.
        client.sendFeedback(messageField.getText().toString(), emailField.getText().toString(), new JSONObject(), "");
    }
}
