package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

/**
 * A caller theme was chosen and the caller screen enabled.
 */
public class CallScreenSelected implements Component {
}
