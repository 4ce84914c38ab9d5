package com.privolor.data;

/**
 * Bus event: a keyboard theme app was installed.
 */
public class KeyboardThemeInstalled {
}
