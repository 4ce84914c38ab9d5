/*
 * Activity shown as a dialog that offers a daily chest reward. Showing it and confirming each log
 * an analytics event. Confirming from the button or the image opens MainActivity in a fresh task,
 * with extras that ask it to claim the reward and skip the startup ad. The close button just
 * finishes without logging.
 */
package com.privolor.livewallpaper.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;

public class RewardGemsConfirmationDialog extends Activity {
    private final View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String ANALYTICS_CATEGORY = "Daily_Reward";
            final String ACTION = "Click_Ok_Chest_Dialog";
            AnalyticsEvent.logWithActionAndLabel(ANALYTICS_CATEGORY, ACTION, null);

            Context context = RewardGemsConfirmationDialog.this;
            Intent rewardsActivity = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the target task before MainActivity starts, so Back
            // does not return to earlier screens.
            rewardsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            rewardsActivity.putExtra("extra_claim_reward", true);
            rewardsActivity.putExtra("extra_skip_startup_ad", true);
            context.startActivity(rewardsActivity);

            finish();
        }
    };

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_open_chest);
        // Outside taps are ignored, which leaves the buttons and the back key to close it.
        setFinishOnTouchOutside(false);

        findViewById(R.id.btnPositive).setOnClickListener(confirmListener);
        findViewById(R.id.imgReward).setOnClickListener(confirmListener);
        findViewById(R.id.btnClose).setOnClickListener(closeListener);

        final String ANALYTICS_CATEGORY = "Daily_Reward";
        final String ACTION = "Show_Chest_Dialog";
        AnalyticsEvent.logWithActionAndLabel(ANALYTICS_CATEGORY, ACTION, null);
    }
}
