/*
 * Starts the companion keyboard app and sends users to its store listing. A launch intent is taken
 * from two keyboard packages in a fixed order. It is tagged with the call type and, for local
 * calls, with a theme name built from the keyboard shortname stored in OnboardingPrefs. The store
 * link reads OnboardingPrefs too, where the theme config can override the premium package. The
 * install check and URL opener fail quietly instead of throwing.
 */
package com.privolor.livewallpaper.onboarding.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.StringUtils;

import java.util.Random;

public class KeyboardLauncher {

    public static String getThemeName(Context context) {
        final String themeShortname = OnboardingPrefs.getKeyboardThemeShortname(context);
        // For example, shortname "neon" gives "com.privolor.keyboard.theme.neon".
        return "com.privolor.keyboard.theme." + themeShortname;
    }

    public static void launchKeyboard(Context context, String intentType) {
        try {
            // When neither keyboard package has a launch intent this is null, so the first
            // putExtra throws; the catch below reports it and nothing is started.
            Intent kbIntent = getKeyboardLaunchIntent(context);
            kbIntent.putExtra("intent_type", intentType);
            // NEW_TASK is required when context is not an Activity; CLEAR_TOP closes any
            // activities above an already running instance of the target in its task.
            kbIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intentType.equals("local")) {
                kbIntent.putExtra("theme_name", getThemeName(context));
                // rid is a fresh random value from 0 to 999, so two local launches usually carry
                // different extras.
                kbIntent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            }
            if (intentType.equals("local")) {
                Toast.makeText(context, context.getString(R.string.thanks_continued), Toast.LENGTH_SHORT).show();
            }
            context.startActivity(kbIntent);
        } catch (Exception e) {
            // Any failure, including a null intentType reaching equals, is only reported; callers
            // get no signal that the launch did not happen.
            CrashReporter.logException(e);
        }
    }

    private static Intent getKeyboardLaunchIntent(Context context) {
        // "com.privolor.keyboard" takes precedence. "com.keyboard.animated" is only tried when it has
        // no launch intent.
        Intent kbIntent = context.getPackageManager().getLaunchIntentForPackage("com.privolor.keyboard");
        if (kbIntent == null) {
            kbIntent = context.getPackageManager().getLaunchIntentForPackage("com.keyboard.animated");
        }
        return kbIntent;
    }

    public static boolean isKeyboardInstalled(Context context) {
        return isPackageInstalled(context, "com.privolor.keyboard")
                || isPackageInstalled(context, "com.keyboard.animated");
    }

    public static void openPremiumAppStore(Context context) {
        String themeName = getThemeName(context);
        // The referrer value is URL-encoded once so the whole utm string stays inside the single
        // referrer parameter; %252B decodes once to %2B, an encoded plus inside the final
        // utm_term.
        String fullUrl = "http://play.google.com/store/apps/details?id=" + getPremiumAppPackage(context)
                + "&referrer=utm_source%3D" + themeName
                + "%26utm_medium%3Dkbt_premium%26utm_term%3Dfree%252Bpremium%252Bkeyboard";
        openUrl(context, fullUrl);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package; the empty catch
            // then leaves installed false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a matching handler startActivity would throw ActivityNotFoundException, so in
        // that case the URL is silently dropped.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
    /**
     * This returns the configured premium package, or "com.privolor.keyboard" when the config has
     * none.
     */
    public static String getPremiumAppPackage(Context context) {
        String defaultPackageName = "com.privolor.keyboard";
        ConfigResponse config = OnboardingPrefs.getThemeConfig(context);
        if (config != null && StringUtils.isNotEmpty(config.premium_app_name)) {
            return config.premium_app_name;
        } else {
            return defaultPackageName;
        }
    }


}
