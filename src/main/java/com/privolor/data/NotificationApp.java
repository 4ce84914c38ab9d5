/*
 * Holds the few server fields needed to show a promoted theme; isValid filters out entries that
 * cannot be displayed.
 */
package com.privolor.data;

import com.privolor.utils.StringUtils;

/**
 * A theme promoted in notifications and on the top list ("recommended" and "livewallpapers" of
 * the config).
 */
public class NotificationApp {
    public String shortname;
    public String cover;
    public String preview;

    /**
     * A theme can be shown only with a shortname and a cover image.
     */
    public boolean isValid() {
        // Example: shortname "ocean" with no cover is not valid.
        return StringUtils.isNotEmpty(shortname) && StringUtils.isNotEmpty(cover);
    }

    @Override
    public String toString() {
        return "{" + shortname + "}";
    }
}
