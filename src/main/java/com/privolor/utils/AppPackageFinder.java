package com.privolor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helps find an app by searching in the full package name
 */
public class AppPackageFinder {


    /** Returns a set of installed apps that may match the package name search */
    public static Set<String> findPackages(Context context, String search) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // A HashSet removes duplicate names and has no defined order, so callers must not rely on
        // iteration order.
        Set<String> matches = new HashSet<>();

        for (ApplicationInfo packageInfo : packages) {
            // This is a case-sensitive substring test on the full package name. A null search
            // throws NullPointerException.
            if (packageInfo.packageName.contains(search)) {
                matches.add(packageInfo.packageName);
            }
        }

        return matches;
    }

}
