/*
 * Persists a list of promoted themes. A subclass calls load with its own key and a blank instance.
 * Callers add sets and test them with contains, and write stores the whole object back as JSON.
 * Nothing is stored until write is called.
 */
package com.privolor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Promoted themes received so far, oldest first, stored as JSON in the "history" preferences
 * under a key of its own.
 */
public class NotificationAppHistory {

    public List<NotificationApp> history = new ArrayList<>();
    /**
     * Transient, so Gson neither writes nor restores it; load sets it after parsing, so that write
     * uses the same key.
     */
    private transient String key;

    protected NotificationAppHistory(String key) {
        this.key = key;
    }

    /**
     * A stored history, or an empty one when nothing (readable) is stored under key.
     */
    protected static <T extends NotificationAppHistory> T load(Context context, String key, Class<T> type, T empty) {
        String json = prefs(context).getString(key, null);
        T loaded = null;
        // Malformed JSON is swallowed and treated like no stored history.
        try {
            loaded = json == null ? null : new Gson().fromJson(json, type);
        } catch (Exception ignored) {
        }
        if (loaded == null) {
            loaded = empty;
        }
        // Stored JSON with "history": null would leave the list null; it is replaced, so callers
        // can add to it at once.
        if (loaded.history == null) {
            loaded.history = new ArrayList<>();
        }
        ((NotificationAppHistory) loaded).key = key;
        return loaded;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public void add(NotificationApp[] apps) {
        // Appends without dropping duplicates, so a set added twice appears twice.
        history.addAll(Arrays.asList(apps));
    }

    /**
     * True when every app of the set (by shortname) is already in the history.
     */
    public boolean contains(NotificationApp[] apps) {
        // An empty array gives true. An entry with a null shortname in the history never matches.
        for (NotificationApp app : apps) {
            boolean found = false;
            for (NotificationApp old : history) {
                if (old.shortname != null && old.shortname.equals(app.shortname)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    public List<NotificationApp> getHistory() {
        return history;
    }

    public boolean isEmpty() {
        return history.isEmpty();
    }

    public void write(Context context) {
        // apply writes in the background but updates the in-memory preferences at once, so a load
        // in the same process sees the new value.
        prefs(context).edit().putString(key, new Gson().toJson(this)).apply();
    }

    @Override
    public String toString() {
        return history.toString();
    }
}
