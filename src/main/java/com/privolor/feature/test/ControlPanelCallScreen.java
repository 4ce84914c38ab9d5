/*
 * Test screen whose two buttons launch CallAnimationPromoDialog and CallEndDialog through explicit
 * intents.
 */
package com.privolor.feature.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.caller.CallEndDialog;
import com.privolor.livewallpaperpro.R;

public class ControlPanelCallScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_callscreen);
        View dialogActivate =  findViewById(R.id.cp_callscreen_activate_dialog);
        // startActivity with an explicit class means both dialogs are Activity subclasses that
        // must be declared in the manifest.
        dialogActivate.setOnClickListener(v -> startActivity(new Intent(this, CallAnimationPromoDialog.class)));

        View callEnded =  findViewById(R.id.cp_callscreen_call_end_dialog);
        callEnded.setOnClickListener(v -> startActivity(new Intent(this, CallEndDialog.class)));
    }
}
