/*
 * Builds the card data for one category carousel. load stores the category and its click listener,
 * then wraps each AppAttrib in a ThemeCardData that shares one cover listener. It then numbers the
 * attribs' positions from 1, in list order.
 */
package com.privolor.ui.cards;

import android.content.Context;

import com.privolor.data.AppAttrib;

import java.util.ArrayList;
import java.util.List;

//=================================================================
// Carousel data - collection of ThemeCardData
//=================================================================
public class AppCardList extends CategoryCarouselData {

    public AppCardList() {
    }

    public void
    load(Context ctx, String category, List<AppAttrib> list, ThemeCardData.CoverClickListener l, ThemeCardData.CategoryClickListener listener) {
        setCategoryListener(listener);
        setCategory(category);
        cards = new ArrayList<>();
        for (AppAttrib attrib : list) {
            ThemeCardData c = new ThemeCardData(ctx, attrib, l);
            cards.add(c);
        }
        // Positions start at 1 and are written into the AppAttrib objects themselves, so a list of
        // three gets 1, 2, 3.
        int i = 0;
        for (ThemeCardData td : cards) {
            td.attrib.position = ++i;
        }
    }


    public boolean isEmpty() {
        return cards.size() == 0;
    }

}
