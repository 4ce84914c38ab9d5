/*
 * Shows a notification passed in the launch intent once the activity has stayed in the foreground
 * for 400 ms, then closes itself. onResume sets resumed and posts the delayed check on the main
 * looper. onPause clears the flag, so leaving quickly skips the display.
 */
package com.privolor.feature.wavenotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.privolor.feature.wavenotifications.model.WaveNotification;

import java.io.Serializable;

public class InvisibleActivity extends Activity {

    boolean resumed;
    private Handler handler;

    public void showPendingNotification() {
        Intent intent = getIntent();
        if (intent == null) return;
        if (!intent.hasExtra("extra_notification_data")) return;
        // Only a WaveNotification payload is shown; with any other payload nothing is displayed,
        // and the delayed runnable still finishes the activity.
        Serializable data = intent.getSerializableExtra("extra_notification_data");
        if (data instanceof WaveNotification) {
            NotificationHelper.showWithImages(this, (WaveNotification) data);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handler.postDelayed(() -> {
            // Only act if the activity is still in the foreground after the delay.
            if (!resumed) return;
            showPendingNotification();
            finish();
        }, 400);
    }
}
