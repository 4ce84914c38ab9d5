package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

/**
 * A caller theme download has finished.
 */
public class CallScreenDownloadComplete implements Component {
}
