/*
 * Holds one notification whose public fields are filled from outside, and resolves its title and
 * subtitle on demand from the per-language text_content entries. The title is picked for the
 * device language, falls back to the first entry, and is cached in the private fields on the first
 * getTitle call. isEmpty compares against the shared EMPTY instance; equals is not overridden
 * here, so only that instance itself counts as empty.
 */
package com.privolor.feature.wavenotifications.model;

import com.privolor.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notification model object.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class WaveNotification implements Serializable {

    private static final String TAG = WaveNotification.class.getSimpleName();

    // type of notification
    public static final String TYPE_KB_THEME = "kb_theme";
    public static final String TYPE_SCREEN_APP = "app_screen";
    public static final String TYPE_APP = "other_app";

    // list of supported types
    public static final List<String> TYPES = Arrays.asList(TYPE_KB_THEME, TYPE_SCREEN_APP, TYPE_APP);

    // opens LOCAL tab
    public static final String ACTION_OPEN_LOCAL = "local_tab";
    // opens TOP tab
    public static final String ACTION_OPEN_TOP = "top_tab";
    // opens NEW tab
    public static final String ACTION_OPEN_NEW = "new_tab";

    public static final String ACTION_OPEN_CUSTOM_THEME = "custom_theme";
    public static final String ACTION_OPEN_CUSTOM_LIVEWALLPAPER = "custom_livewallpaper";

    public static final String ACTION_OPEN_CALL_ANIMATIONS = "call_animations";
    public static final String ACTION_OPEN_MORE_THEMES = "more_themes";

    public static final String ACTION_OPEN_APP_INVITE = "app_invite";

    public static final String ACTION_OPEN_THEME_WITH_DISCOUNT = "open_theme_with_discount";
    public static final List<String> ACTIONS = Arrays.asList(
            ACTION_OPEN_NEW,
            ACTION_OPEN_TOP,
            ACTION_OPEN_CUSTOM_THEME,
            ACTION_OPEN_CUSTOM_LIVEWALLPAPER,
            ACTION_OPEN_CALL_ANIMATIONS,
            ACTION_OPEN_MORE_THEMES,
            ACTION_OPEN_APP_INVITE,
            ACTION_OPEN_THEME_WITH_DISCOUNT
    );

    private static final String LAYOUT_DEFAULT = "default";

    // Shared sentinel that isEmpty compares against; it is created with every field at its
    // default.
    public static final WaveNotification EMPTY = new WaveNotification();

    public boolean shown = false;
    public String notif_id;
    public String day;
    public String time;
    public String icon;
    public String cover;
    public String preview = "zerogravityanimatedkeyboard_preview_img_474_large.jpg";
    public List<TextContent> text_content = null;
    public String type;
    public String action;
    private String title;
    private String subtitle;
    private String layout;
    private Map<String, Object> additionalProperties = new HashMap<>();

    public WaveNotification() {
    }

    // Sets title and subtitle from the first entry whose language equals
    // Locale.getDefault().getLanguage(), else from entry 0; a null or empty list gives empty
    // strings. Example: device language "de" with entries "en" and "fr" uses the "en" entry.
    private void findContentForDefaultLocale() {
        if (text_content != null && text_content.size() > 0) {
            String localeLanguage = Locale.getDefault().getLanguage();
            for (TextContent content : text_content) {
                if (localeLanguage.equals(content.getLanguage())) {
                    title = content.getTitle();
                    subtitle = content.getSubtitle();
                    return;
                }
            }

            String message = "findContentForDefaultLocale - No translation found for language " + localeLanguage + ". Using first translation as default.";

            TextContent defaultContent = text_content.get(0);
            title = defaultContent.getTitle();
            subtitle = defaultContent.getSubtitle();
        } else {
            title = "";
            subtitle = "";
        }
    }

    public String getLayout() {
        // Whatever StringUtils.isEmpty flags, including the unset field, is returned as "" rather
        // than the raw field.
        if (StringUtils.isEmpty(layout)) {
            return "";
        }
        return layout;
    }

    public String getTitle() {
        // Resolution runs only while title is empty, so a resolved empty title makes every later
        // call search text_content again.
        if (StringUtils.isEmpty(title)) {
            findContentForDefaultLocale();
        }
        return title;
    }

    public boolean isEmpty() {
        return EMPTY.equals(this);
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean useDefaultLayout() {
        // Exact, case-sensitive match on "default"; a null layout gives false.
        return LAYOUT_DEFAULT.equals(layout);
    }

}
