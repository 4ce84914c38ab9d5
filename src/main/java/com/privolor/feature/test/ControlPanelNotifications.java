/*
 * Test screen with two buttons: one opens the ControlPanelNotificationsDaily screen, and the other
 * triggers the daily reward notification through LocalNotifications.
 */
package com.privolor.feature.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaperpro.R;

public class ControlPanelNotifications extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_notifications);
        final View dailyView = findViewById(R.id.cp_notifications_daily);
        // Opens the daily notification tests in a separate activity rather than on this screen.
        dailyView.setOnClickListener(v -> startActivity(new Intent(this, ControlPanelNotificationsDaily.class)));

        findViewById(R.id.cp_notifications_reward).setOnClickListener(v -> LocalNotifications.showDailyReward(this));
    }

}
