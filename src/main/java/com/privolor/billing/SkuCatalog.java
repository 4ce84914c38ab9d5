/*
 * Holds fixed SKU identifiers and a static price table keyed by SKU id. The static initializer
 * fills the table once, and the code only reads it afterwards.
 */
package com.privolor.billing;

import com.privolor.logging.CrashReporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class SkuCatalog {

    private final static String[] TEST_SKUS = {
            "com.privolor.livewallpaper.7day_test",
            "com.privolor.livewallpaper.30days_test",
            "com.privolor.livewallpaper.1year_test"};

    static private final HashMap<String, Double> PRICES =  new HashMap<>();
    static {
        PRICES.put("com.privolor.livewallpaper.7day_test", 3.99);
        PRICES.put("com.privolor.livewallpaper.30days_test", 12.99);
        PRICES.put("com.privolor.livewallpaper.1year_test", 39.99);
        PRICES.put("wavelwpro_monthly", 9.99);
        PRICES.put("wavelwpro_y1", 29.99);
        PRICES.put("wavelwpro_y2", 49.99);
    }
    private static final String SUBS = "premium_unlimited_version";
    private static final String [] SUBSCRIPTION_SKUS = {"wavelwpro_monthly", "wavelwpro_y1", "wavelwpro_y2"};

    public static List<String> getDefaultSubscriptionSkus() {
        // The returned singleton list cannot be modified.
        return Collections.singletonList("monthly_subscription_0_99");
    }
    public final static List<String> getTestSkus() {
        // Arrays.asList is backed by TEST_SKUS, so set on the returned list changes the array,
        // while add and remove throw.
        return Arrays.asList(TEST_SKUS);
    }

    public static Double getPrice(String s) {
        try {
            // HashMap.get returns null, not 0, for an unknown SKU, and 0 is returned only if the
            // lookup throws. For example, "wavelwpro_y1" gives 29.99.
            return PRICES.get(s);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return 0d;
    }
}
