/*
 * Adapts a list of Item objects for a RecyclerView: AdItem entries become bare ad containers (view
 * type 0) and every other entry is bound as a ThemeItem card (view type 1). onCreateViewHolder
 * picks the holder from getItemViewType, and the horizontal flag picks both the card layout and
 * which of the two click listeners a tap reaches. Binding a card loads its preview through
 * Picasso, shortens the title and runs a chain of visibility rules for the price, discount, gem
 * and video icons. The rules draw on showAll, the stored purchase state, CustomMainConfig, reward
 * availability and the current theme. Later steps in the chain overwrite the visibility set by
 * earlier ones.
 */
package com.privolor.feature.themes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.app.ThemeFolderManager;
import com.privolor.data.AdItem;
import com.privolor.data.Item;
import com.privolor.data.ThemeTransaction;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.themes.ThemeItem;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.OnItemClickListener;
import com.privolor.ui.view.ResizableImageView;
import com.privolor.utils.StringUtils;

import java.util.List;

public class ThemeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Prefix for non-shared previews; "images/" is appended with no separator, so it must end with
     * a slash.
     */
    private String baseUrl;
    private List<Item> items;
    private OnItemClickListener itemClickListener;
    /**
     * Read when holders are created to choose the layout, and again at click time to route taps.
     */
    private boolean horizontal = false;

    private ItemClickListener clickListener;

    private int itemLayoutRes = R.layout.themes_list_item_clean;
    private int horizontalLayoutRes = R.layout.themes_list_item_clean_horizontal;
    /**
     * When true, every price and gem tag is hidden, as for image themes.
     */
    private boolean showAll;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public ThemeListAdapter2(String baseUrl, List<Item> items, boolean showAll) {
        this.baseUrl = baseUrl;
        this.items = items;
        this.showAll = showAll;
    }

    /**
     * Receives taps only while horizontal is true; setItemClickListener covers the vertical case.
     */
    void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * True for AdItem entries, since getItemViewType maps them to 0.
     */
    public boolean isAdPosition(int pos) {
        return getItemViewType(pos) == 0;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty; the other methods still call items.get and need a non-null
        // list.
        if(items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every entry that is not an AdItem is bound later with a cast to ThemeItem, so the list
        // may hold only these two kinds.
        Item i = items.get(position);
        return i instanceof AdItem ? 0 : 1;
    }

    /**
     * Its itemView is the FrameLayout made in onCreateViewHolder, which lets onBindViewHolder cast
     * it to ViewGroup.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View v) {
            super(v);
        }
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        ImageView thumbnail;
        ProgressBar progressBar;
        FrameLayout adContainer;
        TextView title;
        TextView price;
        View priceStrikethrough;
        TextView discountedPrice;
        View gemIcon;
        View videoIcon;
        ImageView typeLabel;
        ImageView crownIcon;

        /**
         * Looks up each child view once per holder so that binds do not search the view tree
         * again.
         */
        ThemeViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumbnail = v.findViewById(R.id.imgThumbnailResizable);
            progressBar = v.findViewById(R.id.progressBar);
            adContainer = v.findViewById(R.id.themeAdContainer);
            title = v.findViewById(R.id.txtTitle);
            price = v.findViewById(R.id.txtPrice);
            gemIcon = v.findViewById(R.id.iconGem);
            videoIcon = v.findViewById(R.id.item_video_icon);
            typeLabel = v.findViewById(R.id.type_label);
            crownIcon = v.findViewById(R.id.icCrown);
            priceStrikethrough = v.findViewById(R.id.priceStrikethrough);
            discountedPrice = v.findViewById(R.id.txtPriceDiscounted);
        }
    }

    public static class CountdownViewHolder extends RecyclerView.ViewHolder {
        View root;
        View content;
        TextView title;
        TextView countdown;

        CountdownViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            content = v.findViewById(R.id.content);
            title = v.findViewById(R.id.title);
            countdown = v.findViewById(R.id.countdown);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item itemData = items.get(position);

        if (holder instanceof AdViewHolder) {
            AdItem adItem = (AdItem) itemData;
            if (adItem.view != null) {
                ViewGroup parentAdContainer = (ViewGroup) ((AdViewHolder) holder).itemView;
                // A recycled container may still hold an earlier ad, so it is emptied before the
                // new one is added. An AdItem whose view is null leaves the container untouched.
                parentAdContainer.removeAllViews();
                parentAdContainer.addView(adItem.view);
            }
        }

        if (holder instanceof ThemeViewHolder) {
            ThemeItem item = (ThemeItem) itemData;
            ThemeViewHolder viewHolder = (ThemeViewHolder) holder;
            viewHolder.cardView.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);

            // Reset with zeros on every bind, before the new image arrives.
            if (viewHolder.thumbnail instanceof ResizableImageView) {
                ((ResizableImageView) viewHolder.thumbnail).setImageSize(0, 0);
            }

            Context ctx = holder.itemView.getContext();

            String previewURL;

            // Shared previews come from the resolved share base URL, and all others come from
            // baseUrl plus "images/". In both cases preview_por is appended unchanged.
            if(item.attrib.shared_ct) {
                previewURL = com.privolor.config.prefs.ServerUrls.resolve("http://share.themes.example/usersupload/ctshare/") + item.attrib.preview_por;
            } else {
                previewURL = baseUrl + "images/" + item.attrib.preview_por;
            }

            // onlyScaleDown leaves images smaller than 240x373 at their own size. Both callbacks
            // hide the spinner, so a failed load never leaves it spinning.
            Picasso.get().load(previewURL).resize(240, 373).onlyScaleDown().into(viewHolder.thumbnail, new Callback() {
                @Override
                public void onSuccess() {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            });

            // clear and hide the ad container
            viewHolder.adContainer.removeAllViews();
            viewHolder.adContainer.setVisibility(View.GONE);

            String transformedTitle = "";
            if (!StringUtils.isEmpty(item.attrib.title)) {
                transformedTitle = item.attrib.title;
                // The replacements are case-sensitive substring removals and match inside words.
                // "Ocean Live Wallpaper" becomes "Ocean  " and then "Ocean" after trim, while
                // "Lively" would lose its "Live".
                transformedTitle = transformedTitle.replace("Live", "");
                transformedTitle = transformedTitle.replace("Wallpaper", "");
                transformedTitle = transformedTitle.trim();
            }

            if(viewHolder.title != null) {
                viewHolder.title.setText(transformedTitle);
                viewHolder.title.setVisibility(View.VISIBLE);
            }

            // Loaded again on every bind; its hidden and level fields select the reward branches
            // below.
            CustomMainConfig cc = CustomMainConfig.load();

            // Image themes and showAll lists skip purchase state entirely.
            boolean hideAllTags = showAll || (item.attrib != null && item.attrib.isImage());

            if(hideAllTags) {
                viewHolder.price.setVisibility(View.GONE);
                viewHolder.priceStrikethrough.setVisibility(View.GONE);
                viewHolder.discountedPrice.setVisibility(View.GONE);
                viewHolder.gemIcon.setVisibility(View.GONE);
                hide(viewHolder.videoIcon);
            } else {
                // Purchase state is looked up by shortname each time a card binds.
                ThemeTransaction tt = new ThemeTransaction(ctx, item.attrib.shortname);
                ThemeTransaction.PurchaseState state = tt.getState();

                viewHolder.price.setVisibility(View.VISIBLE);
                viewHolder.gemIcon.setVisibility(View.VISIBLE);

                // A price of 0 or a Free state hides every tag. The "free" text is still set, but
                // the view is GONE.
                if(item.attrib.price == 0 || state == ThemeTransaction.PurchaseState.Free ) {
                    viewHolder.price.setText(ctx.getString(R.string.free));
                    viewHolder.price.setVisibility(View.GONE);
                    viewHolder.priceStrikethrough.setVisibility(View.GONE);
                    viewHolder.discountedPrice.setVisibility(View.GONE);
                    viewHolder.gemIcon.setVisibility(View.GONE);
                    hide(viewHolder.videoIcon);
                } else if(item.attrib.price == 30) {
                    viewHolder.price.setVisibility(View.GONE);
                    viewHolder.priceStrikethrough.setVisibility(View.GONE);
                    viewHolder.discountedPrice.setVisibility(View.GONE);
                    viewHolder.gemIcon.setVisibility(View.GONE);
                    viewHolder.videoIcon.setVisibility(View.VISIBLE);
                } else if(cc.hidden && RewardUtils.isRewardAvailable(ctx) && cc.level == 2) {
                    viewHolder.price.setVisibility(View.GONE);
                    viewHolder.priceStrikethrough.setVisibility(View.GONE);
                    viewHolder.discountedPrice.setVisibility(View.GONE);
                    viewHolder.gemIcon.setVisibility(View.GONE);
                    viewHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.price.setText(String.valueOf(item.attrib.price));

                    hide(viewHolder.videoIcon);

                    // At level 1 the full price stays shown with a strikethrough beside a
                    // discounted value of price minus 75% cast to int. For example, 100 gives 25
                    // and 50 gives 12 (12.5 truncated).
                    if(cc.hidden && RewardUtils.isRewardAvailable(ctx) && cc.level == 1) {
                        viewHolder.priceStrikethrough.setVisibility(View.VISIBLE);
                        viewHolder.discountedPrice.setText(String.valueOf((int)(item.attrib.price - 0.75f * item.attrib.price)));
                        viewHolder.discountedPrice.setVisibility(View.VISIBLE);
                    }
                }

                // Runs after the branches above and overrides them: the price reads "unlocked" and
                // the other tags are hidden.
                if (state == ThemeTransaction.PurchaseState.Unlocked) {
                    viewHolder.price.setText(ctx.getString(R.string.unlocked));
                    viewHolder.priceStrikethrough.setVisibility(View.GONE);
                    viewHolder.discountedPrice.setVisibility(View.GONE);
                    viewHolder.gemIcon.setVisibility(View.GONE);
                    hide(viewHolder.videoIcon);
                }
            }

            // shortname check
            if(ThemeFolderManager.isShortnameThemeValid(ctx, item.attrib.shortname)) {
                // hide gem
                viewHolder.price.setVisibility(View.GONE);
                viewHolder.priceStrikethrough.setVisibility(View.GONE);
                viewHolder.discountedPrice.setVisibility(View.GONE);
                viewHolder.gemIcon.setVisibility(View.GONE);
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
            // A card for the current theme hides all price tags. The equals call needs a non-null
            // shortname on the item.
            final String currentThemeShortname = RewardUtils.getCurrentShortname(ctx);
            if (StringUtils.isNotEmpty(currentThemeShortname)) {
                if (item.attrib.shortname.equals(currentThemeShortname)) {
                    // hide gem
                    viewHolder.price.setVisibility(View.GONE);
                    viewHolder.priceStrikethrough.setVisibility(View.GONE);
                    viewHolder.discountedPrice.setVisibility(View.GONE);
                    viewHolder.gemIcon.setVisibility(View.GONE);
                    viewHolder.videoIcon.setVisibility(View.GONE);
                }
            }

            // show crown for premium themes, hide the rest
            viewHolder.crownIcon.setVisibility(item.attrib.isPremium() ? View.VISIBLE : View.GONE);
            viewHolder.price.setVisibility(View.GONE);
            viewHolder.gemIcon.setVisibility(View.GONE);
            hide(viewHolder.videoIcon);

            // tint the type label by wallpaper type
            if (item.attrib.getType() != null) {
                int iconColor;
                String type = item.attrib.getType();

                // "unity" and "3dscene" share one colour, and any unlisted type falls back to the
                // default colour.
                switch (type) {
                    case "video":
                        iconColor = R.color.type_video_bg;
                        break;

                    case "image":
                        iconColor = R.color.type_image_bg;
                        break;

                    case "unity":
                    case "3dscene":
                        iconColor = R.color.type_3d_interactive_bg;
                        break;

                    case "parallax2d":
                        iconColor = R.color.type_2d_parallax_bg;
                        break;

                    case "parallax3d":
                        iconColor = R.color.type_3d_parallax_bg;
                        break;

                    default:
                        iconColor = R.color.type_default_bg;
                }

                viewHolder.typeLabel.setVisibility(View.VISIBLE);
                // The colour resource is resolved to a colour int before being applied as a tint
                // filter over the label image.
                viewHolder.typeLabel.setColorFilter(ContextCompat.getColor(ctx, iconColor));
            } else {
                viewHolder.typeLabel.setVisibility(View.GONE);
            }

            // The lambda captures the bind-time position but reads horizontal and the listener
            // fields when tapped. A tap therefore goes to whichever listener fits the current
            // flag.
            viewHolder.cardView.setOnClickListener(v -> {
                if (horizontal) {
                    if (clickListener != null) {
                        clickListener.onItemClick(v, position);
                    }
                } else {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 gets a code-built FrameLayout and no inflated layout.
        if (i == 0) {
            return new AdViewHolder(new FrameLayout(viewGroup.getContext()));
        } else {
            // The layout depends on horizontal at creation time, so setHorizontal affects only
            // holders created after the call.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(horizontal ? horizontalLayoutRes : itemLayoutRes, viewGroup, false);
            return new ThemeViewHolder(itemView);
        }
    }

    public void setItems(List<Item> items) {
        this.items = items;
        // Rebinds the whole list; no per-item change events are sent.
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public Item getItem(int position) {
        // Throws when position is out of range or items is null, because it goes straight to the
        // list.
        return items.get(position);
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Null-tolerant GONE for views that a layout might not provide.
     */
    private void hide(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }
}
