/*
 * A list item that stands for one category row: an optional category name plus the theme cards to
 * page through. getViewHelper hands back one shared helper. Its createView inflates the row and
 * sizes the pager height from the width of a single pager page. Its bindView attaches a fresh
 * CardPagerAdapter over this item's cards and sets up the header and More button from the category
 * and listener.
 */
package com.privolor.ui.cards;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.privolor.data.AppCategoryDecorator;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.GenericAdapter;

import java.util.List;

public class CategoryCarouselData implements GenericAdapter.Item2 {

    protected String category;
    protected List<ThemeCardData> cards;
    /**
     * This is optional. When it is null, bindView hides the More button and attaches no click
     * handler.
     */
    private ThemeCardData.CategoryClickListener categoryListener;

    /**
     * Returns this so the call can be chained after construction.
     */
    public CategoryCarouselData  setCategoryListener(ThemeCardData.CategoryClickListener categoryListener) {
        this.categoryListener = categoryListener;
        return this;
    }

    /**
     * Static, so all carousel items share one helper. Because CarouselViewHelper is an inner
     * class, that helper also holds a reference to the instance that first created it.
     */
    private static CarouselViewHelper sharedViewHelper;


    public class CarouselViewHelper implements GenericAdapter.GenericViewHelper {

        @Override
        public float getHeightRatio() {
            return 0;
        }

        /**
         * The holder is stored as the root view's tag, so bindView can reach the child views
         * without looking them up again.
         */
        public class CarouselViewHolder {
            View rootView;
            ViewPager pager;
            RelativeLayout header;
            TextView categoryName;
            Button moreButton;

            public CarouselViewHolder(ViewGroup parent) {
                rootView = LayoutInflater.from(parent.getContext()).
                        inflate(getLayoutRes(), parent, false);
                pager = (ViewPager) rootView.findViewById(R.id.viewPager);
                header = (RelativeLayout) rootView.findViewById(R.id.categoryHeader);
                categoryName = (TextView) rootView.findViewById(R.id.txtCategoryName);
                moreButton =  (Button) rootView.findViewById(R.id.btnMore);

            }
        }

        public int getLayoutRes() {
            return R.layout.home_page_carousel_container;
        }

        @Override
        public View createView(ViewGroup parent, GenericAdapter.Item2 item) {
            CarouselViewHolder holder = new CarouselViewHolder(parent);
            holder.rootView.setTag(holder);


            // This adapter has no cards. It is used only to read the page-width fraction, so the
            // row height here matches the page width the pager will use.
            CardPagerAdapter pagerAdapterTmp = new CardPagerAdapter(null);

            int parentWidth = parent  .getWidth();
            // The width is 0 while the parent has not been laid out yet. In that case the screen
            // width is used and padding is not subtracted.
            if(parentWidth == 0){
                DisplayMetrics displayMetrics = parent.getContext().getResources().getDisplayMetrics();
                parentWidth = displayMetrics.widthPixels;
            }else {
                //take padding into account only if actual parent width is used
                parentWidth = parentWidth - (parent.getPaddingLeft() + parent.getPaddingRight());
            }
            // For example, a 1080 px parent with no padding gives 0.476190476 × 1080 ≈ 514.29 px
            // per page.
            float pageWidth = pagerAdapterTmp.getPageWidth(0) * parentWidth;

            float width = pageWidth;
            // pager height keeps a 175:240 ratio to the page width
            float height = (int) width;
            // Continuing the example: 514.29 is cut to 514 first, then 514 × 175 / 240 ≈ 374.79,
            // which the cast below truncates to 374 px.
            height = height * 175 / 240;

            // This sets only the height, directly in the pager's existing layout params.
            holder.pager.getLayoutParams().height =(int) height;

            return holder.rootView;
        }

        @Override
        public void bindView(View view, GenericAdapter.Item2 item) {
            final CarouselViewHolder holder = (CarouselViewHolder) view.getTag();
            final CategoryCarouselData data = (CategoryCarouselData) item;
            // A new adapter is made on every bind, so a recycled row never shows another row's
            // cards. Each adapter also builds its own view cache.
            CardPagerAdapter pagerAdapter = new CardPagerAdapter(data.cards);
            holder.pager.setAdapter(pagerAdapter);
            holder.pager.setOffscreenPageLimit(1);

            // A null category hides the whole header, including the More button.
            if (data.category != null){
                holder.header.setVisibility(View.VISIBLE);
                String headerS = AppCategoryDecorator.getCategoryDisplayName(data.category, view.getContext());
                holder.categoryName.setText(headerS);
                if (data.categoryListener != null) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                    // The header and the More button share one listener, and both report this
                    // item's category.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            data.categoryListener.onClickCategory(data.category);
                        }
                    };
                    holder.header.setOnClickListener(listener);
                    holder.moreButton.setOnClickListener(listener);
                }else {
                    holder.moreButton.setVisibility(View.GONE);
                }
            }else {
                holder.header.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewType getViewType() {
            return ViewType.ThemeCardCarousel;
        }
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        // The static field is reached through this. It is created on the first call and reused
        // afterwards.
        if (this.sharedViewHelper == null) {
            this.sharedViewHelper = new CarouselViewHelper();
        }
        return sharedViewHelper;
    }

    public void setCategory(String category) {
        this.category = category;
    }


}
