package com.privolor.data;

/**
 * An entry of the theme lists: a theme or an ad.
 */
public interface Item {
}
