/*
 * Exposes SharedPreferences files through a ContentProvider so that any process can read and write
 * them through ContentResolver URIs. PreferenceReader queries a URI naming the key and type, query
 * answers with a one-column MatrixCursor, and the static read helpers turn that cursor into a
 * value or the default. PreferenceWriter gathers ContentValues and sends them in one insert. That
 * insert applies them asynchronously and registers the provider as a change listener for that
 * file. Each later change is rebroadcast as a content notification, which PreferenceReader
 * observers turn into ChangeListener callbacks. initAuthority must run, through onCreate or the
 * static helpers, before any URI is matched or built.
 */
package com.privolor.helper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MultiprocessPreferences extends ContentProvider implements
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Match codes from uriMatcher: the two-segment key/type form reads the default file, and the
     * four-segment name/file/key/type form reads a named file.
     */
    private static final int CODE_MULTIPLE_PREFERENCES = 65536;
    private static final int CODE_SINGLE_PREFERENCES = 200;
    /**
     * Set together with contentUri and uriMatcher by initAuthority from a string resource; null
     * until then.
     */
    public static String authority;
    public static Uri contentUri;
    private static UriMatcher uriMatcher;
    /**
     * File names for which this provider is already registered as a change listener; only ever
     * holds true.
     */
    private HashMap<String, Boolean> registeredFiles;

    /**
     * An empty name means the default preferences file. Each call builds a new reader, and each
     * reader that is given a listener registers its own content observer.
     */
    public static PreferenceReader reader(Context context) {
        return new PreferenceReader(context, "");
    }

    /**
     * The defaults are null for strings, 0 for longs and false for booleans, and they are also
     * returned when the provider gives no cursor.
     */
    public static String getString(Context context, String key) {
        return reader(context).getString(key, null);
    }

    public static long getLong(Context context, String key) {
        return reader(context).getLong(key, 0L);
    }

    public static boolean getBoolean(Context context, String key) {
        return reader(context).getBoolean(key, false);
    }

    /**
     * Sends a one-key insert that the provider applies with apply(), so the disk write may still
     * be pending when this returns, though reads through the provider already see the new value.
     */
    public static void putString(Context context, String key, String newVal) {
        PreferenceWriter writer = reader(context).edit();
        writer.putString(key, newVal);
        writer.commit();
    }

    public static void putLong(Context context, String key, Long newVal) {
        PreferenceWriter writer = reader(context).edit();
        writer.putLong(key, newVal);
        writer.commit();
    }

    public static void putBoolean(Context context, String key, boolean newVal) {
        PreferenceWriter writer = reader(context).edit();
        writer.putBoolean(key, newVal);
        writer.commit();
    }

    public static Uri getContentUri(Context context) {
        // Lazy init lets a process in which this provider's onCreate never ran still build URIs.
        if (contentUri == null) {
            initAuthority(context);
        }
        return contentUri;
    }

    private static void initAuthority(Context context) {
        authority = context.getString(
                R.string.multiprocess_preferences_authority);
        // The root URI and any unmatched URI both yield -1, which every switch below sends to its
        // throwing default branch.
        uriMatcher = new UriMatcher(-1);
        // The two patterns differ in segment count, four against two, so a URI matches at most
        // one; a default-file key literally called name still matches the two-segment form.
        uriMatcher.addURI(authority, "name/*/*/*", CODE_SINGLE_PREFERENCES);
        uriMatcher.addURI(authority, "*/*", CODE_MULTIPLE_PREFERENCES);
        contentUri = Uri.parse("content://" + authority);
    }

    private static String readString(Cursor cursor, String defaultValue) {
        // A null cursor and an empty cursor (key absent) both give defaultValue; a non-null cursor
        // is closed once read.
        if (cursor == null) {
            return defaultValue;
        }
        String result = defaultValue;
        if (cursor.moveToFirst()) result = cursor.getString(0);
        cursor.close();
        return result;
    }

    private static boolean readBoolean(Cursor cursor, boolean defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        boolean result = defaultValue;

        if (cursor.moveToFirst()) {
            int value = cursor.getInt(0);
            // queryCursor stores booleans as 1 or 0, so any positive value counts as true.
            result = value > 0;
        }
        cursor.close();
        return result;
    }

    private static int readInt(Cursor cursor, int defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        int result = defaultValue;
        if (cursor.moveToFirst()) result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    private static long readLong(Cursor cursor, long defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        long result = defaultValue;
        if (cursor.moveToFirst()) result = cursor.getLong(0);
        cursor.close();
        return result;
    }

    public static PreferenceReader readerFor(Context context, String name) {
        return new PreferenceReader(context, name);
    }

    /**
     * Example: name settings, key theme and type string give the authority followed by
     * /name/settings/theme/string; with an empty name it gives the authority followed by
     * /theme/string. appendPath encodes each segment, so a key containing a slash stays one
     * segment.
     */
    private static final Uri buildUri(Context context, String name, String key,
                                      String type) {
        if (contentUri == null) {
            initAuthority(context);
        }
        Uri.Builder builder = contentUri.buildUpon();
        if (StringUtils.isNotEmpty(name)) {
            builder.appendPath("name");
            builder.appendPath(name);
        }
        builder.appendPath(key);
        builder.appendPath(type);
        return builder.build();
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Clears the whole file the URI names rather than one key, using apply(), and reports 0
        // rows whatever was removed.
        int code = uriMatcher.match(uri);
        SharedPreferences.Editor edit;
        switch (code) {
            case CODE_MULTIPLE_PREFERENCES: {
                edit = defaultPreferences().edit();
                edit.clear().apply();
                break;
            }
            case CODE_SINGLE_PREFERENCES: {
                // Segment 0 is the literal name and segment 1 the file name; the key and type
                // segments are ignored.
                final String name = uri.getPathSegments().get(1);
                final SharedPreferences prefs = getContext().getSharedPreferences(name,
                        Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.clear().apply();
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri " + uri);
            }
        }

        return 0;
    }

    public String getType(Uri uri) {
        // Every URI gets the same item MIME type.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor edit;
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_MULTIPLE_PREFERENCES: {
                // Used only as the registeredFiles key for the default file.
                final String name = "default_shared_preferences";
                final SharedPreferences prefs = defaultPreferences();
                // Registering before the edit is applied lets this very change reach
                // onSharedPreferenceChanged and so reach the observers.
                registerListener(name, prefs);
                edit = prefs.edit();
                applyValues(uri, values, edit);
                break;
            }
            case CODE_SINGLE_PREFERENCES: {
                final String name = uri.getPathSegments().get(1);
                final SharedPreferences prefs = getContext().getSharedPreferences(name,
                        Context.MODE_PRIVATE);
                registerListener(name, prefs);
                edit = prefs.edit();
                applyValues(uri, values, edit);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri " + uri);
            }
        }

        return null;
    }

    public boolean onCreate() {
        getContext();
        // The static helpers may already have set up the matcher in this process, in which case it
        // is kept.
        if (uriMatcher == null) {
            initAuthority(getContext());
        }
        return true;
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences,
                                          String key) {
        // Looks up the key's current value to learn its type. A removed key, or a Set value,
        // leaves type null, and then no notification is sent.
        String type = null;
        Map<String, ?> map = preferences.getAll();
        Set<? extends Map.Entry<String, ?>> set = map.entrySet();
        for (Entry<String, ?> entry : set) {
            if (!key.equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Integer) type = "integer";
            else if (value instanceof Float) type = "float";
            else if (value instanceof Long) type = "long";
            else if (value instanceof String) type = "string";
            else if (value instanceof Boolean) type = "boolean";
            break;
        }
        if (type != null) {
            // The URI is always built with an empty name, so observers receive the key/type form
            // even for named files, for example the authority followed by /theme/string.
            final Uri uri = buildUri(getContext(), "", key, type);
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SharedPreferences preferences;
        int code = uriMatcher.match(uri);
        String key, type;
        switch (code) {
            case CODE_MULTIPLE_PREFERENCES: {
                // Default-file form: the segments are the key, then the type.
                key = uri.getPathSegments().get(0);
                type = uri.getPathSegments().get(1);
                preferences = defaultPreferences();
                return queryCursor(preferences, uri, key, type);
            }
            case CODE_SINGLE_PREFERENCES: {
                // Named-file form: segment 1 is the file, 2 the key and 3 the type. projection,
                // selection and sortOrder are ignored.
                String name = uri.getPathSegments().get(1);
                key = uri.getPathSegments().get(2);
                type = uri.getPathSegments().get(3);
                preferences = getContext().getSharedPreferences(name,
                        Context.MODE_PRIVATE);
                return queryCursor(preferences, uri, key, type);
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri " + uri);
            }
        }
    }

    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Writes go through insert only.
        throw new UnsupportedOperationException();
    }

    private void applyValues(Uri uri, ContentValues values,
                             SharedPreferences.Editor edit) {
        // Each ContentValues entry maps to one editor call. A null value removes the key, so
        // putString(key, null) on a PreferenceWriter deletes it.
        Set<Entry<String, Object>> set = values.valueSet();
        for (Entry<String, Object> entry : set) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value == null) {
                edit.remove(key);
            } else if (value instanceof String) {
                edit.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                edit.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                edit.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                edit.putFloat(key, (Float) value);
            } else {
                // Thrown before apply(), so none of this batch's values are saved.
                throw new IllegalArgumentException("Unsupported type " + uri);
            }
        }
        edit.apply();
    }

    private Cursor queryCursor(SharedPreferences preferences, Uri uri,
                               String key, String type) {
        // The single column is named after the key. An absent key yields zero rows, which the read
        // helpers turn into their default.
        MatrixCursor cursor = new MatrixCursor(new String[]{key});
        if (!preferences.contains(key)) {
            return cursor;
        }
        MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
        Object result = null;
        // Reading a key under the wrong type, such as type long for a stored String, makes
        // SharedPreferences throw ClassCastException.
        if ("string".equals(type)) {
            result = preferences.getString(key, null);
        } else if ("boolean".equals(type)) {
            // Stored as 1 or 0 because readBoolean reads the column with getInt, which cannot
            // parse a Boolean object.
            result = preferences.getBoolean(key, false) ? 1 : 0;
        } else if ("long".equals(type)) {
            result = preferences.getLong(key, 0L);
        } else if ("integer".equals(type)) {
            result = preferences.getInt(key, 0);
        } else if ("float".equals(type)) {
            result = preferences.getFloat(key, 0.0F);
        } else {
            throw new IllegalArgumentException("Unsupported type " + uri);
        }
        rowBuilder.add(result);
        return cursor;
    }

    private void registerListener(String name, SharedPreferences prefs) {
        // Registers at most once per file name for the life of this provider instance.
        Boolean fileState = getRegisteredFiles().get(name);
        if (fileState == null) {
            getRegisteredFiles().put(name, true);
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    private SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private HashMap<String, Boolean> getRegisteredFiles() {
        if (registeredFiles == null) {
            registeredFiles = new HashMap<>();
        }
        return registeredFiles;
    }

    /**
     * Callbacks run on the main looper. One notification fires both methods, onChanged first,
     * because the URI form of ContentObserver.onChange calls the plain form through super.
     */
    public interface ChangeListener {
        void onChanged();

        void onValueChanged(String key, String type);
    }

    public static class PreferenceReader {
        /**
         * Held weakly, so a listener stays registered only while its owner keeps a strong
         * reference to it.
         */
        private List<WeakReference<ChangeListener>> listeners;
        private Context context;
        private String name;
        /**
         * One observer per reader, created with the first listener and dropped when removeListener
         * empties the list.
         */
        private PreferenceObserver observer;

        private PreferenceReader(Context context, String name) {
            super();
            this.context = context;
            this.listeners = new ArrayList<>();
            this.name = name;
        }

        public PreferenceWriter edit() {
            // The writer targets the same file as this reader.
            return new PreferenceWriter(context, name);
        }

        public String getString(String key, String defaultValue) {
            // Each read is a blocking ContentResolver query, even inside the provider's own
            // process.
            Cursor cursor = context.getContentResolver().query(
                    buildUri(context, name, key, "string"), null, null, null,
                    null);
            return readString(cursor, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            Cursor cursor = context.getContentResolver().query(
                    buildUri(context, name, key, "long"), null, null, null,
                    null);
            return readLong(cursor, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Cursor cursor = context.getContentResolver().query(
                    buildUri(context, name, key, "boolean"), null, null, null,
                    null);
            return readBoolean(cursor, defaultValue);
        }

        public int getInt(String key, int defaultValue) {
            Cursor cursor = context.getContentResolver().query(
                    buildUri(context, name, key, "integer"), null, null, null,
                    null);
            return readInt(cursor, defaultValue);
        }

        public void addListener(ChangeListener listener) {
            if (listener != null) {
                WeakReference<ChangeListener> listenerWeakReference = new WeakReference<ChangeListener>(listener);
                listeners.add(listenerWeakReference);
                if (observer == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    ContentResolver resolver = context.getContentResolver();
                    observer = new PreferenceObserver(handler);
                    // notifyForDescendants is true, so every key/type URI under the authority is
                    // caught, not only the root.
                    resolver.registerContentObserver(getContentUri(context), true, observer);
                }
            }
        }

        public void removeListener(ChangeListener listener) {
            if (listener != null) {
                Iterator<WeakReference<ChangeListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    // Compared by identity; references already cleared by the garbage collector
                    // stay in the list.
                    if (iterator.next().get() == listener) {
                        iterator.remove();
                    }
                }
                if (listeners.isEmpty() && observer != null) {
                    context.getContentResolver().unregisterContentObserver(observer);
                    observer = null;
                }
            }
        }

        private class PreferenceObserver extends ContentObserver {
            public PreferenceObserver(Handler handler) {
                super(handler);
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                try {
                    for (WeakReference<ChangeListener> weakRef : listeners) {
                        ChangeListener listener = weakRef.get();
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                try {
                    if (uri == null) {
                        return;
                    }
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    // Records the URI in crash reports before parsing, so a malformed URI can be
                    // traced.
                    crashlytics.setCustomKey("uri",uri.toString());
                    // More than two segments means the name/file/key/type form; for example,
                    // segments theme and string give key theme and type string.
                    int offset = uri.getPathSegments().size() > 2 ? 2 : 0;
                    String key = uri.getPathSegments().get(offset);
                    String type = uri.getPathSegments().get(offset + 1);
                    for (WeakReference<ChangeListener> weakRef : listeners) {
                        ChangeListener listener = weakRef.get();
                        if (listener != null) {
                            listener.onValueChanged(key, type);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }

    }

    public static class PreferenceWriter {
        /**
         * Values accumulate across puts, and a repeated key keeps its last value. They are not
         * cleared after commit, so committing again resends all of them.
         */
        private ContentValues values = new ContentValues();

        Context context;
        private String name;

        private PreferenceWriter(Context context, String name) {
            super();
            this.context = context;
            this.name = name;
        }

        public PreferenceWriter putString(String key, String newVal) {
            values.put(key, newVal);
            return this;
        }

        public PreferenceWriter putLong(String key, long newVal) {
            values.put(key, newVal);
            return this;
        }

        public PreferenceWriter putBoolean(String key, boolean newVal) {
            values.put(key, newVal);
            return this;
        }

        public PreferenceWriter putInt(String key, int newVal) {
            values.put(key, newVal);
            return this;
        }

        public void save() {
            // Same as commit.
            commit();
        }

        public void commit() {
            ContentResolver resolver = context.getContentResolver();
            // key and type only fill the URI shape that insert matches. insert reads just the file
            // name from the URI and takes the pairs from values.
            resolver.insert(buildUri(context, this.name, "key", "type"), this.values);
        }
    }
}
