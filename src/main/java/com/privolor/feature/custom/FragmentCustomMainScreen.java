/*
 * A named screen that reuses the four-button creator menu of FragmentCustomMainV4 unchanged.
 */
package com.privolor.feature.custom;

public class FragmentCustomMainScreen extends FragmentCustomMainV4 {
}
