/*
 * Holds the theme configuration from the config endpoint; Gson maps the JSON keys to the public
 * field names exactly as written. The has* checks test whether fields are present, and isEmpty
 * combines three of them. toJsonString and fromJsonString convert to and from a string, and never
 * throw.
 */
package com.privolor.livewallpaper.onboarding.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privolor.data.AppAttrib;
import com.privolor.utils.StringUtils;

import java.util.List;

public class ConfigResponse {

    public String title;
    public String icon;
    public String live_wallpaper;
    public String split_setwp_v2;
    public String cdn;
    public String premium_app_name;
    public List<ThemeAttrib> you_may_like;
    public List<ThemeAttrib> recommended;
    public PairedLiveWallpaper pairedCSA;
    public AppAttrib pairedLW;
    public List<AppAttrib> more_lw;

    @Override
    public String toString() {
        return toJsonString();
    }

    public boolean isEmpty() {
        // Only premium_app_name, cdn and recommended count here. A response with just a title and
        // an icon is still empty, so ConfigRepository drops it.
        return !hasPremiumApp() && !hasCdn() && !hasRecommended();
    }

    public boolean hasLiveWallpaper() {
        return live_wallpaper != null;
    }

    public boolean hasSplitSetwp() {
        return split_setwp_v2 != null;
    }

    public boolean hasCdn() {
        return cdn != null;
    }

    public boolean hasRecommended() {
        // Unlike hasMoreLivewallpapers, an empty list counts as present here.
        return recommended != null;
    }

    public boolean hasPairedCSA() {
        // A pairedCSA object with a null or empty shortname counts as absent.
        return pairedCSA != null && StringUtils.isNotEmpty(pairedCSA.shortname);
    }

    public boolean hasPairedLW() {
        return pairedLW != null && StringUtils.isNotEmpty(pairedLW.shortname);
    }

    public boolean hasPremiumApp() {
        return premium_app_name != null;
    }

    public boolean hasMoreLivewallpapers() {
        // Both null and an empty list count as absent.
        return more_lw != null && !more_lw.isEmpty();
    }

    public List<ThemeAttrib> getYouMayLike() {
        return you_may_like;
    }

    /**
     * A new Gson instance is made on each call. If serialization fails, the stack trace is printed
     * and an empty string is returned.
     */
    public String toJsonString() {
        Gson gson = new GsonBuilder().create();

        String json = "";

        try {
            json = gson.toJson(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Never returns null. Null or empty input makes Gson return null, which is replaced by a blank
     * instance, and malformed JSON is caught, which leaves the blank instance created above.
     */
    public static ConfigResponse fromJsonString(String json) {
        Gson gson = new GsonBuilder().create();

        ConfigResponse res = new ConfigResponse();

        try {
            res = gson.fromJson(json, ConfigResponse.class);
            if (res == null) {
                res = new ConfigResponse();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static final String PREF_KEY_RESPONSE = "config_response";

    /**
     * The type of pairedCSA; hasPairedCSA checks that its shortname is set.
     */
    public static class PairedLiveWallpaper {
        public String shortname;
        public String video_url;
        public String preview;
    }
}
