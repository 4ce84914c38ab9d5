/*
 * Lists one category's themes in the dual-column layout, taken from AppCategoryDecorator's local
 * data and titled with the category's display name. The category arrives as a fragment argument
 * set by get and is read in onAttach.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import com.privolor.data.AppAttrib;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.navigation.TitleProvider;

import java.util.List;

public class FragmentCategory extends FragmentDualColumn
    implements TitleProvider {

    private String mCategory;

    /**
     * onAttach reads the category back from these arguments, so instances must be created here.
     */
    public static FragmentCategory get(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        FragmentCategory f = new FragmentCategory();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onVisible();
    }

    @Override
    public void onAttach(Context activity) {
        // Read before super.onAttach so mCategory is already set when the base attach logic runs.
        mCategory = getArguments().getString("category");
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected BaseDetailFragment.DetailSource getSourceSection() {
        return BaseDetailFragment.DetailSource.CATEG_MORE;
    }

    @Override
    protected String getSourceDetail() {
        return mCategory;
    }

    @Override
    protected List<AppAttrib> getLocalData() {
        return AppCategoryDecorator.getThemeListByCategory(mCategory).getList();
    }

    @Override
    protected String getViewTag() {
        return "Category_" + mCategory;
    }

    @Override
    public String provideTitle(Context context) {
        return AppCategoryDecorator.getCategoryDisplayName(mCategory, context);
    }
}
