/*
 * Holds one compile-time flag, a boxed Boolean that is set to false.
 */
package com.privolor;

public final class FeatureFlags {
    public static final Boolean ENABLED = false;
}
