/*
 * Activity shown as a dialog that offers a daily reward theme, with an image chosen by the
 * launching intent. Showing it and confirming it both send an event through the Facebook
 * AppEventsLogger, carrying reward details. Confirming also clears the pending reward state and
 * restarts Main in a new, cleared task with a reward-action extra. Close just finishes.
 */
package com.privolor.livewallpaper.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

public class RewardThemeConfirmationDialog extends Activity {

    private AppEventsLogger analyticsLogger;

    private final View.OnClickListener confirmListener = (view) -> {

        logEvent("Daily_Reward_Theme" , "Click_Ok_Chest_Dialog");

        clearPendingState();

        // Inside the lambda, this refers to the activity, since a lambda has no this of its own.
        Intent rewardsActivity = new Intent(this, Main.class);
        rewardsActivity.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        rewardsActivity.putExtra("extra_reward_action", true);
        startActivity(rewardsActivity);

        finish();
    };

    private final View.OnClickListener closeListener = (view) -> finish();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_reward_theme);
        setFinishOnTouchOutside(false);

        // Must be created before the show event below, because logEvent uses it.
        analyticsLogger = AppEventsLogger.newLogger(this);

        findViewById(R.id.btnPositive).setOnClickListener(confirmListener);
        ImageView imageView = findViewById(R.id.confirm_reward_image);
        imageView.setImageResource(getImageResource());
        imageView.setOnClickListener(confirmListener);
        findViewById(R.id.confirm_reward_btn_close).setOnClickListener(closeListener);

        ((TextView) findViewById(R.id.confirm_reward_app_name)).setText(R.string.app_name);

        logEvent("Daily_Reward_Theme" , "Show_Chest_Dialog");
    }

    /**
     * Falls back to claim_bell when the intent or its extra_image_res extra is missing.
     */
    private int getImageResource() {
        Intent extrasIntent = getIntent();
        if (extrasIntent == null) {
            return R.drawable.claim_bell;
        }

        return extrasIntent.getIntExtra("extra_image_res", R.drawable.claim_bell);
    }

    private void clearPendingState() {
        RewardUtils.getPendingState(this).clear();
    }

    /**
     * Reads the reward shortname, icon and day and sends them with the action. Any exception is
     * passed to CrashReporter and the event is skipped, so the dialog keeps working.
     */
    private void logEvent(String event, String action) {
        try {
            String shortname = OnboardingPrefs.getCurrentReward(this).shortname;
            String icon = RewardUtils.getRewardInfo(this).icon;
            int day = RewardUtils.getRewardDay(this);

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("shortname", shortname);
            bundle.putString("icon", icon);
            bundle.putString("type", "download_livewallpaper");
            bundle.putInt("day", day);

            analyticsLogger.logEvent(event, bundle);

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
