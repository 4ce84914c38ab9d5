/*
 * Declares feature flags, each with an on/off value, optional prerequisite flags and an optional
 * validator, which isEnabled combines every time a flag is queried. A constant can only name
 * constants declared above it, so dependency chains run upward and cannot form cycles. After every
 * constant is built, the static block calls FeatureDefaults.applyDefaults, whose setEnabled calls
 * override the values written here.
 */
package com.privolor.feature;

public enum Config {
    SHIFT_CYCLIC(true),
    VIDEO_SURFACE_TEXTURE(false),
    ACTIVATION_FLOW_REDESIGN(true),
    THEME_SELECTION_EVENTS(false),
    IMAGE_QUALITY_SPLIT_BY_DPI_AND_NETWORK(true),
    IMAGE_QUALITY_SMALL(false),
    THEME_SELECTION_ASYNC_MAX_PRIORITY(true),
    THEME_SELECTION_EXECUTOR_SERVICE(true),
    IMAGE_TASK_PICASSO(true),
    HTTP_USE_VOLLEY(true),

    ADS(true),
    ADS_SMART_LOCKER(false),

    SDK_FACEBOOK(true),
    ADS_FACEBOOK(true, ADS, SDK_FACEBOOK),
    ADS_FACEBOOK_INTERSTITIAL(false, ADS_FACEBOOK),
    /**
     * This validator always answers false, so this flag and any flag that depends on it, such as
     * ADS_FACEBOOK_LOCAL_BANNER, report disabled whatever their own value.
     */
    ADS_FACEBOOK_MEDIA_VIEW_TEST(false, new Validator() {
        @Override
        public boolean isValid() {
            return false;
        }
    }, ADS_FACEBOOK),
    ADS_FACEBOOK_LOCAL_BANNER(false, ADS_FACEBOOK, ADS_FACEBOOK_MEDIA_VIEW_TEST),
    ADS_FACEBOOK_DISABLED_DURING_THEME_SWITCH(true),
    ADS_FACEBOOK_BANNER(true, ADS_FACEBOOK),
    ADS_FACEBOOK_BANNER_TAB_TOP(true, ADS_FACEBOOK_BANNER),
    ADS_ADMOB(true),
    ADS_ADMOB_INTERSTITIAL(false, ADS_ADMOB),
    ADS_ADMOB_BANNER_NATIVE(true, ADS_ADMOB),
    ADS_ADMOB_BANNER_NATIVE_EXPRESS(false, ADS_ADMOB),
    SHARE_FACEBOOK_THEME_ON_CLOSE(false, SDK_FACEBOOK),
    SHARE_FACEBOOK_THEME_ON_CLOSE_COOLDOWN(true, SHARE_FACEBOOK_THEME_ON_CLOSE),
    FACEBOOK_LIKE_VIEW_IN_V1_SHARE(false),
    LIKE_FACEBOOK_PAGE_ON_CLOSE(true),
    FACEBOOK_NATIVE_LIKE(true),
    ADS_FLYMOB(false, ADS),
    ADS_FLYMOB_INTERSTITIAL(false, ADS_FLYMOB),
    ADS_MOPUB(false, ADS),
    ADS_MOPUB_INTERSTITIAL(false, ADS_MOPUB),
    ANALYTICS_ONESIGNAL(true),
    ANALYTICS_GOOGLE(false),
    ANALYTICS_FACEBOOK(true),
    SDK_FABRIC(true),
    SDK_SOCIAL_ONEPLUS_GOOGLE(true),
    VIDEO_PLAYER_LE_BEST(false),
    VIDEO_SPEED_TEST(true, VIDEO_PLAYER_LE_BEST),
    GRIDVIEW_ADAPTER_VALIDATE_TOUCH(true),
    THEME_ROW_CAROUSEL(true),
    THEME_ROW_CAROUSEL_SORT_BY_POPULARITY(true, THEME_ROW_CAROUSEL),
    THEME_ROW_NEW_CATEGORY_HEADER(false),
    TAB_TOP_ITEM_FOOTER(false),
    DETAIL_PAGE_VIDEO(true),
    DETAIL_PAGE_VIDEO_FRAGMENT(true, DETAIL_PAGE_VIDEO),
    THEME_PLAYER_WEB_VIEW(false),
    IMAGE_TASK_QUEUE_SEQUENTIAL(false),
    IMAGE_TASK_RETRY(true),
    KEYBOARD_ADDITIONAL_VIEW_MENU(true),
    UPDATE_STORE_CHECK(true),
    NETWORK_LIST_PRELOAD_IMAGES(false),
    DEBUG_OPTIMIZE(false),
    NOTIFICATION_DAILY_RECOMMENDED_APP(true),
    NOTIFICATION_DAILY_RECOMMENDED_APP_SHOWS_TOP(true),

    DETAIL_SKIP_TO_STORE(false),

    RATE_US_DIALOG(true),

    ENABLE_GIPHY(true),

    INTERSTITIAL_SIMULTANEOUS_LAUNCH(true),
    DETAIL_VIDEO_AUTOPLAY(true),

    SHARE_TO_GET_GIFT(false),

    KEYBOARD_MENU_THEME_LIST_NAVBAR(false),
    THEME_OF_DAY_OPEN_WITH_AD(false),
    THEMES_FROM_LOCAL_DISK(false),

    THEMES_FROM_CUSTOM_LOCAL_DISK(true),

    AD_REFRESHES_EVERY_TIME_QUICKMENU_IS_OPENED(false),

    NO_REQUEST_HTTP_WHEN_DOWNLOAD_THEMES_TO_LOCAL_DISK_ONLY_REFRESH_VIEW(true),

    APP_RATING(true),

    DOWNLOAD_OVER_WI_FI_ONLY(true),

    DETAIL_PAGE_SWIPE_INSIDE(false),

    DETAIL_CAROUSEL(true),

    SMART_LOCKER(false),
    SLIDE_TO_MOVE_CURSOR(true),
    ADS_JELLY_BEAR_LOCAL_VIDEO(false),

    LIVE_WALLPAPER_OPEN_WITH_DEEP_LINK(true),

    DETAIL_AD_NATIVE_ON_TOP(false),
    DETAIL_AD_NATIVE_IN_LAYOUT(false),
    IAP_REQUIRE_GEMS_TO_DOWNLOAD_THEME(true),
    REWARDED_VIDEO_IN_DETAIL(false),
    VIDEO_PROVIDER_STANDALONE_APPLOVIN(false),
    VIDEO_PROVIDER_STANDALONE_VUNGLE(false),
    VIDEO_PROVIDER_FYBER(false),
    VIDEO_PROVIDER_ADMOB(true),
    DRAWER(true),
    SHARE_LOCAL_THEME(false),
    REALM_DB(false),
    DEEP_LINK_FTUE(true),
    CUSTOM_THEME_LAYER_DRAWABLE(false),
    USE_NEW_HINT_SYSTEM(true);

    /**
     * Null for constants built with the single-argument constructor; dependenciesEnabled treats
     * null as having no prerequisites.
     */
    private Config[] dependencies;
    private boolean enabled;
    private Validator validator;

    Config(boolean enabled) {
        this.enabled = enabled;
    }

    Config(boolean enabled, Config... dependencies) {
        this.enabled = enabled;
        this.dependencies = dependencies;
        this.validator = null;
    }

    Config(boolean enabled, Validator validator, Config... dependencies) {
        // Delegates first and sets the validator afterwards, because the two-argument constructor
        // sets it to null.
        this(enabled, dependencies);
        this.validator = validator;
    }

    private boolean passesValidator() {
        return validator == null || validator.isValid();
    }

    /**
     * Changes only this flag's own value; dependents see the change at their next isEnabled call,
     * since nothing is cached.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean dependenciesEnabled() {
        if (dependencies != null) {
            for (Config config : dependencies) {
                // Recurses through isEnabled, so the whole chain is checked:
                // ADS_FACEBOOK_BANNER_TAB_TOP needs ADS_FACEBOOK_BANNER, ADS_FACEBOOK, ADS and
                // SDK_FACEBOOK all on. Null entries are skipped.
                if (config != null && !config.isEnabled()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isEnabled() {
        // Example: ADS_FACEBOOK_INTERSTITIAL is false itself, so it reports false even though
        // ADS_FACEBOOK is on. VIDEO_SPEED_TEST is true but reports false while
        // VIDEO_PLAYER_LE_BEST stays off.
        return enabled && dependenciesEnabled() && passesValidator();
    }

    static {
        // Runs after all constants exist, so applyDefaults can call setEnabled on any of them; for
        // example, APP_RATING is declared true but reads false.
        FeatureDefaults.applyDefaults();
    }

    public interface Validator {
        boolean isValid();
    }
}
