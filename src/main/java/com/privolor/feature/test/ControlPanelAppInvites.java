/*
 * Test screen for invite features: it shows and edits the stored referral code, triggers the
 * invite notification and the reward dialog, and runs AppInstallUtils encode or decode on typed
 * text. The referral field is filled from AppPreferences when the activity starts and refreshed
 * from there after each save.
 */
package com.privolor.feature.test;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.invite.RewardInviteDialog;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.StringUtils;

public class ControlPanelAppInvites extends AppCompatActivity {

    private EditText referralCodeEdit;
    private View saveButton;

    private EditText encodeInput;
    private EditText encodeOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_appinvites);
        referralCodeEdit = findViewById(R.id.referral_code_edit);

        saveButton = findViewById(R.id.referral_code_save);
        saveButton.setOnClickListener(v -> saveReferralCode());

        findViewById(R.id.cp_invite_claim_notif).setOnClickListener(v -> LocalNotifications.showAppInvite(this));
        findViewById(R.id.cp_invite_claim_gems_dialog).setOnClickListener(v -> RewardInviteDialog.newInstance(true)
                            .show(getSupportFragmentManager(), "RewardInviteDialog"));

        // Both buttons read this same input and write their result to encodeOutput. To decode an
        // encoded string, copy the output back into the input first.
        this.encodeInput = (EditText) findViewById(R.id.cp_invite_encode_input);
        this.encodeOutput = (EditText) findViewById(R.id.cp_invite_encode_output);
        View encodeView = findViewById(R.id.cp_invite_encode_btn);
        View decodeView = findViewById(R.id.cp_invite_decode_btn);

        encodeView.setOnClickListener(v -> {
            String str = encodeInput.getText().toString();
            String enc = AppInstallUtils.encode(str);
            encodeOutput.setText(enc);
        });

        decodeView.setOnClickListener(v -> {
            String str = encodeInput.getText().toString();
            String enc = AppInstallUtils.decode(str);
            encodeOutput.setText(enc);
        });

        showReferralCode();
    }

    private void showReferralCode(){
        String code = AppPreferences.getReferralCode(this);
        // A missing stored code is shown as an empty field.
        if(code == null) code = "";
        referralCodeEdit.setText(code);
    }

    private void saveReferralCode(){
        String code = referralCodeEdit.getText().toString();
        // Empty input is ignored, so saving never clears the stored code.
        if(StringUtils.isEmpty(code)) return;
        AppPreferences.setReferralCode(this, code);
        // Re-reads the code from preferences, so the field shows exactly what was stored.
        showReferralCode();
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
    }
}
