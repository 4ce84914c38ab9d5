/*
 * Gson target for the wconf response, holding the CDN base URL, premium app, recommended and live
 * wallpaper entries, shop packages, and subscription flags, with small helpers that read them.
 * String flags such as allowSubscription and no_ads count as true only when they equal "1". Fields
 * missing from the JSON keep their Java defaults: null for objects and arrays, 0 for ints.
 */
package com.privolor.data;

import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigResponse {

    private static final String TAG = "ConfigResponse";

    public String cdn; // base url for theme images

    public AdRatio[] adRatios;

    public PremiumApp premium_app;


    public List<SubscriptionPack> subscriptionPacks;

    public static class SubscriptionPack {
        public List<String> sku;
    }

    public static class PremiumApp {
        public String preview;
        public String shortname;

        /**
         * True only when both shortname and preview are non-null; savePremiumApp relies on this
         * before it persists or broadcasts.
         */
        public boolean hasData() {
            return shortname != null && preview != null;
        }
    }

    public NotificationApp [] recommended;
    public NotificationApp [] livewallpapers;
    public String[] categs;
    public int position;
    public String gift_wallpaper_shortname;
    public String tryKeyboardReward;
    public String initialReward;
    public WaveNativeAd[] waveNatives;

    public Package[] shop;
    public Package[] shop_gems;
    public Package[] shop_gems_3options;

    /**
     * True only for the exact string "1"; null, "0" or "true" all give false.
     */
    public boolean getAllowSubscription(){
        return "1".equals(allowSubscription);
    }

    public static class Package {
        public String sku;
        public String discount_percent;
        public String value;
        public String label;
        public String no_ads;

        public boolean isNoAds() {
            return "1".equals(no_ads);
        }

        /**
         * Maps each package by its sku; with a duplicate sku the later package wins, and a null
         * array gives an empty map.
         */
        public static Map<String, Package> getPackageMap(Package[] shopArray) {
            Map<String, Package> packageMap = new HashMap<>();
            if (shopArray == null) return packageMap;
            for (Package shopObject : shopArray) {
                packageMap.put(shopObject.sku, shopObject);
            }
            return packageMap;
        }

        /**
         * A null array returns defaultSkuList itself; otherwise it returns the skus in array
         * order, including any null sku.
         */
        public static List<String> getSkuList(Package[] shopArray, List<String> defaultSkuList) {
            if (shopArray == null) return defaultSkuList;
            final List<String> packageList = new ArrayList<>();
            for (int i = 0; i < shopArray.length; i++) {
                packageList.add(shopArray[i].sku);
            }
            return packageList;
        }
    }

    public String allowSubscription;
    public int sale_title_percent;

    /**
     * Looks only at categs, premium_app and recommended; for example, a response carrying only cdn
     * and shop still counts as empty.
     */
    public boolean isEmpty() {
        return categs == null && premium_app == null && recommended == null;
    }

    /**
     * Returns the first entry whose isValid is true, or a new NotificationApp when there is none,
     * so the result is never null.
     */
    public NotificationApp getFirstRecommendedApp(){
        NotificationApp out = new NotificationApp();
        if(recommended == null || recommended.length == 0)
            return out;
        for (NotificationApp aRecommended : recommended) {
            if (aRecommended.isValid()) {
                out = aRecommended;
                break;
            }
        }
        return out;
    }

    public boolean hasRecommendedApp() {
        NotificationApp firstReccomendation = getFirstRecommendedApp();
        return firstReccomendation.isValid();
    }

    /**
     * Gives the same result as getAllowSubscription; the empty check only returns early.
     */
    public boolean isSubscriptionAllowed() {
        if (StringUtils.isNullOrEmpty(allowSubscription)) return false;
        return "1".equals(allowSubscription);
    }

    /**
     * Shows the premium app's shortname or "no_premium_app", then the categs list, or
     * Object.toString when categs is null.
     */
    @Override
    public String toString() {
        String out = "premium_app : ";
        out = out + (premium_app != null ? premium_app.shortname: "no_premium_app");
        if(categs != null){
            out += " " + Arrays.asList(categs).toString();
        } else {
            out += " " + super.toString();
        }
        return out;
    }
}
