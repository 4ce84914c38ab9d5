/*
 * Holds the string names of UI analytics events as public static fields and sends any one of them
 * to Flurry through logFlurryEvent. Every name starts with ui_, and related events share further
 * prefixes such as ui_screen_, ui_btnclick_ and ui_dialog_. The fields are not final, so any
 * reassignment changes what every later caller logs under that field.
 */
package com.privolor.helper;

import com.privolor.logging.CrashReporter;

public class UiEvents {

    public static String screenEffects = "ui_screen_effects";
    public static String screenSystemSetWallpaper = "ui_screen_system_set_wallpaper";
    public static String lwApplySuccess = "ui_lw_apply_success";

    /**
     * One click name per Clw kind (video, image, parallax, slideshow), matching the four prefixes
     * EventLogger.getCustomTypeName recognises.
     */
    public static String btnClickClwVideo = "ui_btnclick_clw_video";
    public static String btnClickClwImage = "ui_btnclick_clw_image";
    public static String btnClickClwParallax = "ui_btnclick_clw_parallax";
    public static String btnClickClwSlideshow = "ui_btnclick_clw_slideshow";
    public static String clwSuccess = "ui_clw_success";

    /**
     * Lifecycle names, sent through logFlurryEvent the same way as the screen and click names.
     */
    public static String onResume = "ui_onResume";
    public static String onPause = "ui_onPause";


    public static String screenClwOnboarding = "ui_screen_clw_onboarding";
    public static String screenClwWizard = "ui_screen_clw_wizard";

    public static String firstOpen = "ui_first_open";
    public static String privacyPolicy = "ui_privacy_policy";
    public static String adsConsent = "ui_ads_consent";
    public static String screenLoading = "ui_screen_loading";
    public static String screenFsAd = "ui_screen_fs_ad";

    public static String permissions = "ui_permissions";
    public static String permissionsSecondary = "ui_permissions";

    public static String screenHome = "ui_screen_home";
    public static String screenWallpapers = "ui_screen_wallpapers";
    public static String screenClw = "ui_screen_clw";
    public static String screenLocal = "ui_screen_local";

    /**
     * Separate apply-click names for keyboard and wallpaper, distinct from the generic
     * btnClickApply further down.
     */
    public static String btnClickApplyKeyboard = "ui_btnclick_apply_keyboard";
    public static String btnClickApplyWallpaper = "ui_btnclick_apply_wallpaper";


    public static String btnClickCallScreen = "ui_btnclick_call_screen";
    public static String btnClickPremiumApp = "ui_btnclick_premium_app";
    public static String btnClickDailyReward = "ui_btnclick_daily_reward";

    public static String screenCallScreen = "ui_screen_call_screen";

    public static String btnClickFilter = "ui_btnclick_filter";
    public static String screenFilteredWallpapers = "ui_screen_filtered_wallpapers";
    public static String screenDetail = "ui_screen_detail";
    public static String btnClickDownload = "ui_btnclick_download";
    public static String btnClickApply = "ui_btnclick_apply";

    /**
     * Dialog names use the ui_dialog_ prefix, which keeps them apart from ui_screen_ names so
     * dialogs and full screens can be counted separately.
     */
    public static String dialogShop = "ui_dialog_shop";
    public static String dialogUnlockWithVideo = "ui_dialog_unlock_with_video";
    public static String dialogUnlockWithGems = "ui_dialog_unlock_with_gems";
    public static String dialogDownloading = "ui_dialog_downloading";


    /**
     * Returns without logging while FlurryAgent.isSessionActive() is false. Exceptions go to
     * CrashReporter, so callers never have to guard this.
     */
    public static void logFlurryEvent(String eventName) {
        try {
            if (!com.flurry.android.FlurryAgent.isSessionActive()) {

                return;
            }
            com.flurry.android.FlurryAgent.logEvent(eventName);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

}
