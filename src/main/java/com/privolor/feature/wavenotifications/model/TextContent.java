/*
 * Read-only holder for one language's notification texts; a value missing from the source stays
 * null.
 */
package com.privolor.feature.wavenotifications.model;

import java.io.Serializable;

/**
 * Title and subtitle of a notification in one language (an ISO 639 code such as "en").
 */
public class TextContent implements Serializable {
    private String language;
    private String title;
    private String subtitle;

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
