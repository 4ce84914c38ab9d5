/*
 * Builds a vertical theme screen. Position 0 is a horizontal strip of theme types, position 1 is a
 * banner whose text comes from setSubtitle, and each later position shows one search result as a
 * priced theme card. It creates child adapters for types, top themes, tags and categories,
 * registers itself as their click listener, and forwards each click to one ThemeListener.
 * applyConfig refills the types, top themes and categories from a WallpapersConfig, while
 * applySearchResults refills the tags and result cards and redraws the list. Card pricing depends
 * on the free mode flag, the purchase state, reward settings and installed themes.
 */
package com.privolor.feature.themes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.data.Item;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.ThemeTransaction;
import com.privolor.data.WallpapersConfig;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.themes.ThemeItem;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.view.ResizableImageView;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ThemeTypeAdapter.ThemeTypeListener,
        TagAdapter.TagListener, CategoryAdapter.CategoryListener, ThemeListAdapter2.ItemClickListener{

    /**
     * The single outward callback, where every click from the child adapters and the cards ends
     * up.
     */
    public interface ThemeListener {
        void onThemeClick(ThemeItem theme, int position);
        void onTagClick(String tag);
        void onTypeClick(String type);
        void onCategoryClick(String tag);
    }

    /**
     * Both fields feed the banner at position 1 and are changed together by setSubtitle.
     */
    private boolean titleVisible;
    private String subtitle;

    /**
     * Filled only by applyConfig; onItemClick indexes it with the position reported by the top
     * themes row.
     */
    private List<Item> topThemes = new ArrayList<>();//top
    /**
     * Result cards start at adapter position 2, so search result index i is shown at position i +
     * 2.
     */
    private List<Item> searchResults = new ArrayList<>();

    private ThemeListener listener;
    private LayoutInflater inflater;
    private Context context;
    /**
     * When true, every card is treated as free and shows no pricing.
     */
    private boolean freeMode;

    private String baseUrl;
    private ThemeTypeAdapter themeTypeAdapter;
    private ThemeListAdapter2 themeRowAdapter;
    private TagAdapter tagAdapter;
    private CategoryAdapter categoryAdapter;

    public ThemeListAdapter(Context ctx, ThemeListener listener, boolean freeMode, boolean titleVisible) {
        this.context = ctx;
        this.listener = listener;
        this.inflater = LayoutInflater.from(ctx);
        this.freeMode = freeMode;
        baseUrl = ServerUrls.getLiveWallpaperUrl(ctx);
        this.titleVisible = titleVisible;

        // Passing locked = true makes every type chip draw in its coloured style whatever the
        // selection.
        themeTypeAdapter = new ThemeTypeAdapter(ctx, this,  true);

        // The top themes row starts empty and horizontal, and applyConfig later gives it items.
        themeRowAdapter = new ThemeListAdapter2(ServerUrls.getLiveWallpaperUrl(context), new ArrayList<>(0), freeMode );
        themeRowAdapter.setHorizontal(true);
        themeRowAdapter.setClickListener(this);

        tagAdapter = new TagAdapter(ctx, this);

        categoryAdapter = new CategoryAdapter(ServerUrls.getLiveWallpaperUrl(context), this);
    }

    /**
     * Shows or hides the banner's root and its three child views together, so a hidden banner
     * takes no space.
     */
    private void setRowVisible(ThemeListAdapter2.CountdownViewHolder holder, boolean visible){
        holder.root.setVisibility(visible?View.VISIBLE:View.GONE);
        holder.content.setVisibility(visible?View.VISIBLE:View.GONE);
        holder.title.setVisibility(visible?View.VISIBLE:View.GONE);

        holder.countdown.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void onTypeClick(String type) {
        if (listener != null){
            listener.onTypeClick(type);
        }
    }

    @Override
    public void onCategoryClick(String category) {
        if (listener != null){
            listener.onCategoryClick(category);
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed header rows plus one row per search result; with no results, the list still
        // shows the type strip and the banner.
        return searchResults.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never reused across positions.
        // onCreateViewHolder maps 0 and 1 to the header rows and every larger value to a theme
        // card.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // A fresh layout manager is needed on each bind because a LayoutManager can belong to only
        // one RecyclerView at a time.
        LinearLayoutManager hLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);

        if (holder instanceof ListHolder) {
            //row 'all types' list
            ListHolder listHolder = (ListHolder)holder;

            RecyclerView list = listHolder.list;
            // Setting the adapter again here picks up a themeTypeAdapter that applyConfig has
            // replaced.
            list.setAdapter(themeTypeAdapter);
            list.setLayoutManager(hLayoutManager);
        } else if (holder instanceof ThemeListAdapter2.CountdownViewHolder) {
            ThemeListAdapter2.CountdownViewHolder countdownHolder = (ThemeListAdapter2.CountdownViewHolder) holder;
            setRowVisible(countdownHolder, titleVisible);
            // Shows "-" when the subtitle is null or empty.
            countdownHolder.countdown.setText(subtitle!=null && !subtitle.isEmpty()?subtitle:"-");

        } else if (holder instanceof ThemeListAdapter2.ThemeViewHolder) {
            bindThemeItem((ThemeListAdapter2.ThemeViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three layouts are inflated on every call, and only the one matching viewType is
        // used.
        View row = inflater.inflate(R.layout.row_theme_list, parent, false);
        View count = inflater.inflate(R.layout.row_banner, parent, false);
        View item = inflater.inflate(R.layout.themes_list_item_clean, parent, false);

        if (viewType == 0){
            return new ListHolder(row);
        } else if(viewType == 1) {
            return new ThemeListAdapter2.CountdownViewHolder(count);
        } else {
            return new ThemeListAdapter2.ThemeViewHolder(item);
        }
    }

    public void setSubtitle(boolean titleVisible, String subtitle){
        this.titleVisible = titleVisible;
        this.subtitle = subtitle;

        // Only position 1 is redrawn, with the subtitle passed along as the change payload.
        notifyItemChanged(1, subtitle);
    }

    public void applyConfig(WallpapersConfig wpConfig){
        // A new types adapter is built rather than refreshed. It reaches the screen only when row
        // 0 is next bound, because this method does not notify this adapter.
        themeTypeAdapter = new ThemeTypeAdapter(context, this, true);

        themeTypeAdapter.setTypes(wpConfig.getThemeTypes());

        // Each AppAttrib is wrapped in a ThemeItem, keeping the config order.
        topThemes = new ArrayList<>();
        for (AppAttrib att : wpConfig.getTopThemes()) {
            ThemeItem item = new ThemeItem();
            item.attrib = att;
            topThemes.add(item);
        }

        themeRowAdapter.setItems(topThemes);

        categoryAdapter.setCategories(wpConfig.getThemeCategories());
    }

    public void applySearchResults(SearchWallpapersResult searchResult){
        tagAdapter = new TagAdapter(context, this);
        tagAdapter.setTags(searchResult.getTags());

        // The old list is replaced, not cleared, and notifyDataSetChanged then rebinds every row,
        // headers included.
        searchResults = new ArrayList<>();
        for (AppAttrib att : searchResult.getWallpapers()) {
            ThemeItem item = new ThemeItem();
            item.attrib = att;
            searchResults.add(item);

        }

        notifyDataSetChanged();
    }

    /**
     * Binds one search result onto a card. The parameter is the adapter position, and the local
     * position is the result index.
     */
    private void bindThemeItem(final ThemeListAdapter2.ThemeViewHolder holder, int Position){
        Item item = null;
        // the first two rows are the type list and the banner
        int position = Position - 2;

        // An index out of range, or any other failure from the list, leaves item null, and the
        // card is left as it was.
        try {
            item = searchResults.get(position);
        } catch (Exception e){

        }

        if (item != null) {
            ThemeItem i = (ThemeItem) item;

            holder.cardView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            if(holder.thumbnail instanceof ResizableImageView){
                ((ResizableImageView)holder.thumbnail).setDimensions(0,0);
            }

            String url;
            // Shared previews come from the shared upload base resolved by ServerUrls; all others
            // come from baseUrl plus "images/".
            if(i.attrib.shared_ct){
                url = ServerUrls.resolve("http://share.app.example/usersupload/ctshare/")+
                        i.attrib.preview_por;
            }else{
                url =  baseUrl + "images/" + i.attrib.preview_por;
            }

            final String ur = url;
            // Picasso scales the image to 240 by 373 only when the source is larger, and both
            // success and failure hide the spinner.
            Picasso.get().load(ur).resize(240, 373).onlyScaleDown().into(holder.thumbnail, new Callback() {
                @Override
                public void onSuccess() {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    holder.progressBar.setVisibility(View.GONE);

                }
            });

            // Clears any ad views a recycled holder may still carry, and hides the container.
            holder.adContainer.removeAllViews();
            holder.adContainer.setVisibility(View.GONE);

            // Removes the words "Live" and "Wallpaper" and trims the rest, so "Ocean Live
            // Wallpaper" shows as "Ocean".
            String adjusted = StringUtils.isEmpty(i.attrib.title)?"":
                    i.attrib.title.replace("Live", "").replace("Wallpaper", "").trim();
            if(holder.title != null) {
                holder.title.setText(adjusted);
                holder.title.setVisibility(View.VISIBLE);
            }

            CustomMainConfig cfg = CustomMainConfig.load();
            // With freeMode on, every card is free; otherwise only themes whose attrib is an image
            // are free.
            boolean isFree = !freeMode?(null != i.attrib && i.attrib.isImage()):true;
            Context ctx = holder.cardView.getContext();

            if (isFree) {
                holder.price.setVisibility(View.GONE);
                holder.priceStrikethrough.setVisibility(View.GONE);
                holder.discountedPrice.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.GONE);
                hideView(holder.videoIcon);
            } else {
                ThemeTransaction t = new ThemeTransaction(ctx, i.attrib.shortname);
                ThemeTransaction.PurchaseState state = t.getState();
                holder.price.setVisibility(View.VISIBLE);
                holder.gemIcon.setVisibility(View.VISIBLE);

                // A zero price or a Free purchase state hides all pricing and the video icon.
                if (i.attrib.price == 0 || state ==ThemeTransaction.PurchaseState.Free) {//free theme
                    holder.price.setText(ctx.getString(R.string.free));
                    holder.price.setVisibility(View.GONE);
                    holder.priceStrikethrough.setVisibility(View.GONE);
                    holder.discountedPrice.setVisibility(View.GONE);
                    holder.gemIcon.setVisibility(View.GONE);
                    hideView(holder.videoIcon);
                } else if (i.attrib.price == 30) {
                    holder.price.setVisibility(View.GONE);
                    holder.priceStrikethrough.setVisibility(View.GONE);
                    holder.discountedPrice.setVisibility(View.GONE);
                    holder.gemIcon.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                }
                else if(cfg.hidden && RewardUtils.isRewardEnabled(ctx) && cfg.level == 2){
                    holder.price.setVisibility(View.GONE);
                    holder.priceStrikethrough.setVisibility(View.GONE);
                    holder.discountedPrice.setVisibility(View.GONE);
                    holder.gemIcon.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.price.setText(String.valueOf(i.attrib.price));
                    hideView(holder.videoIcon);
                    // At level 1 the discounted price keeps a quarter, truncated: a price of 50
                    // gives 50 - 37.5 = 12.5, shown as 12.
                    if(cfg.hidden && RewardUtils.isRewardEnabled(ctx) && cfg.level == 1) {
                        holder.priceStrikethrough.setVisibility(View.VISIBLE);
                        holder.discountedPrice.setText(String.valueOf(((int)(i.attrib.price-i.attrib.price*0.75f))));
                        holder.discountedPrice.setVisibility(View.VISIBLE);
                    }
                }
            }

            // When ThemeFolderManager accepts the theme's shortname, all pricing and the video
            // icon are hidden, overriding the branches above.
            if(ThemeFolderManager.isShortnameThemeValid(ctx, i.attrib.shortname)){
                holder.price.setVisibility(View.GONE);
                holder.priceStrikethrough.setVisibility(View.GONE);
                holder.discountedPrice.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
            }

            // The theme recorded as the rewarded one is also shown without pricing, and an empty
            // record matches no theme.
            String ourTheme = RewardUtils.getRewardedTheme(ctx);
            if (StringUtils.isNotEmpty(ourTheme)&&i.attrib.shortname.equals(ourTheme)){
                holder.price.setVisibility(View.GONE);
                holder.priceStrikethrough.setVisibility(View.GONE);
                holder.discountedPrice.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
            }

            int crownIconVisibility = i.attrib.isPremium() ? View.VISIBLE : View.GONE;
            holder.crownIcon.setVisibility(crownIconVisibility);

            holder.price.setVisibility(View.GONE);
            holder.gemIcon.setVisibility(View.GONE);
            hideView(holder.videoIcon);

            int toLoadBgColor = -1;
            // Maps the type string to a tint for the type label. "3dscene" and "unity" share the
            // interactive colour, and any other value gets the default.
            switch (i.attrib.getType()) {
                case "parallax2d":
                    toLoadBgColor = R.color.type_2d_parallax_bg;
                    break;
                case "parallax3d":
                    toLoadBgColor = R.color.type_3d_parallax_bg;
                    break;
                case "3dscene":
                    toLoadBgColor = R.color.type_3d_interactive_bg;
                    break;
                case "unity":
                    toLoadBgColor = R.color.type_3d_interactive_bg;
                    break;
                case "video":
                    toLoadBgColor = R.color.type_video_bg;
                    break;
                case "image":
                    toLoadBgColor = R.color.type_image_bg;
                    break;
                default:
                    toLoadBgColor = R.color.type_default_bg;
            }
            holder.typeLabel.setColorFilter(ContextCompat.getColor(ctx, toLoadBgColor));

            Item finalI = item;
            // The click reports the result index, not the adapter position: for adapter position
            // 5, the listener gets index 3.
            holder.cardView.setOnClickListener(v -> {
                if (listener != null){
                    listener.onThemeClick((ThemeItem) finalI, position);
                }
            });
        }
    }

    /**
     * Handles a layout that lacks the view by skipping null.
     */
    private void hideView(View v){
        if (v != null){
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTagClick(String tag) {
        if (listener != null){
            listener.onTagClick(tag);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        if (listener != null){
            listener.onThemeClick((ThemeItem) topThemes.get(pos), pos);
        }
    }
}
