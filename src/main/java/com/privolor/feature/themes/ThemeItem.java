/*
 * Wraps one theme's attributes for list display and decides whether the theme has a paired live
 * wallpaper, either on an instance or on a bare AppAttrib.
 */
package com.privolor.feature.themes;

import com.privolor.data.AppAttrib;
import com.privolor.data.Item;

public class ThemeItem implements Item {
    public AppAttrib attrib;

    public boolean hasPairedWallpaper() {
        if(attrib != null) {
            // A pairing counts only when the field is set and is not the literal "none"; a null
            // attrib or a null field gives false.
            if(attrib.paired_livewallpaper != null && !attrib.paired_livewallpaper.equals("none")) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Same test as the instance method, for callers that hold only an AppAttrib.
     */
    public static boolean hasPairedWallpaper(AppAttrib attrib) {
        if(attrib != null) {
            if(attrib.paired_livewallpaper != null && !attrib.paired_livewallpaper.equals("none")) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }
}
