/*
 * Supplies an eight-row store list to a RecyclerView: two paid offers whose prices start as the
 * placeholder "Loading", followed by six free offers. Each row has its own icon, price label,
 * optional badge and colored call-to-action background. Row taps go to the StoreActionListener as
 * the row's StoreAction. Prices arrive later through updateGemsPrice and updateProPrice, which
 * replace rows 0 and 1 wholesale and rebind only that row, so those two rows must keep their
 * positions and their values in initItems.
 */
package com.privolor.feature.shop.variants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreVariant2Adapter extends RecyclerView.Adapter<StoreVariant2Adapter.StoreViewHolder> {

    /**
     * Used on every bind to load drawables by resource id.
     */
    private Context context;
    private StoreActionListener listener;
    private List<StoreItem> items;

    StoreVariant2Adapter(Context context, StoreActionListener actionListener) {
        this.context = context;
        this.listener = actionListener;

        initItems();
    }

    /**
     * The three locals are reused across rows and reassigned only when a color group changes, so
     * each row takes the values last set above it. Note that badgeBg is passed in the
     * price-background slot of StoreItem, not the badge slot.
     */
    private void initItems() {
        items = new ArrayList<>();
        Integer iconRes = R.drawable.ic_gem_store;
        Integer badgeBg = R.drawable.store_v2_bg_label_blue;
        Integer ctaBg = R.drawable.store_v2_bg_cta_green;
        items.add(new StoreItem(
                iconRes,
                "3000 Gems",
                "Buy your favorite wallpaper",
                "Loading",
                false,
                badgeBg,
                null,
                null,
                "Buy",
                ctaBg, StoreAction.BUY_GEMS));


        items.add(new StoreItem(
                R.drawable.img_premium_v2,
                "Premium  Version",
                "All wallpapers are free + No Ads",
                "Loading",
                false,
                badgeBg,
                "-99% SALE",
                R.drawable.store_v2_bg_label_pink,
                "Buy",
                ctaBg, StoreAction.BUY_PRO));

        // From here the free rows use yellow price and CTA backgrounds.
        iconRes = R.drawable.ic_gem_store;
        badgeBg = R.drawable.store_v2_bg_label_yellow;
        ctaBg = R.drawable.store_v2_bg_cta_yellow;

        items.add(new StoreItem(
                iconRes,
                "30 Gems",
                "Watch video ad",
                "FREE",
                false,
                badgeBg,
                null,
                null,
                "Watch",
                ctaBg, StoreAction.WATCH_VIDEO));

        // Only the icon changes here; badgeBg and ctaBg still hold the yellow values set above.
        iconRes = R.drawable.img_premium_v2;
        items.add(new StoreItem(
                iconRes,
                "Free  Premium Version",
                "Share with 5 friends",
                "FREE",
                false,
                badgeBg,
                null,
                null,
                "Share",
                ctaBg, StoreAction.SHARE_WITH_FRIENDS));

        iconRes = R.drawable.img_dailyreward_store;
        items.add(new StoreItem(
                iconRes,
                "Daily Reward",
                "Open the chests everyday",
                "FREE",
                false,
                badgeBg,
                null,
                null,
                "Get",
                ctaBg, StoreAction.DAILY_REWARD));

        // The spin row switches to blue. It is the only row with showGemIcon true, so its price
        // "30 " is drawn next to a small gem icon.
        iconRes = R.drawable.img_wingems_store;
        badgeBg = R.drawable.store_v2_bg_label_blue;
        ctaBg = R.drawable.store_v2_bg_cta_blue;
        items.add(new StoreItem(
                iconRes,
                "Win Gems",
                "Spin the wheel for easy win",
                "30 ",
                true,
                badgeBg,
                "Most Popular",
                R.drawable.store_v2_bg_label_purple,
                "Spin",
                ctaBg, StoreAction.SPIN_WHEEL));

        // Back to yellow for the last two rows; iconRes stays ic_gem_store for the voucher row as
        // well.
        iconRes = R.drawable.ic_gem_store;
        badgeBg = R.drawable.store_v2_bg_label_yellow;
        ctaBg = R.drawable.store_v2_bg_cta_yellow;
        items.add(new StoreItem(
                iconRes,
                "More Free Gems",
                "Enable Call Screen and Call Stats",
                "FREE",
                false,
                badgeBg,
                null,
                null,
                "Enable",
                ctaBg, StoreAction.ENABLE_CALL_SCREEN));

        items.add(new StoreItem(
                iconRes,
                "Gems Voucher Codes",
                "Follow us on Instagram",
                "FREE",
                false,
                badgeBg,
                null,
                null,
                "Follow",
                ctaBg, StoreAction.FOLLOW_INSTAGRAM));

    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int position) {
        StoreItem item = items.get(position);

        // ContextCompat.getDrawable takes an int, so the Integer resource fields are unboxed here
        // and must not be null. Every row built in this class sets iconRes, priceBgRes and
        // ctaBgRes.
        holder.iconView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, item.iconRes));
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.priceView.setText(item.price);
        // Clears any gem icon left on a recycled holder before deciding whether this row needs
        // one.
        holder.priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (item.showGemIcon) {
            holder.priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wp_gem_small,
                    0,
                    0,
                    0);
        }
        holder.priceView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, item.priceBgRes));

        // INVISIBLE rather than GONE keeps the badge's space in the layout when the row has no
        // badge text.
        if (StringUtils.isEmpty(item.badge)) {
            holder.badgeView.setVisibility(View.INVISIBLE);
        } else {
            holder.badgeView.setText(item.badge);
            holder.badgeView.setVisibility(View.VISIBLE);
            // The badge background is replaced only when a resource is given; otherwise the view
            // keeps the background it already has.
            if (item.badgeBgRes != null)
                holder.badgeView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, item.badgeBgRes));
        }

        holder.ctaView.setText(item.ctaText);
        holder.ctaView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, item.ctaBgRes));

        // Each bind sets a new listener that captures this row's item; taps do nothing when no
        // listener was given.
        holder.contentView.setOnClickListener((view) -> {
            if (listener != null) {
                listener.onStoreAction(item.action);
            }
        });
    }

    /**
     * Rebuilds row 0 with the same fields as in initItems except the price, for example replacing
     * "Loading" with the given string. notifyItemChanged(0) then rebinds just that row. Any change
     * to this row in initItems has to be repeated here.
     */
    void updateGemsPrice(String price) {
        items.set(0, new StoreItem(
                R.drawable.ic_gem_store,
                "3000 Gems",
                "Buy your favorite wallpaper",
                price,
                false,
                R.drawable.store_v2_bg_label_blue,
                null,
                null,
                "Buy",
                R.drawable.store_v2_bg_cta_green, StoreAction.BUY_GEMS));
        notifyItemChanged(0);
    }

    /**
     * Same pattern for row 1, the BUY_PRO offer, keeping its "-99% SALE" badge and pink badge
     * background from initItems.
     */
    void updateProPrice(String price) {
        items.set(1, new StoreItem(
                R.drawable.img_premium_v2,
                "Premium  Version",
                "All wallpapers are free + No Ads",
                price,
                false,
                R.drawable.store_v2_bg_label_blue,
                "-99% SALE",
                R.drawable.store_v2_bg_label_pink,
                "Buy",
                R.drawable.store_v2_bg_cta_green, StoreAction.BUY_PRO));
        notifyItemChanged(1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_shop_variant2_item, parent, false);
        return new StoreViewHolder(view);
    }

    class StoreViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
        TextView priceView;
        TextView badgeView;
        TextView ctaView;
        View contentView;

        StoreViewHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.title);
            this.descriptionView = view.findViewById(R.id.description);
            this.priceView = view.findViewById(R.id.price);
            this.badgeView = view.findViewById(R.id.label);
            this.iconView = view.findViewById(R.id.icon);
            this.ctaView = view.findViewById(R.id.cta);
            this.contentView = view.findViewById(R.id.content);
        }
    }

    /**
     * Row data set once in the constructor; the Integer fields are drawable resource ids.
     */
    class StoreItem {
        private Integer iconRes;
        private String title;
        private String description;
        private String price;
        private boolean showGemIcon;
        private Integer priceBgRes;
        private String badge;
        private Integer badgeBgRes;
        private String ctaText;
        private Integer ctaBgRes;
        private StoreAction action;

        public StoreItem(Integer iconRes, String title, String description,
                         String price, boolean showGemIcon,
                         Integer priceBgRes, String badge,
                         Integer badgeBgRes, String ctaText, Integer ctaBgRes, StoreAction action) {
            this.iconRes = iconRes;
            this.title = title;
            this.description = description;
            this.price = price;
            this.showGemIcon = showGemIcon;
            this.priceBgRes = priceBgRes;
            this.badge = badge;
            this.badgeBgRes = badgeBgRes;
            this.ctaText = ctaText;
            this.ctaBgRes = ctaBgRes;
            this.action = action;
        }
    }


}
