/*
 * Picks a file-name suffix for an image URL from the network class, screen density and width, and
 * the image context, then inserts it before the extension.
 */
package com.privolor.feature;

import android.content.Context;

import com.privolor.helper.NetworkUtils;
import com.privolor.utils.DisplayUtils;

public class ImageQualityFilter {
    public static String qualitySuffix(ImageContext context, Context ctx) {
        if (!Config.IMAGE_QUALITY_SPLIT_BY_DPI_AND_NETWORK.isEnabled()) {
            return "";
        }
        NetworkUtils.NetworkClass n = NetworkUtils.getNetworkClass(ctx);
        switch (n) {
            case Class_2G:
                //  only for particularly bad connections
                return context == ImageContext.List ? "_xsmall" : "";
        }
        int densityDpi = DisplayUtils.getDensityDpi(ctx);
        boolean dpi240 = densityDpi > 0 && densityDpi <= 240;
        boolean dpi160 = densityDpi > 0 && densityDpi <= 160;
        boolean isTablet = DisplayUtils.getScreenWidthDp(ctx) >= 600.0F;
        boolean reduceQuality = Config.IMAGE_QUALITY_SMALL.isEnabled() && (dpi240 && !isTablet || dpi160);
        // With IMAGE_QUALITY_SMALL off, as declared, lists get "" and detail gets "_large". With
        // it on, a 240 dpi phone 360dp wide gives lists "_small" and detail "".
        return reduceQuality ? (context == ImageContext.List ? "_small" : "") : (context == ImageContext.List ? "" : "_large");
    }

    public static String withQualitySuffix(String url, ImageContext context, Context ctx) {
        return applySuffix(url, qualitySuffix(context, ctx));
    }

    public static String applySuffix(String url, String suffix) {
        // Checks .png, then .jpg, then .jpeg, and String.replace changes every occurrence of the
        // first match: "a.png" with "_large" becomes "a_large.png".
        if (url.contains(".png")) {
            url = url.replace(".png", suffix + ".png");
        } else if (url.contains(".jpg")) {
            url = url.replace(".jpg", suffix + ".jpg");
        } else if (url.contains(".jpeg")) {
            url = url.replace(".jpeg", suffix + ".jpeg");
        }
        return url;
    }

    public enum ImageContext {
        List, Detail
    }
}
