/*
 * Groups theme entries (AppAttrib) by their categ field and arranges them for a listing split into
 * category sections. The lookups rebuild a fresh category map each call from the values of
 * ReadTopNewJson's shared appMap, and nothing is cached here, so callers always see the
 * singleton's current contents. sortByThemeCategory is the main path: it clears per-item selection
 * flags, tags the first items as TopNew, cuts each category into fixed-size sections, drops
 * sections that cannot be filled, and orders the rest by a caller-supplied list of category names.
 * Display names come from Android string resources, with the raw key as fallback.
 */
package com.privolor.data;

import android.content.Context;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.logging.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCategoryDecorator {

    /**
     * Written to selectedForCategory on the leading items that sortByThemeCategory keeps ahead of
     * every category section.
     */
    public static final String CATEGORY_TOP_NEW = "TopNew";

    public static final String CATEGORY_INVALID = "Invalid";
    /**
     * Bucket name constructCategoryMap uses for themes whose categ is null, so those themes are
     * still grouped and can be fetched through getThemeListByCategory.
     */
    public static final String CATEGORY_NONE = "None";

    /**
     * Default ordering for sortByThemeCategory when the caller passes a null or empty list of
     * names; a category missing from this list gets index -1 and sorts ahead of all listed ones.
     */
    public static final List<String> CATEGORY_LIST = Arrays.asList(
        "Colors", "Love", "Funny", "Space", "Animals", "Scary", "Patterns",
        "Nature", "Sports", "Flowers", "Fantasy", "Abstract", "Cars", "Cartoons", "Characters", "Cities",
        "Countries", "Places", "Food", "Games", "Girls", "Holidays", "Manly", "Movies", "Music", "Others", "Locations", "Cute"
    );

    private static final String TAG = "ThemeCategoryDecorator";
    public static final int AD_BANNER_POSITION = 2;
    /**
     * Exact number of themes per category section; a category with fewer unclaimed themes yields
     * no section at all.
     */
    public static final int CATEGORY_SECTION_SIZE = 2;
    /**
     * Count of leading input items tagged TopNew and emitted first; sortByThemeCategory reads
     * these indexes directly, so its input needs at least this many items.
     */
    public static final int MIN_CATEGORY_START_POSITION = 4;
    public static final int AD_BANNER_DECAL = 3;
    public static final int AD_BANNER_SIZE = 2;
    public static final int AD_BANNER_DECAL_SIZE = 8;

    /**
     * Get-or-create: the first theme seen for a name creates its AppCategory, and later themes
     * with the same name are added to that same instance.
     */
    private static void addThemeToCategory(AppAttrib theme, String category, HashMap<String, AppCategory> categoryMap) {
        AppCategory list = categoryMap.get(category);
        if (list == null) {
            list = new AppCategory(category);
            categoryMap.put(category, list);
        }
        list.add(theme);
    }

    /**
     * True only when the shared appMap exists and holds at least one entry; a null map and an
     * empty map both give false.
     */
    public static boolean canShowCategories() {
        boolean isEnabledInFirebaseConfig = ReadTopNewJson.GetInstance().appMap != null
                && ReadTopNewJson.GetInstance().appMap.size() > 0;

        return isEnabledInFirebaseConfig;
    }

    /**
     * Each theme lands in exactly one bucket, keyed by its categ or by CATEGORY_NONE when categ is
     * null, and themes are visited in input order.
     */
    public static HashMap<String, AppCategory> constructCategoryMap(List<AppAttrib> inputList) {
        HashMap<String, AppCategory> mThemeCategoryMap = new HashMap<>();
        for (int i = 0; i < inputList.size(); i++) {
            AppAttrib currentTheme = inputList.get(i);
            if (currentTheme.categ == null) {
                addThemeToCategory(currentTheme, CATEGORY_NONE, mThemeCategoryMap);
            } else {
                addThemeToCategory(currentTheme, currentTheme.categ, mThemeCategoryMap);
            }
        }
        return mThemeCategoryMap;
    }

    /**
     * Copies the values of the shared appMap into a new list in the map's iteration order; if
     * appMap is null, calling values() throws a NullPointerException, so check canShowCategories
     * first.
     */
    public static List<AppAttrib> getAllNewThemesList() {
        List<AppAttrib> list = new ArrayList<>();
        list.addAll(ReadTopNewJson.GetInstance().appMap.values());
        return list;
    }

    /**
     * Returns null, not an empty list, when appMap is missing; otherwise the names come in HashMap
     * key order, which is not fixed, and include "None" when some theme has no categ.
     */
    public static List<String> getAvailableCategories() {
        if (ReadTopNewJson.GetInstance().appMap == null) {
            return null;
        }
        List<String> categoryNotEmptyList = new ArrayList<>();
        HashMap<String, AppCategory> mThemeCategoryMap = constructCategoryMap(getAllNewThemesList());
        for (String categoryName : mThemeCategoryMap.keySet()) {
            AppCategory appCategory = mThemeCategoryMap.get(categoryName);
            if (appCategory.size() > 0) {
                categoryNotEmptyList.add(categoryName);
            }
        }
        return categoryNotEmptyList;
    }

    /**
     * Looks up a string resource named "category_name_" plus the lowercased key; both a null
     * context and a missing resource are logged and fall back to the key itself. categoryName must
     * be non-null.
     */
    public static String getCategoryDisplayName(String categoryName, Context context) {
        if(context == null){
            RuntimeException excp = new RuntimeException("null context, returning key for  " + categoryName);
            CrashReporter.logException(excp);
            return categoryName;
        }
        // toLowerCase uses the default locale; for example "Animals" becomes "animals", giving the
        // resource name "category_name_animals".
        String key = categoryName.toLowerCase();
        int id = context.getResources().getIdentifier("category_name_" + key, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        if (id == 0) {
            RuntimeException excp = new RuntimeException("Returning key for invalid category " + categoryName);
            CrashReporter.logException(excp);
            return categoryName;
        }
        return context.getResources().getString(id);
    }

    /**
     * Linear scan that returns the key of the first entry, in map iteration order, whose value
     * equals the given one, or null when none matches; value must be non-null because equals is
     * called on it.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns null for a null category or for a name no current theme carries; passing
     * CATEGORY_NONE returns the themes that have no categ.
     */
    public static AppCategory getThemeListByCategory(String category) {
        if (category == null) {
            return null;
        }
        HashMap<String, AppCategory> mThemeCategoryMap = constructCategoryMap(getAllNewThemesList());
        AppCategory appCategory = mThemeCategoryMap.get(category);
        return appCategory;
    }

    /**
     * Builds the display order: the first four input items, then one section per category with
     * exactly CATEGORY_SECTION_SIZE themes, with the sections ordered by sortedCategoryNames. It
     * writes selectedForCategory and categoryTop on the input items, so those flags are part of
     * its output.
     */
    public static List<AppAttrib> sortByThemeCategory(List<AppAttrib> inputList, List<String> sortedCategoryNames) {
        final List<AppAttrib> result = new ArrayList<>();
        final List<AppAttrib> tempList = new ArrayList<>();

        // unselect all
        for (AppAttrib appAttrib: inputList) {
            // Clears flags left by an earlier call; otherwise themes chosen before would be
            // skipped as already claimed, and old categoryTop marks would remain.
            appAttrib.selectedForCategory = null;
            appAttrib.categoryTop = null;
        }

        // Uses get(i) for i = 0..3, so an input with fewer than four items throws
        // IndexOutOfBoundsException here.
        for (int i = 0; i< MIN_CATEGORY_START_POSITION; i++){
            AppAttrib top4NewAppAttrib = inputList.get(i);

            top4NewAppAttrib.selectedForCategory = CATEGORY_TOP_NEW;

            result.add(top4NewAppAttrib);
        }

        //        if null or emtpy list load complete CATEGORY_LIST
        if (sortedCategoryNames == null || sortedCategoryNames.isEmpty()) {
            sortedCategoryNames = CATEGORY_LIST;
        }

        HashMap<String, AppCategory> mThemeCategoryMap = constructCategoryMap(inputList);
        final List<AppCategory> categories = new ArrayList<>();
        categories.addAll(mThemeCategoryMap.values());
        // Orders categories by ascending theme count, so smaller categories are cut into sections
        // first.
        Collections.sort(categories, new Comparator<AppCategory>() {
            @Override
            public int compare(AppCategory appCategory1, AppCategory appCategory2) {
                return appCategory1.size() - appCategory2.size();
            }
        });

        List<AppCategory> appCategories = new ArrayList<>();
        for (int i=0; i< categories.size(); i++){
            AppCategory finalCategory = categories.get(i);
            boolean filled = false;
            // A category without a theme list yields no section and is only logged.
            if(finalCategory.themeList != null){
                AppCategory currentSection = new AppCategory(finalCategory.categoryName);
                List<AppAttrib> categorySection = currentSection.getList();
                for (int j=0; j< finalCategory.themeList.size(); j++){
                    AppAttrib currentTheme = finalCategory.themeList.get(j);
                    // Skips themes already claimed, such as the four TopNew items, so no theme
                    // appears in two places.
                    if(currentTheme.selectedForCategory == null){
                        currentTheme.selectedForCategory = finalCategory.categoryName;
                        categorySection.add(currentTheme);
                    }
                    // Checked after every visited theme, so it stops as soon as two are collected.
                    // Example: a category holding themes A (TopNew), B and C skips A, takes B,
                    // then takes C and is marked filled.
                    if(categorySection.size() == CATEGORY_SECTION_SIZE){
                        filled = true;
                        // The first theme of each kept section carries the category name in
                        // categoryTop; the second theme keeps null.
                        categorySection.get(0).categoryTop = finalCategory.categoryName;
                        appCategories.add(currentSection);
                        break;
                    }
                }
                // Only one unclaimed theme was found: its claim is undone, no section is emitted,
                // and the shortfall is logged; that theme is left out of the result.
                if(!filled) {
                    //deselect
                    for (AppAttrib themeToDeselect : categorySection) {
                        if(finalCategory.categoryName.equals(themeToDeselect.selectedForCategory)) {
                            themeToDeselect.selectedForCategory = null;
                        }
                    }

                    tempList.addAll(categorySection);

                    RuntimeException excp = new RuntimeException(" not enough categories for "
                            + finalCategory.categoryName + " found only " + categorySection.size() + " of required " + CATEGORY_SECTION_SIZE);
                    CrashReporter.logException(excp);
                }
            } else {
                RuntimeException excp = new RuntimeException(" no category section for " + finalCategory.categoryName);
                CrashReporter.logException(excp);
            }
        }


        final List<String> finalSortedCategoryNames = sortedCategoryNames;
        Collections.sort(appCategories, new Comparator<AppCategory>() {
            @Override
            public int compare(AppCategory appCategory1, AppCategory appCategory2) {
                // indexOf gives -1 for a name not in the ordering list, so such sections sort
                // first; Collections.sort is stable, so ties keep their size-ascending order.
                final Integer appCategory1Position = finalSortedCategoryNames.indexOf(appCategory1.categoryName);
                final Integer appCategory2Position = finalSortedCategoryNames.indexOf(appCategory2.categoryName);
                return appCategory1Position - appCategory2Position;
            }
        });

        // The result holds the four TopNew items followed by the sections' themes, two per kept
        // category, in sorted section order.
        for (AppCategory appCategory: appCategories) {
            result.addAll(appCategory.getList());
        }

        return result;

    }
}
