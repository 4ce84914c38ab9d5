/*
 * Keeps every recommended theme in arrival order and picks the theme of the day from the end of
 * that list.
 */
package com.privolor.history;

import android.content.Context;

import com.privolor.app.ThemeFolderManager;
import com.privolor.data.NotificationApp;
import com.privolor.data.NotificationAppHistory;

/**
 * Every recommended theme the server has sent so far. The newest one is the theme of the day.
 */
public class ThemeOfDayHistory extends NotificationAppHistory {

    private static final String KEY = "theme_of_day_history";

    public ThemeOfDayHistory() {
        super(KEY);
    }

    public static ThemeOfDayHistory load(Context context) {
        return load(context, KEY, ThemeOfDayHistory.class, new ThemeOfDayHistory());
    }

    /**
     * The newest valid theme, passing over downloaded ones when skipDownloaded is set. An empty
     * NotificationApp (not valid) when there is none.
     */
    public NotificationApp getCurrent(Context context, boolean skipDownloaded) {
        // Walks from newest to oldest. Example: with [a, b, c], where c is downloaded and
        // skipDownloaded is set, b is returned if it is valid.
        for (int i = history.size() - 1; i >= 0; i--) {
            NotificationApp app = history.get(i);
            if (!app.isValid()) continue;
            if (skipDownloaded && ThemeFolderManager.isShortnameThemeValid(context, app.shortname)) continue;
            return app;
        }
        // A fresh NotificationApp has null fields, so isValid is false for it.
        return new NotificationApp();
    }
}
