/*
 * Wraps an ad view so it can sit in a theme list next to theme entries.
 */
package com.privolor.data;

import android.view.View;

/**
 * List entry that shows an ad view; view is null until the ad is loaded.
 */
public class AdItem implements Item {
    public View view;
}
