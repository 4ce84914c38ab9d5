// Stand-in for the Doorbell feedback SDK's DoorbellApi client (io.doorbell:android-sdk, not
// served). It sends nothing: sendFeedback hands the feedback straight to the sent-callback, so the
// app's report screen completes.
package io.doorbell.android;

import android.app.Activity;

import io.doorbell.android.callbacks.OnFeedbackSentCallback;

import org.json.JSONObject;

public class DoorbellApi {
    private OnFeedbackSentCallback onFeedbackSentCallback;

    public DoorbellApi(Activity activity) {}

    public void setAppId(long id) {}

    public void setApiKey(String key) {}

    /**
     * Records nothing; the real client reports an impression.
     */
    public void impression() {}

    public void setOnFeedbackSentCallback(OnFeedbackSentCallback callback) {
        onFeedbackSentCallback = callback;
    }

    public void sendFeedback(String message, String email, JSONObject properties, String name) {
        if (onFeedbackSentCallback != null) onFeedbackSentCallback.handle(message);
    }
}
