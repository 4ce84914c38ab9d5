/*
 * Gathers static helpers: Base64 codecs for codes, random invite codes, thin delegates for the
 * install id, package count and network state, and package-name parsing. installedThemes scans
 * installed packages with this publisher's prefix and builds the sorted shortname list that both
 * getSignature and getThemeConfigUrl return.
 */
package com.privolor.utils;

import android.content.Context;
import android.util.Base64;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.NetworkUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Install-related helpers: invite codes, the install id, installed theme apps and package names.
 */
public class AppInstallUtils {

    private static final String THEME_PACKAGE_PREFIX = "com.privolor.";
    /**
     * 36 characters, the same set as the base 36 digits used for the time part of a code.
     */
    private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * URL-safe Base64 of the UTF-8 text, without padding or line breaks, so codes can go into
     * links and query strings.
     */
    public static String encode(String text) {
        // Example: "abc" encodes to "YWJj"; the URL-safe alphabet uses "-" and "_" in place of "+"
        // and "/".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Reverses encode. Throws IllegalArgumentException for text that is not such Base64.
     */
    public static String decode(String code) {
        return new String(Base64.decode(code, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * A new invite code: the time in base 36, a dash, then 6 random letters or digits, for example
     * "kx2j9a1c-4fz0qe".
     */
    public static String generateCode() {
        SecureRandom random = new SecureRandom();
        // Codes made in the same millisecond share this prefix and differ only in the random
        // suffix.
        StringBuilder sb = new StringBuilder(Long.toString(System.currentTimeMillis(), 36)).append('-');
        for (int i = 0; i < 6; i++) {
            // nextInt(36) picks an index from 0 to 35, so each character is equally likely.
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getInstallId(Context context) {
        return AppPreferences.getOrCreateUserUuid(context);
    }

    /**
     * Number of packages installed on the device.
     */
    public static int getInstallCount(Context context) {
        // Counts every installed package, not just this publisher's themes.
        return context.getPackageManager().getInstalledPackages(0).size();
    }

    /**
     * Same value as getInstallCount.
     */
    public static int getTotalInstallCount(Context context) {
        return getInstallCount(context);
    }

    public static boolean isOnline(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * The last segment of a package name: "com.privolor.livewallpaper.ocean" gives "ocean".
     */
    public static String getShortName(String packageName) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static String shortnameFromPackage(String packageName) {
        // Same as getShortName.
        return getShortName(packageName);
    }

    /**
     * The "local" value of the keyboard theme config request: see installedThemes.
     */
    public static String getSignature(Context context, String shortname) {
        // The shortname is only the theme left out of the list.
        return installedThemes(context, shortname);
    }

    /**
     * The "local" value of the wallpaper theme config request: see installedThemes.
     */
    public static String getThemeConfigUrl(Context context, String themeAlias) {
        // The alias is only the theme left out of the list; no URL is built.
        return installedThemes(context, themeAlias);
    }

    /**
     * Shortnames of the installed theme apps of this publisher, sorted and comma-separated,
     * leaving out the requested theme itself and this app.
     */
    private static String installedThemes(Context context, String requested) {
        List<String> shortnames = new ArrayList<>();
        for (String pkg : AppPackageFinder.findPackages(context, THEME_PACKAGE_PREFIX)) {
            // Checks the prefix again on each returned name and skips this app's own package.
            if (!pkg.startsWith(THEME_PACKAGE_PREFIX) || pkg.equals(context.getPackageName())) continue;
            String shortname = getShortName(pkg);
            // Compares shortnames, so any prefixed package whose last segment equals requested is
            // dropped.
            if (!shortname.equals(requested)) shortnames.add(shortname);
        }
        // Sorted, so the result does not depend on the order packages were found. Example:
        // "com.privolor.x.ocean" and "com.privolor.y.forest" with requested "ocean" give "forest".
        Collections.sort(shortnames);
        return StringUtils.join(",", shortnames);
    }
}
