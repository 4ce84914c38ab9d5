/*
 * Lets the user report an item by picking one of four reasons and adding optional details of up to
 * 500 characters. After validation and a confirmation dialog, the report is sent through a
 * Doorbell client. The item's shortname comes from the launching intent. The four radio buttons
 * are kept mutually exclusive by their listeners, and the chosen label is stored in
 * selectedOption, which the send step formats into the message together with the details text.
 */
package com.privolor.feature.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;

import org.json.JSONObject;

public class ReportContentActivity extends AppCompatActivity {

  private RadioButton opt1Check, opt2Check, opt3Check, opt4Check;
  private EditText detailsEdit;
  private TextView charCounter;
  private TextView reportButton;
  private TextView cancelButton;
  private Activity activity;
  /**
   * Null until a radio button is checked; validateInput rejects a send while it is empty.
   */
  private String selectedOption;
  /**
   * Read from the intent; it is null if the launching intent lacks the extra.
   */
  private String shortName;
  private io.doorbell.android.DoorbellApi doorbellClient;
  private JSONObject extraData;
  /**
   * Creates the Doorbell client and the empty JSON object that is later sent as extra data.
   * onCreate calls this before setupListeners, so doorbellClient exists whenever the confirm
   * dialog can be reached.
   */
  private void setupDoorbell() {
    doorbellClient = new io.doorbell.android.DoorbellApi(this);
    extraData = new JSONObject();

    // Doorbell app id and API key
    doorbellClient.setAppId(0L);
    doorbellClient.setApiKey("YOUR_DOORBELL_API_KEY");

    doorbellClient.impression();

  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alert_report_content);

    opt1Check = (RadioButton) findViewById(R.id.opt1_check);
    opt2Check = (RadioButton) findViewById(R.id.opt2_check);
    opt3Check = (RadioButton) findViewById(R.id.opt3_check);
    opt4Check = (RadioButton) findViewById(R.id.opt4_check);
    detailsEdit = (EditText) findViewById(R.id.details_edittext);
    charCounter = (TextView) findViewById(R.id.char_counter);
    reportButton = (TextView) findViewById(R.id.btn_report);
    cancelButton = (TextView) findViewById(R.id.btn_cancel);
    shortName = getIntent().getStringExtra("extra_key_shortname");
    // Kept for use as the context inside the click and dialog lambdas.
    activity = this;

    setupDoorbell();
    setupListeners();
  }

  private void setupListeners() {
    // The four listeners build a radio group by hand: checking one stores its label, unchecks the
    // other three and colors the report button as enabled. Those unchecks fire the other listeners
    // with isChecked false, which do nothing, so selectedOption keeps the label last chosen.
    opt1Check.setOnCheckedChangeListener((v, isChecked) -> {
      if (isChecked) {
        selectedOption = getString(R.string.dialog_report_content_opt1_label);
        opt2Check.setChecked(false);
        opt3Check.setChecked(false);
        opt4Check.setChecked(false);
        reportButton.setTextColor(getResources().getColor(R.color.report_content_pos_btn_enabled));
      }
    });
    opt2Check.setOnCheckedChangeListener((v, isChecked) -> {
      if (isChecked) {
        selectedOption = getString(R.string.dialog_report_content_opt2_label);
        opt1Check.setChecked(false);
        opt3Check.setChecked(false);
        opt4Check.setChecked(false);
        reportButton.setTextColor(getResources().getColor(R.color.report_content_pos_btn_enabled));
      }
    });
    opt3Check.setOnCheckedChangeListener((v, isChecked) -> {
      if (isChecked) {
        selectedOption = getString(R.string.dialog_report_content_opt3_label);
        opt1Check.setChecked(false);
        opt2Check.setChecked(false);
        opt4Check.setChecked(false);
        reportButton.setTextColor(getResources().getColor(R.color.report_content_pos_btn_enabled));
      }
    });
    opt4Check.setOnCheckedChangeListener((v, isChecked) -> {
      if (isChecked) {
        selectedOption = getString(R.string.dialog_report_content_opt4_label);
        opt1Check.setChecked(false);
        opt2Check.setChecked(false);
        opt3Check.setChecked(false);
        reportButton.setTextColor(getResources().getColor(R.color.report_content_pos_btn_enabled));
      }
    });

    detailsEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        int length = s.toString().length();
        charCounter.setText(getString(R.string.chars_counter_template, ""+length));
        // Typing past 500 characters is allowed; the counter only turns red. The same limit is
        // enforced by validateInput when sending, for example 501 characters turns the counter red
        // and blocks the send.
        if (length > 500) {
          charCounter.setTextColor(ContextCompat.getColor(ReportContentActivity.this,R.color.red_700));
        } else {
          charCounter.setTextColor(ContextCompat.getColor(ReportContentActivity.this,R.color.report_content_chars_counter));
        }
      }
    });

    // onBackPressed closes the screen without sending anything.
    cancelButton.setOnClickListener(v -> {
      onBackPressed();
    });
    reportButton.setOnClickListener(v -> {
      if (validateInput()) {
        // The keyboard is hidden, if a view has focus, before the confirm dialog opens.
        View view = activity.getCurrentFocus();
        if (view != null) {
          CommonUtils.hideKeyboard(activity, view);
        }

        // show confirm dialog
        showConfirmDialog();
      }


    });

  }

  /**
   * Only the positive button sends a report. The message is formatted from shortName,
   * selectedOption and the current details text at the moment of confirming. The dialog is
   * dismissed first, and the success callback later shows a toast, stores the send time and closes
   * the screen.
   */
  private void showConfirmDialog() {
    final AlertDialog.Builder builder =
        new AlertDialog.Builder(activity, R.style.confirmReportThemeDialog);
    AlertDialog alertDialog = builder.setTitle(getString(R.string.confirm_report_sending_title))
        .setMessage(getString(R.string.confirm_report_sending_message))
        .setNegativeButton(getString(R.string.cancel), (di, id) -> {
          di.dismiss();
        })
        .setPositiveButton(getString(R.string.yes), (di, id) -> {
          di.dismiss();
          String message = getString(R.string.doorbell_report_content_template, shortName, selectedOption, detailsEdit.getText().toString());
          // send the report and show a toast once it was sent
          doorbellClient.setOnFeedbackSentCallback(message_id -> {

            Toast.makeText(activity, getString(R.string.doorbell_report_content_success), Toast.LENGTH_LONG).show();
            // Records when this report was sent in the app preferences.
            AppPreferences.setLastReportedContentMillis(activity,System.currentTimeMillis());
            onBackPressed();
          });
          // Only the message and the empty extraData object carry content; the other two arguments
          // are empty strings.
          doorbellClient.sendFeedback(message, "", extraData, "");
        }).setCancelable(true).create();

    alertDialog.show();
  }

  /**
   * Checks run in order, and the first failure shows a short toast and returns false. An option
   * must be selected, and the details must be at most 500 characters. Empty details pass, so the
   * free text is optional.
   */
  private boolean validateInput() {
    if (TextUtils.isEmpty(selectedOption)) {
      Toast.makeText(this, getString(R.string.err_dialog_report_option_not_selected), Toast.LENGTH_SHORT).show();
      return false;
    }

    int length = detailsEdit.getText().toString().length();
    if (length > 500) {
      Toast.makeText(this, getString(R.string.err_dialog_report_details_too_big), Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }
}
