/*
 * Records which caller theme was tapped, by shortname and by themeId. Instances are made only
 * through of, and both fields are final.
 */
package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

/**
 * A tap on a caller theme. themeId holds the theme's preview video URL, which identifies it.
 */
public class CallScreenClick implements Component {
    public final String themeShortName;
    public final String themeId;

    private CallScreenClick(String themeShortName, String themeId) {
        this.themeShortName = themeShortName;
        this.themeId = themeId;
    }

    public static CallScreenClick of(String themeShortName, String themeId) {
        return new CallScreenClick(themeShortName, themeId);
    }
}
