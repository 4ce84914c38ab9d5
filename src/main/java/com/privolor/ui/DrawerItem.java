/*
 * Defines the navigation drawer's entries as fixed static items, each with an icon resource, a
 * title resource and a selectable flag, built through a small builder. A static block filters the
 * full item list down to the visible entries. getItem maps a drawer position to one of those
 * entries and falls back to a default item.
 */
package com.privolor.ui;

import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航栏数据.
 */
public class DrawerItem {

    /**
     * The eight numbered items and defaultItem set neither icon nor title, so both resources stay
     * 0.
     */
    public static final DrawerItem itemFirst = builder().setSelectable(false).build();
    public static final DrawerItem itemSecond = builder().setSelectable(false).build();
    public static final DrawerItem itemThird = builder().setSelectable(false).build();
    public static final DrawerItem itemFourth = builder().setSelectable(false).build();
    public static final DrawerItem itemFifth = builder().setSelectable(false).build();
    public static final DrawerItem itemSixth = builder().setSelectable(false).build();
    public static final DrawerItem itemSeventh = builder().setSelectable(false).build();
    public static final DrawerItem itemEighth = builder().setSelectable(false).build();
    public static final DrawerItem redeemItem = builder().setIconRes(R.drawable.ic_redeem).setTitleRes(R.string.redeem)
            .setSelectable(true).build();
    public static final DrawerItem facebookItem = builder().setIconRes(R.drawable.ic_facebook_box_grey600_24dp).setTitleRes(R.string.Facebook)
            .setSelectable(true).build();

    public static final DrawerItem rateUsItem = builder().setIconRes(R.drawable.ic_grade_black_24dp).setTitleRes(R.string.rate_us)
            .setSelectable(true).build();

    public static final DrawerItem feedbackItem = builder().setIconRes(R.drawable.ic_chat_black_24dp).setTitleRes(R.string.Feedback)
            .setSelectable(true).build();

    public static final DrawerItem creditsItem = builder().setIconRes(R.drawable.ic_sort_black_24dp).setTitleRes(R.string.Credits)
            .setSelectable(true).build();

    public static final DrawerItem aboutItem = builder().setIconRes(R.drawable.ic_supervisor_account_black_24dp).setTitleRes(R.string.About)
            .setSelectable(true).build();

public static final DrawerItem redeemTextItem = builder().setTitleRes(R.string.redeem)
            .setSelectable(false).build();

public static final DrawerItem debugItem = builder().setIconRes(R.drawable.ic_warning).setTitleRes(R.string.debug).
            setSelectable(false).build();

    public static final DrawerItem defaultItem = builder().setSelectable(false).build();

    public static final DrawerItem signInItem = builder().setIconRes(R.drawable.ic_account).setTitleRes(R.string.sign_in)
            .setSelectable(true).build();

    public static final DrawerItem callScreenItem = builder().setIconRes(R.drawable.ic_caller).setTitleRes(R.string.call_screen)
            .setSelectable(true).build();


    public static final DrawerItem myDataItem = builder().setIconRes(R.drawable.ic_my_data).setTitleRes(R.string.my_data)
            .setSelectable(true).build();

    /**
     * The order here decides the order of visibleItems. This array must stay below the item
     * fields, because static fields initialize in textual order and an earlier position would
     * capture nulls.
     */
    private static final DrawerItem[] allItems = {
            itemFirst, itemSecond, itemThird, itemFourth, itemFifth, itemSixth, itemSeventh, itemEighth,
            signInItem,
            callScreenItem,
            redeemItem, facebookItem, rateUsItem, feedbackItem, creditsItem, aboutItem, redeemTextItem,
            myDataItem,
            debugItem, defaultItem
    };

    public static final DrawerItem[] visibleItems;

    static {
        // Keeps only the selectable items, then drops redeemItem and signInItem. remove matches by
        // identity, since equals is not overridden. The result has seven entries: callScreen,
        // facebook, rateUs, feedback, credits, about, myData.
        List<DrawerItem> tempList = new ArrayList<>();
        for (DrawerItem item : allItems) {
            if (item.isSelectable()) {
                tempList.add(item);
            }
        }

        tempList.remove(redeemItem);
        tempList.remove(signInItem);

        visibleItems = tempList.toArray(new DrawerItem[0]);
    }

    public final int iconRes;
    public final int titleRes;
    public final boolean selectable;

    /**
     * Copies the builder's values into final fields. The constructor is private, so items can only
     * come from build().
     */
    private DrawerItem(final DrawerItemBuilder builder) {
        iconRes = builder.iconRes;
        titleRes = builder.titleRes;
        selectable = builder.selectable;
    }

    /**
     * Out-of-range positions return defaultItem instead of throwing. With seven visible items,
     * index 0 gives callScreenItem, 6 gives myDataItem, and 7 or -1 give defaultItem.
     */
    public static DrawerItem getItem(int index) {
        DrawerItem item = defaultItem;
        if (index >=0 && index < visibleItems.length){
            item = visibleItems[index];
        }
        return item;
    }

    public static DrawerItemBuilder builder() {
        return new DrawerItemBuilder();
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Fields start at 0, 0 and false, so any value left unset keeps that default in the built
     * item.
     */
    public static final class DrawerItemBuilder {
        private int iconRes;
        private int titleRes;
        private boolean selectable;

        private DrawerItemBuilder() {
        }

        public DrawerItemBuilder setIconRes(int val) {
            iconRes = val;
            return this;
        }

        public DrawerItemBuilder setTitleRes(int val) {
            titleRes = val;
            return this;
        }

        public DrawerItemBuilder setSelectable(boolean val) {
            selectable = val;
            return this;
        }

        public DrawerItem build() {
            return new DrawerItem(this);
        }
    }
}
