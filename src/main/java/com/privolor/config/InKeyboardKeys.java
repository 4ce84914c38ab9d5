/*
 * Holds the InKeyboard key string in a public, reassignable static field.
 */
package com.privolor.config;

public class InKeyboardKeys {

    public static String inKeyboard = "InKeyboard";
}
