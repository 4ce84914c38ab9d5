/*
 * Reads and writes one theme's PurchaseState, stored as the enum name; each instance is bound to
 * one shortname.
 */
package com.privolor.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unlock state of one theme, kept on the device under the theme's shortname. A theme with no
 * record is in state None.
 */
public class ThemeTransaction {

    public enum PurchaseState {
        None, Free, Locked, Unlocked, Purchased
    }

    private final SharedPreferences prefs;
    private final String key;

    public ThemeTransaction(Context context, String shortname) {
        prefs = context.getSharedPreferences("theme_transactions", Context.MODE_PRIVATE);
        // Example: shortname "ocean" is stored under "purchase_state_ocean".
        key = "purchase_state_" + shortname;
    }

    public PurchaseState getState() {
        try {
            // A stored name that is not an enum constant reads as None instead of throwing.
            return PurchaseState.valueOf(prefs.getString(key, PurchaseState.None.name()));
        } catch (IllegalArgumentException e) {
            return PurchaseState.None;
        }
    }

    public void setPurchaseState(PurchaseState state) {
        prefs.edit().putString(key, state.name()).apply();
    }
}
