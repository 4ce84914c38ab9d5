/*
 * Activity that shows a hint with an animated switch image. Both its close and next buttons just
 * finish it, and it logs one analytics event when created.
 */
package com.privolor.caller;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

public class DrawOverAppsHintDialog extends FragmentActivity {

    private AppEventsLogger analyticsLogger;

    private void setupViews() {
        findViewById(R.id.caller_request_permission_close).setOnClickListener(v -> finish());

        findViewById(R.id.caller_request_permission_next).setOnClickListener(v -> {
            finish();
        });

        ImageView imageView = findViewById(R.id.caller_request_permission_switch);
        // The background is set from a resource and cast to AnimationDrawable to start it, so that
        // resource has to be an animation list.
        imageView.setBackgroundResource(R.drawable.animation_activate_switch);
        ((AnimationDrawable)imageView.getBackground()).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions exist from API 21. requestFeature has to come before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature (Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Fade(Fade.IN));
        }
        setContentView(R.layout.caller_request_draw_permission_dialog);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        setupViews();
        logEvent5("Caller_Activation_Draw_Over_Apps_Hint", "activation_hint_show");
    }

    /**
     * Failures while logging are reported to the crash logger.
     */
    private void logEvent5(String category, String action) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            getAnalyticsLogger(this).logEvent(category, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private AppEventsLogger getAnalyticsLogger(Context context) {
        if( analyticsLogger == null ) {
            analyticsLogger = AppEventsLogger.newLogger(context);
        }
        return analyticsLogger;
    }
}
