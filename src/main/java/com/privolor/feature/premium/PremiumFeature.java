/*
 * Defines a fixed set of premium feature entries, each pairing a drawable resource id with a
 * string resource id for display. Every entry is built once, when the class loads, through a
 * private builder, so other code cannot create new ones. The two id fields are package-visible so
 * the list adapter can read them directly.
 */
package com.privolor.feature.premium;

import com.privolor.livewallpaperpro.R;

class PremiumFeature {

  static final PremiumFeature HUNDREDS_LW =
      newBuilder().setIconRes(R.drawable.ic_hundresds_lw).setTextRes(R.string.feature_hundreds_lw)
          .build();

  static final PremiumFeature INSTANT_ACCESS =
      newBuilder().setIconRes(R.drawable.ic_instant_access)
          .setTextRes(R.string.feature_instant_access)
          .build();

  static final PremiumFeature CREATE_CUSTOM =
      newBuilder().setIconRes(R.drawable.ic_create_custom)
          .setTextRes(R.string.feature_create_custom)
          .build();

  static final PremiumFeature AD_FREE =
      newBuilder().setIconRes(R.drawable.ic_ad_free).setTextRes(R.string.feature_ad_free).build();

  static final PremiumFeature REFUND_30_DAYS =
      newBuilder().setIconRes(R.drawable.ic_30_days).setTextRes(R.string.feature_30days_refund).build();

  int iconRes;
  int textRes;

  /**
   * Copies both ids from the builder; an id that was never set stays 0.
   */
  private PremiumFeature(Builder builder) {
    iconRes = builder.iconRes;
    textRes = builder.textRes;
  }

  private static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Its constructor is private, so newBuilder() is the only way to get one.
   */
  public static final class Builder {

    private int iconRes;
    private int textRes;

    private Builder() {
    }

    Builder setIconRes(int iconRes) {
      this.iconRes = iconRes;
      return this;
    }

    Builder setTextRes(int textRes) {
      this.textRes = textRes;
      return this;
    }

    public PremiumFeature build() {
      return new PremiumFeature(this);
    }
  }
}
