/*
 * Describes one catalogue theme as parsed from the server's theme lists, plus display state that
 * the app adds afterwards. The is* helpers classify a theme from its type string, its engineType
 * and its premium flag. getPreviewImageUrl and getPackageNameFromShortname build a URL and a
 * package name from the fields. Being Serializable, an instance can be written with Java
 * serialization.
 */
package com.privolor.data;

import android.content.Context;
import android.content.res.Resources;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.utils.StringUtils;

import java.io.Serializable;

/**
 * One theme of the catalogue as the server describes it. Gson fills the public fields from the
 * JSON of the theme lists; the app sets the display fields (position, badge, category marks,
 * source) itself.
 */
public class AppAttrib implements Serializable {

    /** Returned where a theme is expected but none is known. */
    public static final AppAttrib EMPTY = new AppAttrib();

    static {
        // Gives EMPTY a non-null shortname, so string calls on it do not throw; the one shared
        // instance must not be modified.
        EMPTY.shortname = "";
    }

    /** engineType of themes that run on the Unity player. */
    public static final int ENGINE_UNITY = 1;

    public String shortname;
    public String packageName;
    public String title;
    /** Price in gems; 0 is free. */
    public int price;
    /** Theme kind: "image", "video", "parallax2d", "parallax3d", "3dscene" or "unity". */
    public String type;
    /**
     * Compared with ENGINE_UNITY in isTypeUnity; any other value leaves the decision to type.
     */
    public int engineType;
    /** "1" or "true" for themes of the premium (subscription) offer. */
    public String premium;
    public String rating;
    public String categ;
    public String icon;
    public String cover;
    public String preview;
    public String preview_por;
    public String preview_video;
    public boolean shared_ct;
    public boolean isCommunity;
    public String paired_keyboard;
    public String paired_keyboard_preview;
    public String paired_keyboard_video;
    public String paired_keyboard_preview_video;
    public String paired_livewallpaper;

    // Set by the app, not by the server.
    public ReadTopNewJson.Source source;
    /**
     * These fields are not in the JSON, so they stay at Java defaults (0, false, null) until the
     * app fills them in.
     */
    public int position;
    public boolean badgeVisible;
    public int specialViewId;
    public String selectedForCategory;
    public String categoryTop;

    /**
     * The package a theme is installed under: "ocean" gives "com.privolor.livewallpaper.ocean".
     * Null for an empty shortname.
     */
    public static String getPackageNameFromShortname(Resources resources, String shortname) {
        if (StringUtils.isEmpty(shortname)) {
            return null;
        }
        return "com.privolor.livewallpaper." + shortname;
    }

    public String getType() {
        return type;
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isPremium() {
        // Accepts "1", or "true" in any letter case; null or any other text, such as "0" or "yes",
        // means not premium.
        return "1".equals(premium) || "true".equalsIgnoreCase(premium);
    }

    public boolean isTypeUnity() {
        // Either signal is enough: engineType 1 with type "video" still counts as Unity.
        return engineType == ENGINE_UNITY || "unity".equals(type);
    }

    public boolean isTypeLibGdx3D() {
        return "3dscene".equals(type);
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * The rating as a number, 0 when missing or not a number.
     */
    public float getPopularityFloat() {
        try {
            // parseFloat throws NullPointerException for null and NumberFormatException for text
            // such as "4,5"; both end in 0 below.
            return Float.parseFloat(rating);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * The portrait preview, or the plain one when there is none, on the live wallpaper image host.
     */
    public String getPreviewImageUrl(Context context) {
        // Example: preview_por "a.jpg" gives the live wallpaper URL followed by images/a.jpg; when
        // preview_por is null or empty, preview is used instead.
        String image = StringUtils.isNotEmpty(preview_por) ? preview_por : preview;
        return ServerUrls.getLiveWallpaperUrl(context) + "images/" + image;
    }

    @Override
    public String toString() {
        return "AppAttrib{" + shortname + "}";
    }
}
