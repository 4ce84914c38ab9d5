// Stand-in for the Doorbell feedback SDK's OnFeedbackSentCallback (io.doorbell:android-sdk, not served).
package io.doorbell.android.callbacks;

public interface OnFeedbackSentCallback {
    void handle(String message);
}
