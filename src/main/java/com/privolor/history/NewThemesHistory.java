/*
 * Stores only the newest batch of new themes: add replaces the list, and load returns a blank
 * history when nothing is stored under its key.
 */
package com.privolor.history;

import android.content.Context;

import com.privolor.data.NotificationApp;
import com.privolor.data.NotificationAppHistory;

import java.util.Arrays;

/**
 * The latest batch of new themes announced to the user. Adding a batch replaces the previous one.
 */
public class NewThemesHistory extends NotificationAppHistory {

    private static final String KEY = "new_themes_history";

    public NewThemesHistory() {
        super(KEY);
    }

    public static NewThemesHistory load(Context context) {
        return load(context, KEY, NewThemesHistory.class, new NewThemesHistory());
    }

    @Override
    public void add(NotificationApp[] apps) {
        // Clearing first makes contains compare against the latest batch only.
        history.clear();
        history.addAll(Arrays.asList(apps));
    }
}
