/*
 * Entry screen of the test tools, shown by activity_cp_main. Each of its five buttons opens one
 * control-panel activity with an explicit intent.
 */
package com.privolor.feature.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privolor.livewallpaperpro.R;

//control panel for easier testing
public class MainControlPanel extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_main);

        // Each click starts a new instance of its target activity on top of this one, so back
        // returns to this menu.
        findViewById(R.id.cp_main_notifications).setOnClickListener(v -> {
            startActivity(new Intent(this, ControlPanelNotifications.class));
        });

        findViewById(R.id.cp_main_appinvites).setOnClickListener(v -> {
            startActivity(new Intent(this, ControlPanelAppInvites.class));
        });

        findViewById(R.id.cp_main_dynamic).setOnClickListener(v -> {
            startActivity(new Intent(this, ControlPanelDynamicFeatures.class));
        });

        findViewById(R.id.cp_main_callscreen).setOnClickListener(v -> {
            startActivity(new Intent(this, ControlPanelCallScreen.class));
        });

        findViewById(R.id.cp_main_unity).setOnClickListener(v -> {
            startActivity(new Intent(this, CPUnity.class));
        });
    }
}
