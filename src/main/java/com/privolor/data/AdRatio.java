/*
 * Stores a list of ad providers with their chance values in private shared preferences, as Gson
 * JSON under the "ad_ratios" key. An empty or unparsable stored value gives an empty array, and
 * save errors are silently dropped.
 */
package com.privolor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

//holds a chance for each ad provider
public class AdRatio {
    public Integer chance;
    public String provider;

    /**
     * The preferences file and the key inside it are both named "ad_ratios".
     */
    public static AdRatio[] getSaved(Context context){
        SharedPreferences prefs = context.getSharedPreferences("ad_ratios", Context.MODE_PRIVATE);
        String ratiosJson = prefs.getString("ad_ratios", "");
        if(ratiosJson.isEmpty()) return new AdRatio[0];
        try {
            Gson gson = new GsonBuilder().create();
            AdRatioHolder holder = gson.fromJson(ratiosJson, AdRatioHolder.class);
            return holder.ratios;
        }catch (Exception ignored){}
        return new AdRatio[0];
    }

    public static void save(AdRatio[] ratios, Context context){
        SharedPreferences prefs = context.getSharedPreferences("ad_ratios", Context.MODE_PRIVATE);
        try {
            Gson gson = new GsonBuilder().create();
            String ratiosJson = gson.toJson(new AdRatioHolder(ratios));
            // `apply` writes to disk in the background, so the new value can be read back right
            // away but may not be stored yet.
            prefs.edit().putString("ad_ratios", ratiosJson).apply();
        }catch (Exception ignored){}
    }

    /**
     * Wrapper that makes the stored JSON an object with a "ratios" array field instead of a bare
     * array.
     */
    public static class AdRatioHolder {
        AdRatio[] ratios;

        public AdRatioHolder(AdRatio[] ratios) {
            this.ratios = ratios;
        }
    }
}
