/*
 * Small helpers for empty checks, phone number validation, capitalising and joining; isNullOrEmpty
 * is the same test as isEmpty.
 */
package com.privolor.utils;

import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Null-safe string checks. A null string counts as empty everywhere.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * Only digits, spaces and the usual dial characters (+ - ( ) and so on), with at least one
     * digit. Null or empty gives false.
     */
    public static boolean isPhoneNumber(String s) {
        // Separators are stripped before the platform check, so "(555) 123-4567" is tested as
        // "5551234567".
        return isNotEmpty(s) && PhoneNumberUtils.isGlobalPhoneNumber(s.replaceAll("[\\s()\\-.]", ""));
    }

    /**
     * Upper-cases the first character only: "hello world" gives "Hello world".
     */
    public static String capitalize(String s) {
        // Null and empty strings are returned unchanged.
        if (isEmpty(s)) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String join(String separator, List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // The separator goes only between items, so ["a", "b"] with ", " gives "a, b", and an
            // empty list gives "".
            if (i > 0) sb.append(separator);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
