/*
 * Asks the user for a star rating in a dialog that can't be cancelled by back press or an outside
 * tap. One to three stars posts a feedback-dialog request on the event bus, while four or five
 * opens the store's rating page. Either way it logs the choice and stores showRateUs = 1 in
 * default shared preferences. "Later" instead stores the current time in seconds under dialogTime.
 * Both buttons dismiss only when the fragment is shown as a dialog, so it also works when
 * embedded.
 */
package com.privolor.feature.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.widget.FeedbackDialogs;
import com.privolor.utils.BusUtils;

public class RateUsDialog extends DialogFragment {

  /**
   * 0 means no star chosen yet; the rate button refuses to go on until a star is picked.
   */
  private int rating = 0;
  private SharedPreferences preferences;

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // When in dialog:
    if (getShowsDialog() && getDialog() != null && getDialog().getWindow() != null) {
      // hide dialog title
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      // transparent dialog background
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // disable closing on cancel
      getDialog().setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);
    }
    return inflater.inflate(R.layout.dialog_rate_us, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    Context ctx = getContext();
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

    RatingBar ratingBar = view.findViewById(R.id.imgFiveStars);
    // The cast drops any fraction, so 3.5 stars counts as 3 and goes to the feedback branch.
    ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> this.rating = (int) rating);
    view.findViewById(R.id.dialog_rate_us_button).setOnClickListener(view1 -> {
      if (rating == 0) Toast.makeText(ctx, getString(R.string.rateus_no_stars_error), Toast.LENGTH_LONG).show();
      else {
        Bundle params = new Bundle();
        // Example: 3 stars posts the feedback dialog options, and 4 opens the store.
        if (rating < 4) {
          params.putString("action", "doorbell");
          BusUtils.getBus().post(new FeedbackDialogs.DialogOptions());
        } else {
          params.putString("action", "store");
          ThemeActions.openRateInStore("RateUsDialog", ctx);
        }
        AnalyticsEvent.logWithActionAndParams("Click", "RateStars", "Rate", params);
        // Stored after either branch, so any completed rating records the flag.
        preferences.edit().putInt("showRateUs", 1).apply();
        if (getShowsDialog()) dismiss();
      }
    });
    view.findViewById(R.id.dialog_rate_us_close).setOnClickListener(view1 -> {
      AnalyticsEvent.logWithActionAndLabel("Click", "RATE_US", "LATER");
      AnalyticsEvent.logWithActionAndLabel("Click", "RateLater", "Rate");
      // Integer division turns milliseconds into whole seconds, e.g. 12,345 ms becomes 12.
      long dialogTime = System.currentTimeMillis() / 1000;
      preferences.edit().putLong("dialogTime", dialogTime).apply();
      if (getShowsDialog()) dismiss();
    });
    // Logged each time the view is created, including when it is created again for the same
    // dialog.
    AnalyticsEvent.logWithActionAndLabel("Click", "Show", "Rate");
  }
}
