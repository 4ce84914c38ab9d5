/*
 * Shows the wallpapers of the first category as cards in a RecyclerView. Empty slots show an
 * add-new entry; filled slots show a preview, a selection mark, a custom-type icon and delete and
 * share actions. Each bind sets visibility for that card and wires click handlers that pass the
 * bound wallpaper to the listener. Previews load through one Picasso instance shared by all
 * adapters of this class.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.privolor.livewallpaperpro.R;

import java.util.List;

public class LocalWallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only the first category's list is kept; other categories passed in are not shown.
     */
    private List<LiveWallpaper> wallpapers;
    private LocalWallpaperAdapter2.LocalWallpaperListener actionListener;
    private Typeface typeface;
    private Context context;
    private Picasso picasso;
    /**
     * Static, so the first adapter builds it and later adapters reuse it, along with the listener
     * from that first build.
     */
    private static Picasso sharedPicasso;
    private final Picasso.Listener errorListener = (picasso, uri, exception) -> {
    };


    public LocalWallpaperAdapter(Context context, List<LiveWallpaperCategory> categories, LocalWallpaperAdapter2.LocalWallpaperListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;

        // categories must hold at least one entry, since get(0) throws on an empty list.
        wallpapers = categories.get(0).wallpapers;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        // One shared Picasso instance is built once on the application context, not the passed
        // context, and carries the error listener.
        if (sharedPicasso == null) {
            sharedPicasso = new Picasso.Builder(context.getApplicationContext())
                    .listener(errorListener)
                    .build();
        }
        picasso = sharedPicasso;
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LiveWallpaper w = wallpapers.get(position);
        // A null entry returns at once, so the holder keeps whatever its previous bind set.
        if (w == null) {
            return;
        }

        WallpaperViewHolder vh = (WallpaperViewHolder) holder;
        boolean isCustom = w.isCustom();
        boolean isEmpty = w.isEmpty();

        // The add-new text is set only for empty slots; on filled cards its container is hidden
        // below anyway.
        if (isEmpty) {
            vh.addNewText.setText("DOWNLOAD NEW");
        }

        // The type icon shows only for custom wallpapers that are not empty slots; the switch
        // below picks its image from the custom type.
        vh.customTypeIcon.setVisibility(isCustom && !isEmpty ? View.VISIBLE : View.GONE);
        switch (w.getCustomType()) {
            case Video:
                vh.customTypeIcon.setImageResource(R.drawable.ic_gallerytab_video);
                break;
            case Slideshow:
                vh.customTypeIcon.setImageResource(R.drawable.ic_gallerytab_slideshow);
                break;
            case Parallax2D:
                vh.customTypeIcon.setImageResource(R.drawable.ic_gallerytab_parallax);
                break;
            case Image:
                vh.customTypeIcon.setImageResource(R.drawable.ic_gallerytab_image);
                break;
            default:
                break;
        }
        vh.editCustom.setVisibility(View.GONE);
        // An empty slot shows the add-new container and hides the actions; a filled card does the
        // opposite.
        vh.addNewContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The share button goes together with its label.
        ((View) vh.shareButton.getParent()).setVisibility(isCustom ? View.VISIBLE : View.GONE);
        vh.actionsContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Selection is checked against the context on each bind, so the mark follows the current
        // selection when the card is rebound.
        boolean isSelected = w.isSelected(context);
        vh.selectedIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // The preview is first reset to the default image, so a recycled card never shows an
        // earlier wallpaper's preview while loading. Empty slots keep the default image.
        vh.preview.setImageResource(R.drawable.wallpaper_preview);
        if (!isEmpty) {
            loadPreview(w.previewImageUri(), vh.preview);
        }

        bindActions(vh, w);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.local_wallpaper_card_elevated, parent, false);
        return new WallpaperViewHolder(view);
    }


    /**
     * Replaces only the list reference and does not notify the adapter, so the cards on screen
     * change only after a separate notify call.
     */
    public void setCategories(List<LiveWallpaperCategory> categories) {
        wallpapers = categories.get(0).wallpapers;
    }

    /**
     * Returns false for every position, so no card spans a full row.
     */
    public boolean isFullSpan(int pos) {
        return false;
    }

    public class WallpaperViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        View addNewContainer;
        TextView addNewText;
        View actionsContainer;
        ImageView selectedIcon;
        ImageView customTypeIcon;
        TextView editCustom;
        ImageButton deleteButton;
        ImageButton shareButton;

        WallpaperViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.local_wallpaper_card_preview);
            addNewContainer = itemView.findViewById(R.id.layout_add_new_container);
            addNewText = itemView.findViewById(R.id.layout_add_new_text);
            addNewText.setTypeface(typeface);
            customTypeIcon = itemView.findViewById(R.id.local_wallpaper_card_icon_custom_type);
            selectedIcon = itemView.findViewById(R.id.local_wallpaper_card_icon_selected);
            actionsContainer = itemView.findViewById(R.id.local_wallpaper_card_actions_container);
            editCustom = itemView.findViewById(R.id.local_wallpaper_card_edit_custom);
            deleteButton = itemView.findViewById(R.id.local_wallpaper_card_delete);
            shareButton = itemView.findViewById(R.id.local_wallpaper_card_share);
        }

    }


    private void bindActions(WallpaperViewHolder vh, LiveWallpaper wallpaperData) {

        // Listeners are set on every bind and capture this wallpaper, so a recycled holder's
        // buttons act on its current item. On an empty slot, the preview asks to create a custom
        // wallpaper or to install a new one, depending on whether the slot is custom.
        if (wallpaperData.isEmpty()) {
            vh.preview.setOnClickListener(v -> {
                // Clicks are ignored when no listener was given; the other handlers below check
                // the same way.
                if (actionListener == null)
                    return;

                if (wallpaperData.isCustom())
                    actionListener.onCreateNewCustomWallpaper();
                else
                    actionListener.onInstallNewWallpaper();
            });
        } else {
            vh.preview.setOnClickListener(v -> {
                if (actionListener == null)
                    return;

                actionListener.onSelectWallpaper(wallpaperData);
            });
        }

        vh.deleteButton.setOnClickListener(v -> {
            if (actionListener == null)
                return;

            actionListener.onDeleteWallpaper(wallpaperData);
        });

        vh.shareButton.setOnClickListener(v -> {
            if (actionListener == null)
                return;

            actionListener.onShareWallpaper(wallpaperData);
        });

    }

    private void loadPreview(Uri uri, ImageView destinationView) {
        // fit() scales the image to the view's measured size, so Picasso waits for layout before
        // loading into the view.
        picasso.load(uri).fit()
                .into(destinationView);
    }
}
