/*
 * Shows the premium features in a RecyclerView as rows of icon plus text. The FEATURES array is
 * both the data and the order of the rows, and getItemCount returns its length. So every position
 * the RecyclerView binds, 0 to 4, indexes the array directly.
 */
package com.privolor.feature.premium;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;

public class PremiumFeatureAdapter
    extends RecyclerView.Adapter<PremiumFeatureAdapter.FeatureViewHolder> {

  /**
   * Order here is the display order; adding an entry lengthens the list with no other change.
   */
  private static final PremiumFeature[] FEATURES = new PremiumFeature[] {
      PremiumFeature.HUNDREDS_LW, PremiumFeature.INSTANT_ACCESS, PremiumFeature.CREATE_CUSTOM,
      PremiumFeature.AD_FREE, PremiumFeature.REFUND_30_DAYS
  };

  @Override public void onBindViewHolder(FeatureViewHolder holder, int position) {
    PremiumFeature feature = FEATURES[position];
    holder.icon.setImageResource(feature.iconRes);
    holder.text.setText(feature.textRes);
  }

  @Override public int getItemCount() {
    return FEATURES.length;
  }

  /**
   * attachToRoot is false because the RecyclerView adds the row to the parent itself.
   */
  @Override public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.premium_feature_item, parent, false);
    return new FeatureViewHolder(v);
  }

  /**
   * Holds the two child views, looked up once per row so that binding doesn't search the layout
   * again.
   */
  public static class FeatureViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView text;

    public FeatureViewHolder(View v) {
      super(v);
      icon = v.findViewById(R.id.premium_item_icon);
      text = v.findViewById(R.id.premium_item_text);
    }
  }

}
