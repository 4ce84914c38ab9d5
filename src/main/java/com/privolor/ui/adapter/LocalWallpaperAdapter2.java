/*
 * Flattens wallpaper categories into one list in which each category contributes a header row
 * followed by one card per wallpaper. categoryIndex maps each header's flat position to its
 * category. getItemViewType, getCategoryAt and getWallpaperAt all resolve positions through it, so
 * setCategories rebuilds it along with the list. Cards show a preview loaded through one shared
 * Picasso instance, plus type and selection icons. Each card shows either an add-new prompt for
 * empty entries or delete and share actions, and all of these are reported through
 * LocalWallpaperListener.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.data.LiveWallpaper;
import com.privolor.data.LiveWallpaperCategory;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.livewallpaperpro.R;

import java.util.List;

public class LocalWallpaperAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed to the Picasso builder; its body ignores every error it receives.
     */
    private final Picasso.Listener picassoErrorListener = (picasso, uri, exception) -> {
    };
    private static Picasso sharedPicasso;
    private Picasso picasso;
    private Typeface typeface;
    private String downloadNewLabel;
    private String createNewLabel;
    private LocalWallpaperListener listener;
    private Context context;

    /**
     * Keys are the flat positions of header rows. SparseArray keeps them sorted, and
     * getWallpaperAt relies on that order.
     */
    private SparseArray<LiveWallpaperCategory> categoryIndex;
    private List<LiveWallpaperCategory> categories;


    public LocalWallpaperAdapter2(Context context, List<LiveWallpaperCategory> categories, LocalWallpaperListener listener) {
        this.context = context;
        this.listener = listener;
        setCategories(categories);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        downloadNewLabel = "DOWNLOAD NEW";
        createNewLabel = "CREATE NEW";
        // Built once on the application context and shared by all adapters, so the loader does not
        // hold on to an Activity; every load reports errors to picassoErrorListener.
        if (sharedPicasso == null) {
            sharedPicasso = new Picasso.Builder(context.getApplicationContext())
                    .listener(picassoErrorListener)
                    .build();
        }
        picasso = sharedPicasso;
    }

    /**
     * Finds the category whose header comes before position and returns the wallpaper just past
     * that header. E.g. with categories of 2 and 3 wallpapers the headers sit at 0 and 3. Position
     * 4 fails the first range, 0 to 3, and falls to the last category, giving index 4 - 3 - 1 = 0.
     * Position 1 matches the first range and gives index 0.
     */
    private LiveWallpaper getWallpaperAt(int position) {
        int catIndex = -1;
        int size = categoryIndex.size();
        for (int i = 0; i < size; ++i) {
            int categoryPosition = categoryIndex.keyAt(i);
            // Only categories other than the last are tested against a range; the last takes any
            // position not matched before it.
            if (i + 1 < size) {
                int nextCategoryPosition = categoryIndex.keyAt(i + 1);
                if (categoryPosition < position && position < nextCategoryPosition) {
                    catIndex = i;
                    break;
                }
            } else {
                catIndex = i;
            }
        }

        // Reached only when categoryIndex is empty, since the last iteration always sets catIndex
        // when no earlier range matched.
        if (catIndex != -1) {
            int categoryPosition = categoryIndex.keyAt(catIndex);
            int indexInCategory = position - categoryPosition - 1;
            return categories.get(catIndex).wallpapers.get(indexInCategory);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        // Each category counts its wallpapers plus one header row, matching the offsets in
        // buildCategoryIndex; e.g. sizes 2 and 3 give 7 rows.
        int size = 0;
        for (LiveWallpaperCategory category : categories) {
            size += (category.wallpapers.size() + 1);
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it is a key in categoryIndex; 0 and 1 are the types
        // onCreateViewHolder switches on.
        int index = categoryIndex.indexOfKey(position);
        if (index >= 0) {
            return 0; // header
        } else {
            return 1; // wallpaper
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        boolean isHeader = getItemViewType(index) == 0;
        if (isHeader) {
            LiveWallpaperCategory category = getCategoryAt(index);
            ((HeaderViewHolder)holder).titleText.setText(category.name);
            return;
        }
        LiveWallpaper wallpaper = getWallpaperAt(index);
        // The card is left as it was recycled when no wallpaper is found.
        if (wallpaper == null) {
            return;
        }

        WallpaperCardHolder wallpaperCardHolder = (WallpaperCardHolder) holder;
        boolean isCustomWallpaper = wallpaper.isCustom();
        boolean isEmptyWallpaper = wallpaper.isEmpty();
        // Empty entries are placeholders for adding: custom ones read CREATE NEW and the others
        // DOWNLOAD NEW.
        if (isEmptyWallpaper) {
            String text = isCustomWallpaper ? createNewLabel : downloadNewLabel;
            wallpaperCardHolder.addNewText.setText(text);
        }
        // The type icon shows only for custom wallpapers that have content.
        wallpaperCardHolder.customTypeIcon.setVisibility(isCustomWallpaper && !isEmptyWallpaper ? View.VISIBLE : View.GONE);

        int iconVideo = R.drawable.ic_local_video;
        int iconSlideshow = R.drawable.ic_local_slideshow;
        int iconParallax = R.drawable.ic_local_parallax;
        // Read on every bind, so the icon set follows the current flag.
        boolean isNewDesign = DetailLayoutConfig.fetch().flagE;
        if (isNewDesign) {
            iconVideo = R.drawable.ic_gallerytab_video;
            iconSlideshow = R.drawable.ic_gallerytab_slideshow;
            iconParallax = R.drawable.ic_gallerytab_parallax;
        }

        switch(wallpaper.getCustomType()) {
            case Video:
                wallpaperCardHolder.customTypeIcon.setImageResource(iconVideo);
                break;
            case Slideshow:
                wallpaperCardHolder.customTypeIcon.setImageResource(iconSlideshow);
                break;
            case Parallax2D:
                wallpaperCardHolder.customTypeIcon.setImageResource(iconParallax);
                break;
            // The Image type uses the same icon in both designs.
            case Image:
                wallpaperCardHolder.customTypeIcon.setImageResource(R.drawable.ic_gallerytab_image);
                break;
        }

        wallpaperCardHolder.editCustomText.setVisibility(View.GONE);
        wallpaperCardHolder.addNewContainer.setVisibility(isEmptyWallpaper ? View.VISIBLE : View.GONE);
        // The share button goes together with its label.
        ((View) wallpaperCardHolder.shareButton.getParent()).setVisibility(isCustomWallpaper ? View.VISIBLE : View.GONE);
        // Empty cards show the add prompt in place of the action bar.
        wallpaperCardHolder.actionsContainer.setVisibility(isEmptyWallpaper ? View.GONE : View.VISIBLE);
        boolean selected = wallpaper.isSelected(context);
        wallpaperCardHolder.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        // Reset to the placeholder first so a recycled card never shows the previous preview;
        // empty cards keep the placeholder.
        wallpaperCardHolder.previewImage.setImageResource(R.drawable.wallpaper_preview);
        if (!isEmptyWallpaper) {
            loadPreview(wallpaper.previewImageUri(), wallpaperCardHolder.previewImage);
        }

        // Set on every bind so the handlers refer to this wallpaper and not to one bound earlier
        // to the same holder.
        setCardActions(wallpaperCardHolder, wallpaper);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers reuse the platform one-line list item and its text1 view.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_wallpaper_card, parent, false);
            return new WallpaperCardHolder(view);
        }
    }

    /**
     * SparseArray.get returns null for any position that is not a header key.
     */
    private LiveWallpaperCategory getCategoryAt(int position) {
        return categoryIndex.get(position);
    }

    public boolean isHeaderPosition(int index) {
        return getItemViewType(index) == 0;
    }

    /**
     * Gives each category the flat position of its header and advances by its wallpapers plus one;
     * e.g. sizes 2, 0 and 3 give headers at 0, 3 and 4.
     */
    private SparseArray<LiveWallpaperCategory> buildCategoryIndex(List<LiveWallpaperCategory> categories) {
        SparseArray<LiveWallpaperCategory> map= new SparseArray<>(categories.size());
        int index = 0;
        for (LiveWallpaperCategory category : categories) {
            map.put(index, category);
            index += category.wallpapers.size() + 1;
        }
        return map;
    }

    /**
     * No notify method is called here, so the list redraws only after a separate notification.
     */
    public void setCategories(List<LiveWallpaperCategory> categories) {
        this.categories = categories;
        this.categoryIndex = buildCategoryIndex(this.categories);
    }

    private void setCardActions(WallpaperCardHolder holder, LiveWallpaper wallpaper) {
        // Empty cards open creation or installation depending on whether they are custom; cards
        // with content select the wallpaper.
        if (wallpaper.isEmpty()) {
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) {
                        return;
                    }
                    if (wallpaper.isCustom()) {
                        listener.onCreateNewCustomWallpaper();
                    } else {
                        listener.onInstallNewWallpaper();
                    }
                }
            });
        } else {
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) {
                        return;
                    }
                    listener.onSelectWallpaper(wallpaper);
                }
            });
        }
        // Delete and share handlers are set even on empty cards, whose action bar is hidden.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onDeleteWallpaper(wallpaper);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onShareWallpaper(wallpaper);
            }
        });
        holder.sizeText.setVisibility(View.GONE);
    }

    private void loadPreview(Uri uri, ImageView view) {
        // fit() defers the load until the view is measured and scales the image to that size.
        picasso.load(uri).fit().into(view);
    }

    public class WallpaperCardHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        View addNewContainer;
        TextView addNewText;
        ImageView customTypeIcon;
        ImageView selectedIcon;
        View actionsContainer;
        TextView editCustomText;
        TextView sizeText;
        ImageButton deleteButton;
        ImageButton shareButton;

        WallpaperCardHolder(View view) {
            super(view);
            previewImage = view.findViewById(R.id.local_wallpaper_card_preview);
            addNewContainer = view.findViewById(R.id.layout_add_new_container);
            addNewText = view.findViewById(R.id.layout_add_new_text);
            // The typeface from the adapter constructor is applied once when the holder is made,
            // not on each bind.
            addNewText.setTypeface(typeface);
            customTypeIcon = view.findViewById(R.id.local_wallpaper_card_icon_custom_type);
            selectedIcon = view.findViewById(R.id.local_wallpaper_card_icon_selected);
            actionsContainer = view.findViewById(R.id.local_wallpaper_card_actions_container);
            editCustomText = view.findViewById(R.id.local_wallpaper_card_edit_custom);
            sizeText = view.findViewById(R.id.local_wallpaper_card_size);
            deleteButton = view.findViewById(R.id.local_wallpaper_card_delete);
            shareButton = view.findViewById(R.id.local_wallpaper_card_share);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        HeaderViewHolder(View view) {
            super(view);
            titleText = view.findViewById(android.R.id.text1);
            titleText.setTypeface(typeface);
            // The size is in scaled pixels, the default unit of TextView.setTextSize.
            titleText.setTextSize(16);
        }
    }

    /**
     * Taps on empty cards call one of the two creation methods instead of onSelectWallpaper.
     */
    public interface LocalWallpaperListener {
        void onSelectWallpaper(LiveWallpaper wallpaper);
        void onDeleteWallpaper(LiveWallpaper wallpaper);
        void onShareWallpaper(LiveWallpaper wallpaper);
        void onInstallNewWallpaper();
        void onCreateNewCustomWallpaper();
    }
}
