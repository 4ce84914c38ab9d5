/*
 * One effect-list row: an EffectSpec with selected, locked and pending flags, where EMPTY is a
 * single shared blank row.
 */
package com.privolor.feature.wallpaperpreview;

import com.privolor.feature.libgdx.EffectSpec;

public class EffectItem {
    static final EffectItem EMPTY = new EffectItem();
    public EffectSpec effect;
    boolean selected;
    boolean locked;
    boolean pending;
}
