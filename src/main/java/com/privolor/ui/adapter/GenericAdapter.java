/*
 * Adapts a list of items for a ListView-style view. Each item supplies a view helper that names
 * its view type and creates and binds its view. getViewTypeCount numbers the view types found in
 * the list in first-seen order, and getItemViewType maps each item through that numbering, so the
 * count must be computed before types are requested.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privolor.ui.fragment.NetworkAppList;

import java.util.List;

public class GenericAdapter extends BaseAdapter implements NetworkAppList.AdapterInterface {

    public interface Item2 {
        GenericViewHelper getViewHelper();
    }

    public interface GenericViewHelper {
        enum ViewType {
            ThemeCard,
            ThemeCardRow,
            ThemeCardCarousel,
            BannerAd
        }

        ViewType getViewType();

        float getHeightRatio();

        View createView(ViewGroup parent, Item2 item);

        void bindView(View view, Item2 item);
    }

    public interface SelectableItem extends Item2 {

    }

    /**
     * The list is kept as given, not copied, so changes the caller makes appear here after a
     * data-change notification.
     */
    List<Item2> items;

    /**
     * Indexed by ViewType ordinal: -1 marks a type absent from the list, and any other value is
     * that type's compact number.
     */
    private int[] viewTypeIndexes;
    private int uniqueTypeCount;

    public GenericAdapter(Context context, List<Item2> items) {
        this.items = items;
    }

    //----------------------------------------------------------------------------- BaseAdapter

    @Override
    public int getViewTypeCount() {
        if (items == null) {
            return 1;
        }
        // The table is rebuilt on each call, so the numbering follows the current list contents.
        uniqueTypeCount = 0;
        viewTypeIndexes = new int[GenericViewHelper.ViewType.values().length];
        for (int i = 0; i < viewTypeIndexes.length; i++) {
            viewTypeIndexes[i] = -1;
        }
        if (viewTypeIndexes.length <= 1) {
            return 1;
        }

        // each view type gets the next index the first time it is seen
        for (Item2 item : items) {
            // For items typed BannerAd, ThemeCard, BannerAd, BannerAd gets 0 and ThemeCard gets 1,
            // and the method returns 2.
            if (viewTypeIndexes[item.getViewHelper().getViewType().ordinal()] < 0) {
                viewTypeIndexes[item.getViewHelper().getViewType().ordinal()] = uniqueTypeCount;
                uniqueTypeCount += 1;
            }
        }

        // Returns at least 1, even for an empty list.
        return Math.max(1, uniqueTypeCount);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the table filled by getViewTypeCount; a type that was not numbered there comes
        // back as -1.
        return items == null ? 0 : viewTypeIndexes[items.get(position).getViewHelper().getViewType().ordinal()];
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Item2 getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        GenericAdapter.Item2 data = getItem(position);
        GenericViewHelper holder = data.getViewHelper();
        // An offered recycled view goes straight to bindView; the item's helper creates a new view
        // only when none is offered.
        if (view == null) {
            view = holder.createView(parent, data);
        }
        holder.bindView(view, data);
        return view;
    }
}
