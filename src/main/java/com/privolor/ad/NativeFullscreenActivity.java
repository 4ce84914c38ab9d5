/*
 * A fullscreen host for a stored native ad. onCreate reads the NativeFullscreenAd from the intent
 * and closes at once when there is no AdMob ad. Otherwise it inflates the ad into the layouts that
 * OnboardingAdConfig chooses and listens for a local close-on-resume broadcast. Every exit runs
 * through sendResult, which reports one result only. Close, back and returning after a click send
 * action_close; onDestroy sends action_destroy only when nothing was sent before.
 */
package com.privolor.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privolor.feature.config.OnboardingAdConfig;
import com.privolor.livewallpaperpro.R;

/**
 * Shows the AdMob native ad that NativeFullscreenAd stored in memory as a fullscreen
 * interstitial. Its result goes back to NativeFullscreenAd as an EVENT_INTERSTITIAL broadcast:
 * action_close when the user closes it, action_destroy when it ends any other way.
 */
public class NativeFullscreenActivity extends Activity {

    /**
     * Lets close followed by onDestroy report a single result.
     */
    private boolean resultSent;
    /**
     * Set by the receiver and read in onResume.
     */
    private boolean closeOnResume;

    private final BroadcastReceiver closeOnResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The user opened the ad; close once they come back.
            closeOnResume = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeFullscreenAd ad = getIntent().getParcelableExtra("arg_interstitial");
        NativeAdHolder2 data = ad == null ? NativeAdHolder2.EMPTY : ad.readNativeAdFromMemory();
        // With no AdMob ad the activity reports action_destroy and finishes before any layout is
        // set.
        if (data.isEmpty || !data.hasAdMobAd()) {
            close(NativeFullscreenAd.EXTRA_VALUE_ACTION_DESTROY);
            return;
        }
        OnboardingAdConfig config = OnboardingAdConfig.fetch();
        setContentView(config.footerLayoutId);
        ViewGroup container = findViewById(R.id.adContainer);
        container.addView(new NativeAdRenderer(this).inflate(data.adMobAd, config.adLayoutId));
        // The layout may lack a close button; back still closes.
        View closeButton = findViewById(R.id.btnClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(NativeFullscreenAd.EXTRA_VALUE_ACTION_CLOSE);
                }
            });
        }
        // Registered only after the ad is shown, so the early-exit path never registers it.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeOnResumeReceiver,
                new IntentFilter(NativeFullscreenAd.ACTION_CLOSE_ON_RESUME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the user taps the ad, leaves and comes back; the broadcast set the flag, so the
        // screen closes with action_close.
        if (closeOnResume) {
            close(NativeFullscreenAd.EXTRA_VALUE_ACTION_CLOSE);
        }
    }

    @Override
    public void onBackPressed() {
        close(NativeFullscreenAd.EXTRA_VALUE_ACTION_CLOSE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeOnResumeReceiver);
        // After close has run, resultSent is already true and this does nothing. Only an end that
        // skipped close reports action_destroy.
        sendResult(NativeFullscreenAd.EXTRA_VALUE_ACTION_DESTROY);
        super.onDestroy();
    }

    private void close(String action) {
        sendResult(action);
        finish();
    }

    /** Only the first result is sent. */
    private void sendResult(String action) {
        // The flag is set before the broadcast is sent.
        if (resultSent) return;
        resultSent = true;
        Intent intent = new Intent(NativeFullscreenAd.EVENT_INTERSTITIAL);
        intent.putExtra(NativeFullscreenAd.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
