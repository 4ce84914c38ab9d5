/*
 * Generic holder type whose constructor accepts left, middle and right values.
 */
package com.privolor.feature.themes.generic;

public class Triple<T, U, V> {
    public Triple(T left, U middle, V right) {

    }
}
