/*
 * Shows a privacy screen with two switches and a delete-data entry, each backed by GDPRHelper
 * calls. onViewCreated sets each switch from the stored consent state before attaching its
 * listener. After that, turning a switch on opens a confirmation dialog that either applies the
 * opt-out or flips the switch back off, while turning it off opts back in at once. The delete
 * entry opens a third dialog that clears analytics data and shows a toast. Showing the screen is
 * logged as an app event.
 */
package com.privolor.feature.my_data;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.fragment.BaseFragment;

public class MyDataFragment extends BaseFragment {

  private Switch stopTrackingSwitch;
  private Switch personalizedAdsSwitch;

  @Override public int getLayoutId() {
    return R.layout.fragment_my_data;
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    stopTrackingSwitch = view.findViewById(R.id.stop_tracking_switch);
    personalizedAdsSwitch = view.findViewById(R.id.disable_personalized_ads_switch);
    View deleteDataEntry = view.findViewById(R.id.delete_data);

    // A checked switch means tracking is off, so the stored flag is inverted; setting it before
    // the listener is attached keeps the initial state from opening the dialog.
    stopTrackingSwitch.setChecked(!GDPRHelper.isDataTrackingEnabled(getContext()));
    stopTrackingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // Turning on only asks for confirmation. Turning off opts in with no dialog, and this branch
      // also runs when a dialog resets the switch to false after a cancel or "no".
      if (isChecked) showDisableTrackingDialog();
      else GDPRHelper.optInTracking(requireContext().getApplicationContext());
    });

    // Checked when ads are not personalized. It is set before the listener, so no dialog opens.
    personalizedAdsSwitch.setChecked(!GDPRHelper.hasConsent(getContext()));
    // Works like the tracking switch: checked asks first, and unchecked (by the user or by a
    // dialog reset) opts back in to personalized ads.
    personalizedAdsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) showDisableAdsDialog();
      else GDPRHelper.optInPersonalizedAds(requireContext().getApplicationContext());
    });

    deleteDataEntry.setOnClickListener(v -> showDeleteDataDialog());

    trackEvent("screen_my_data", "show");
  }

  /**
   * Asks before opting out of tracking; every path but "yes" puts the switch back off so it
   * matches the unchanged setting.
   */
  private void showDisableTrackingDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(getString(R.string.disable_tracking_dialog_title));
    builder.setMessage(getString(R.string.disable_tracking_dialog_content));
    builder.setCancelable(true);
    // Back press or a tap outside counts as a decline, so the switch is reset here as well as in
    // the negative button.
    builder.setOnCancelListener(dialog -> stopTrackingSwitch.setChecked(false));
    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
      stopTrackingSwitch.setChecked(false);
      dialog.dismiss();
    });
    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
      // Only this button applies the opt-out, and the switch stays checked to show it.
      GDPRHelper.optOutTracking(requireContext().getApplicationContext());
      dialog.dismiss();
    });
    AlertDialog dialog = builder.create();
    // The dialog's buttons exist only after show(), so getButton and the tint below must follow
    // this call.
    dialog.show();

    // Tint the negative button gray
    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));
  }

  /**
   * Same confirm-or-revert flow as the tracking dialog, applied to the personalized-ads switch and
   * its opt-out.
   */
  private void showDisableAdsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(getString(R.string.disable_personalised_ads_dialog_title));
    builder.setMessage(getString(R.string.disable_personalised_ads_dialog_content));
    builder.setCancelable(true);
    builder.setOnCancelListener(dialog -> personalizedAdsSwitch.setChecked(false));
    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
      personalizedAdsSwitch.setChecked(false);
      dialog.dismiss();
    });
    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
      GDPRHelper.optOutPersonalizedAds(requireContext().getApplicationContext());
      dialog.dismiss();
    });
    AlertDialog dialog = builder.create();
    dialog.show();

    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));
  }

  /**
   * Touches no switch state: "no" or a cancel just closes it, and only "yes" clears data.
   */
  private void showDeleteDataDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(getString(R.string.delete_data_dialog_title));
    builder.setMessage(getString(R.string.delete_data_dialog_content));
    builder.setCancelable(true);
    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
      GDPRHelper.clearAnalyticsData(requireContext().getApplicationContext());
      dialog.dismiss();
      // The toast confirms the clear and appears only after clearAnalyticsData has returned.
      Toast.makeText(getContext(), getString(R.string.delete_data_completed), Toast.LENGTH_LONG)
          .show();
    });
    AlertDialog dialog = builder.create();
    dialog.show();

    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.negativeButtonGray));

  }

  /**
   * Logs the event with the action under the "action" key; any exception is handed to
   * CrashReporter instead of thrown, so a logging failure cannot break the screen.
   */
  private void trackEvent(String eventName, String action) {
    try {
      Bundle params = new Bundle();
      params.putString("action", action);
      AppEventsLogger.newLogger(getContext()).logEvent(eventName, params);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }
}
