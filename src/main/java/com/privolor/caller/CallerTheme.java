/*
 * Holds one caller theme entry. The constructor always fills the shortname, preview image and
 * preview video with the built-in animated theme's names, so only the ad and default flags vary,
 * and toString prints all five fields.
 */
package com.privolor.caller;

public class CallerTheme {

    String shortname;
    String preview;
    String preview_video;
    boolean isAd = false;
    boolean isDefault = false;

    public CallerTheme(boolean isAd, boolean isDefault) {
        this.shortname = "coloredlinesanimatedcaller";
        this.preview = "coloredlinesanimatedcaller_preview.jpg";
        this.preview_video = "coloredlinesanimatedcaller.mp4";
        this.isAd = isAd;
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return shortname + " preview " + preview + " preview_video " + preview_video + " isAd " + isAd + " isDefault " + isDefault;
    }
}
