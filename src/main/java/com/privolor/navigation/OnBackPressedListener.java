/*
 * Single-method hook; returning false leaves the press unconsumed.
 */
package com.privolor.navigation;

/**
 * A fragment that handles Back itself. Returns true when it consumed the press.
 */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
