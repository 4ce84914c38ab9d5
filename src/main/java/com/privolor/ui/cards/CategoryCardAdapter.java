/*
 * Represents one row of theme cards in a generic list, with an optional category header above it.
 * setup or setupWithStyle fills the cards from AppAttribs, and setCategory decides whether the
 * header shows. One static CategoryCardHelper inflates the row once in createView and refreshes
 * its cards and header in bindView. It finds the views again through a RowHolder stored as the
 * root's tag.
 */
package com.privolor.ui.cards;

import android.view.LayoutInflater;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.data.AppAttrib;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.GenericAdapter;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------------------------------------
// Row of 2 theme cards (optionally preceded by a category header)
//----------------------------------------------------------------------------------------------------------
public class CategoryCardAdapter implements GenericAdapter.Item2 {
    /**
     * Cards shown in this row, in order; each setup call replaces the list.
     */
    public List<ThemeCardData> cards;
    /**
     * Raw category key; null hides the header in bindView.
     */
    public String category;
    private ThemeCardData.CategoryClickListener listener;


    public static class CategoryCardHelper implements
            GenericAdapter.GenericViewHelper {

        public int getRowLayoutId() {
            return R.layout.home_page_row_container;
        }


        /**
         * Holds the row's inflated views, so bindView can reach them through the root's tag
         * without looking them up again.
         */
        public class RowHolder {
            View root;
            LinearLayout rowContainer;
            RelativeLayout headerLayout;
            TextView titleView;
            Button moreButton;


            public RowHolder(ViewGroup viewGroup) {
                this.root = LayoutInflater.from(viewGroup.getContext()).inflate(getRowLayoutId(), viewGroup, false);
                rowContainer = root.findViewById(R.id.rowContainer);
                headerLayout = root.findViewById(R.id.categoryHeader);
                titleView = root.findViewById(R.id.txtCategoryName);
                moreButton = root.findViewById(R.id.btnMore);
            }
        }

        @Override
        public View createView(ViewGroup viewGroup, GenericAdapter.Item2 card) {
            RowHolder v = new RowHolder(viewGroup);
            CategoryCardAdapter row = (CategoryCardAdapter) card;
            // Each card gets an equal share of a weight sum of 1, capped at half. One card fills
            // half the row (0.5) and three cards get about 0.333 each. The row needs at least one
            // card, because get(0) follows.
            float d = 1f / row.cards.size();
            if (d > 0.5f) {
                d = 0.5f;
            }
            // Every card view in the row is created with the first card's helper, while bindView
            // binds each card with its own helper.
            GenericAdapter.GenericViewHelper helper = row.cards.get(0).getViewHelper();
            for (ThemeCardData elem : row.cards) {
                final View view = helper.createView(v.rowContainer, elem);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.weight = d;
                v.rowContainer.addView(view, p);
                v.rowContainer.setWeightSum(1f);
            }
            v.root.setTag(v);
            if (viewGroup.getWidth() > 0 && helper.getHeightRatio() > 0) {
                // Height is half the inner width times the card helper's ratio: width 1080 with 20
                // padding per side gives (1040 / 2) * ratio. The integer division happens before
                // the multiply. Nothing changes when the parent has not been measured yet.
                v.rowContainer.getLayoutParams().height = (int) ((viewGroup.getWidth() - viewGroup.getPaddingRight() - viewGroup.getPaddingLeft()) / 2 * helper.getHeightRatio());
            }
            return v.root;
        }

        @Override
        public void bindView(View view, GenericAdapter.Item2 card) {
            CategoryCardAdapter row = (CategoryCardAdapter) card;
            RowHolder v = (RowHolder) view.getTag();
            int i = 0;
            for (ThemeCardData elem : row.cards) {
                GenericAdapter.GenericViewHelper helper = elem.getViewHelper();
                // Children are matched to cards by index, so the row must have been created with
                // at least as many children as it now has cards.
                final View child = v.rowContainer.getChildAt(i);
                child.setVisibility(View.VISIBLE);
                helper.bindView(child, elem);
                i++;
            }
            // Leftover slots become INVISIBLE rather than GONE, so they keep their weight and the
            // visible cards keep their width.
            for (; i < v.rowContainer.getChildCount(); i++) {
                v.rowContainer.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            if (i < v.rowContainer.getChildCount()) {
                v.rowContainer.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            if (row.category != null) {
                v.headerLayout.setVisibility(View.VISIBLE);
                v.titleView.setText(AppCategoryDecorator.getCategoryDisplayName(row.category, view.getContext()));
                if (row.listener != null) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            row.listener.onClickCategory(row.category);
                        }
                    };
                    // The header and the More button share one listener, and both report this
                    // row's category.
                    v.headerLayout.setOnClickListener(listener);
                    v.moreButton.setOnClickListener(listener);
                }
            } else {
                v.headerLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewType getViewType() {
            return ViewType.ThemeCardRow;
        }

        @Override
        public float getHeightRatio() {
            // This is the row helper's own ratio; createView sizes the row with the card helper's
            // ratio instead.
            return 0.72f;
        }
    }

    /**
     * One helper instance, created lazily in getViewHelper and shared by every row.
     */
    private static CategoryCardHelper sharedHelper = null;

    public CategoryCardAdapter
    setup(Context ctx, ThemeCardData.CoverClickListener l, ThemeCardData.CategoryClickListener listener, AppAttrib... attribs) {
        return setupWithStyle(ctx, l, listener, 2, attribs);
    }

    public CategoryCardAdapter setupWithStyle(Context ctx, ThemeCardData.CoverClickListener l, ThemeCardData.CategoryClickListener listener, int style, AppAttrib... attribs) {
        cards = new ArrayList<>();
        for (AppAttrib attrib : attribs) {
            // Null entries are dropped, so passing two attribs where the second is null yields a
            // one-card row.
            if (attrib == null) {
                continue;
            }
            ThemeCardData c = new ThemeCardData(ctx, attrib, l);
            c.setListIndex(style);
            cards.add(c);
        }
        this.listener = listener;
        return this;
    }

    public CategoryCardAdapter setCategory(String category) {
        this.category = category;
        return this;
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        if (sharedHelper == null) {
            sharedHelper = new CategoryCardHelper();
        }
        return sharedHelper;
    }
}
