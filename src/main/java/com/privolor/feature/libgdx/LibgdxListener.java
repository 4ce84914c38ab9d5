/*
 * Extends libgdx's ApplicationListener without adding any members.
 */
package com.privolor.feature.libgdx;

import com.badlogic.gdx.ApplicationListener;

public interface LibgdxListener extends ApplicationListener {
}
