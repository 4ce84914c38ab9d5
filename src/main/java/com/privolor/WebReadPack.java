/*
 * Turns the server's JSON theme arrays into AppAttrib lists and keeps them in one process-wide
 * cache, with one list per Source. generateList parses with Gson and passes the result to
 * updateWith. updateWith tags each theme, swaps the list under the lists lock, rebuilds the
 * shortname index for NEW and posts a refresh event on the bus. The lookups (by shortname, by tab,
 * by neighbour) read those lists under the same lock. They fall back from one source, or from
 * appMap, to a scan over all sources in NEW, TOP, FILTERED order.
 */
package com.privolor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.data.AppAttrib;
import com.privolor.utils.BusUtils;

import org.json.simple.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading of the theme catalogue sent by the server.
 */
public class WebReadPack {

    /**
     * In-memory catalogue cache, one process-wide instance. It keeps the latest theme list of each
     * source; appMap indexes the NEW list by shortname, in list order.
     */
    public static class ReadTopNewJson {

        /** Where a theme list came from. The detail screens pass the ordinal as their "tab". */
        public enum Source {
            /**
             * Order matters: the ordinal is the tab number and the EnumMap iterates in this order,
             * so NEW wins over TOP and FILTERED when a theme is in several lists.
             */
            NEW, TOP, FILTERED
        }

        /** Posted on the bus after a list has been replaced. */
        public static class ThemeDataRefreshEvent {
        }

        /**
         * Created lazily by GetInstance under the class lock.
         */
        private static ReadTopNewJson instance;

        /**
         * appMap and newTheme are replaced as whole objects and are never edited in place, so
         * readers see either the old value or the new one. Only NEW lists update them.
         */
        public volatile Map<String, AppAttrib> appMap;
        public volatile List<AppAttrib> newTheme;
        /**
         * Every read and write of this map is synchronized on it; a list stored here is a private
         * copy that nothing changes afterwards.
         */
        private final Map<Source, List<AppAttrib>> lists = new EnumMap<>(Source.class);

        public static synchronized ReadTopNewJson GetInstance() {
            if (instance == null) {
                instance = new ReadTopNewJson();
            }
            return instance;
        }

        /**
         * Parses a JSON array of themes and stores it as the list of that source.
         */
        public List<AppAttrib> generateList(JSONArray array, Source source) {
            List<AppAttrib> list = new Gson().fromJson(array.toJSONString(), new TypeToken<List<AppAttrib>>() {
            }.getType());
            // A null result from Gson becomes an empty list, so neither updateWith nor the caller
            // ever gets null.
            if (list == null) {
                list = new ArrayList<>();
            }
            updateWith(list, source);
            return list;
        }

        /**
         * Marks each theme with its source, replaces the list of that source and posts
         * ThemeDataRefreshEvent. A NEW list also rebuilds appMap.
         */
        public void updateWith(List<AppAttrib> themes, Source source) {
            // The copy keeps later changes to the caller's list out of the cache. The AppAttrib
            // objects themselves are shared, so their source field is set in place.
            List<AppAttrib> copy = new ArrayList<>(themes);
            for (AppAttrib theme : copy) {
                theme.source = source;
            }
            synchronized (lists) {
                lists.put(source, copy);
            }
            // Only a NEW list feeds appMap and newTheme; TOP and FILTERED lists are reachable only
            // through lists.
            if (source == Source.NEW) {
                Map<String, AppAttrib> map = new LinkedHashMap<>();
                for (AppAttrib theme : copy) {
                    // Themes without a shortname are left out. A repeated shortname keeps its
                    // first position in the LinkedHashMap but maps to the later theme.
                    if (theme.shortname != null) map.put(theme.shortname, theme);
                }
                // appMap is assigned before newTheme, so for a short time a reader may see the new
                // map together with the old list.
                appMap = map;
                newTheme = copy;
            }
            // Posted after every replacement, even for an empty list, on the calling thread.
            BusUtils.getBus().post(new ThemeDataRefreshEvent());
        }

        public AppAttrib getAppAttribByShortname(String shortname) {
            // Read once into a local, so a concurrent updateWith cannot swap the map between the
            // null check and the get.
            Map<String, AppAttrib> map = appMap;
            AppAttrib found = map == null ? null : map.get(shortname);
            // Falls back to scanning every list, which also finds themes that are only in TOP or
            // FILTERED.
            return found != null ? found : find(null, shortname);
        }

        /**
         * Looks in the list of the given tab (a Source ordinal) first, then in all lists. Null
         * when the theme is not known.
         */
        public static AppAttrib getThemeAllSources(int tab, String shortname) {
            ReadTopNewJson cache = GetInstance();
            Source[] sources = Source.values();
            // An out-of-range tab, e.g. 5 or -1, goes straight to the all-sources search.
            if (tab >= 0 && tab < sources.length) {
                AppAttrib found = cache.find(sources[tab], shortname);
                if (found != null) return found;
            }
            return cache.find(null, shortname);
        }

        /**
         * The first list (NEW, TOP, FILTERED) that holds the theme, or an empty list.
         */
        public List<AppAttrib> getContainingListForShortName(String shortname) {
            synchronized (lists) {
                // EnumMap values come in NEW, TOP, FILTERED order, so a theme in several lists
                // resolves to the first of them.
                for (List<AppAttrib> list : lists.values()) {
                    if (indexOf(list, shortname) >= 0) return list;
                }
            }
            return Collections.emptyList();
        }

        /** The theme after this one in its list, or null at the end. */
        public AppAttrib getNextApp(AppAttrib app) {
            return neighbour(app, 1);
        }

        /** The theme before this one in its list, or null at the start. */
        public AppAttrib getPreviousApp(AppAttrib app) {
            return neighbour(app, -1);
        }

        private AppAttrib neighbour(AppAttrib app, int step) {
            if (app == null) return null;
            List<AppAttrib> list = getContainingListForShortName(app.shortname);
            // When the theme is in no list, the list is empty and indexOf gives -1. With step 1
            // the index is 0, which fails 0 < 0, so null is returned. The neighbour never comes
            // from a different list.
            int index = indexOf(list, app.shortname) + step;
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        /** Searches one source, or all when source is null. */
        private AppAttrib find(Source source, String shortname) {
            synchronized (lists) {
                for (Map.Entry<Source, List<AppAttrib>> entry : lists.entrySet()) {
                    // A null source matches every entry.
                    if (source != null && entry.getKey() != source) continue;
                    int index = indexOf(entry.getValue(), shortname);
                    if (index >= 0) return entry.getValue().get(index);
                }
            }
            return null;
        }

        private static int indexOf(List<AppAttrib> list, String shortname) {
            // A null shortname never matches, not even a theme whose own shortname is null.
            if (shortname == null) return -1;
            for (int i = 0; i < list.size(); i++) {
                if (shortname.equals(list.get(i).shortname)) return i;
            }
            return -1;
        }
    }
}
