/*
 * Gson model for a geolocation lookup, mapping the country, regionName and countryCode JSON keys,
 * and exposing getters only for the region name and country code.
 */
package com.privolor.data;

import com.google.gson.annotations.SerializedName;

public class GeoLocationResponse {
    @SerializedName("country")
    private String country ;

    @SerializedName("regionName")
    private String regionName ;

    @SerializedName("countryCode")
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegionName() {
        return regionName;
    }
}
