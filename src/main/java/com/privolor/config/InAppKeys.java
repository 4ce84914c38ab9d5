/*
 * Holds the InApp key string in a public, reassignable static field.
 */
package com.privolor.config;

public class InAppKeys {

    public static String inApp = "InApp";
}
