/*
 * Fills a category carousel with theme cards. It looks up the category's theme list, skips
 * excluded short names and, when a source is given, drops cards from other sources. Optionally it
 * sorts them by popularity. Finally it numbers the remaining cards from 1; ThemeCardViewHelper
 * passes that number to the click listener.
 */
package com.privolor.ui.cards;

import android.content.Context;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.data.AppAttrib;
import com.privolor.data.AppCategory;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.feature.Config;
import com.privolor.ui.adapter.GenericAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemeCategoryCarouselData extends CategoryCarouselData implements GenericAdapter.SelectableItem {
    AppCategory category2;

    public void loadCategory(Context context, String category, List<String> exclude, ReadTopNewJson.Source source, ThemeCardData.CoverClickListener listener, ThemeCardData.CategoryClickListener categoryClickListener) {

        setCategoryListener(categoryClickListener);
        setCategory(category);
        // Must return a non-null category, because its list is read right away.
        category2 = AppCategoryDecorator.getThemeListByCategory(category);
        cards = new ArrayList<>();
        for (AppAttrib attr : category2.getList()) {
            if (exclude != null && exclude.contains(attr.shortname)) {
                continue;
            }
            ThemeCardData themeCardData = new ThemeCardData(context, attr, listener);
            cards.add(themeCardData);
        }
        // A null source keeps cards from every source.
        if (source != null) {
            List<ThemeCardData> itemsToRemove = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).attrib.source != source) {
                    itemsToRemove.add(cards.get(i));
                }
            }

            cards.removeAll(itemsToRemove);
        }

        if (Config.THEME_ROW_CAROUSEL_SORT_BY_POPULARITY.isEnabled()){
            Collections.sort(cards, new Comparator<ThemeCardData>() {
                @Override
                public int compare(ThemeCardData lhs, ThemeCardData rhs) {

                    // rhs minus lhs gives descending order. Popularity is truncated to an int, so
                    // 4.7 and 4.2 both count as 4. Collections.sort is stable, so such ties keep
                    // their original order.
                    int f1 = (int) rhs.attrib.getPopularityFloat();
                    int f2 = (int) lhs.attrib.getPopularityFloat();
                    return f1 - f2;
                }
            });
        }
        int position = 0;
        for (ThemeCardData cardData : cards) {
            // Positions run 1..n in final order. They are written into the shared AppAttrib
            // objects, replacing any earlier value.
            cardData.attrib.position = ++position;
        }
    }
}
