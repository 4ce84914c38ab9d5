/*
 * Overrides the declared values of a few Config flags, turning them on or off; Config's static
 * initializer calls it once all constants are built.
 */
package com.privolor.feature;

public class FeatureDefaults {

    public static void applyDefaults() {
        Config.APP_RATING.setEnabled(false);
        Config.THEMES_FROM_LOCAL_DISK.setEnabled(true);
        Config.DETAIL_AD_NATIVE_ON_TOP.setEnabled(false);
        Config.NOTIFICATION_DAILY_RECOMMENDED_APP.setEnabled(false);
        Config.NOTIFICATION_DAILY_RECOMMENDED_APP_SHOWS_TOP.setEnabled(false);

        Config.SDK_SOCIAL_ONEPLUS_GOOGLE.setEnabled(false);
        Config.REWARDED_VIDEO_IN_DETAIL.setEnabled(true);
    }
}
