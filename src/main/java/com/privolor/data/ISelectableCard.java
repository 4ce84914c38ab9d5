/*
 * Lets cards from different sources report whether they are the applied wallpaper and whether they
 * are stored as files.
 */
package com.privolor.data;

import android.content.Context;

/**
 * A card for something that can be the applied wallpaper and may be stored as local files.
 */
public interface ISelectableCard {
    boolean isSelected(Context context);

    boolean fromFile();
}
