/*
 * Lists every available category in a fixed order and opens a category's themes when a row is
 * tapped. refresh builds the rows. It runs once when the activity is created, then again on each
 * ThemeDataRefreshEvent while the fragment is registered on the bus, from onActivityCreated to
 * onDetach.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

//=================================================================
// Chooser - list view with all available categories
//=================================================================
public class CategoryListFragment extends BaseFragment implements TitleProvider {

    ListView mListView;
    SimpleAdapter mAdapter;

    public static CategoryListFragment newInstance() {
        CategoryListFragment fragment = new CategoryListFragment();
        return fragment;
    }


    @Subscribe
    public void on(ReadTopNewJson.ThemeDataRefreshEvent event) {
        // Rebuilds the whole adapter rather than updating rows.
        refresh();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mListView was found in onViewCreated, which runs before this callback.
        refresh();
        AnalyticsEvent.logThemeEvent(false, getViewTag(), "none");
        BusUtils.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusUtils.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listView);
    }

    @Override
    public String provideTitle(Context context) {
        return context.getResources().getString(R.string.menu_categories);
    }

    /**
     * Analytics tag for this screen; subclasses can return their own.
     */
    protected String getViewTag() {
        return "CategoryList";
    }

    protected void refresh() {
        List<String> sortedCategoryNames = AppCategoryDecorator.getAvailableCategories();
        final List<String> finalSortedCategoryNames = AppCategoryDecorator.CATEGORY_LIST;
        // Without a category list the failure is logged and the current adapter, if any, stays in
        // place.
        if (sortedCategoryNames == null) {
            CrashReporter.logException(new RuntimeException("no category list available when opening available categories"));
            return;
        }
        // Sorts the returned list in place by each name's index in CATEGORY_LIST. Names missing
        // from it get -1 and come first, so with order [a, b, c] the list [c, x, a] becomes [x, a,
        // c].
        Collections.sort(sortedCategoryNames, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return finalSortedCategoryNames.indexOf(s1) - finalSortedCategoryNames.indexOf(s2);
            }
        });
        // SimpleAdapter copies the map value under this key into the TextView with the matching
        // id.
        String[] from = {"txtCategoryName"};
        int[] to = {R.id.txtCategoryName};
        List<HashMap<String, String>> listData = new ArrayList<>();
        for (int i = 0; i < sortedCategoryNames.size(); i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            // Rows show display names, while clicks use the raw names kept in the same order.
            hashMap.put("txtCategoryName", "" + AppCategoryDecorator.getCategoryDisplayName(sortedCategoryNames.get(i), getContext()));
            listData.add(hashMap);
        }
        mAdapter = new SimpleAdapter(getActivity(), listData, R.layout.list_item_category, from, to);
        mListView.setAdapter(mAdapter);
        final List<String> categoryList = sortedCategoryNames;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index maps straight into the sorted raw names, since the rows were built
                // from that list in order.
                ThemeActions.openCategoryThemes(categoryList.get(i));
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_category_list;
    }
}
