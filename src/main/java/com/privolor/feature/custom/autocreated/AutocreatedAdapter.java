/*
 * Binds LiveWallpaper entries to horizontally spaced cards. Each card shows a preview image, a
 * type icon, an effect overlay and save and delete buttons, or a progress state for entries whose
 * isEmpty() returns true. The list is set or grown through setWallpapers and addPlaceholder, and
 * each of these refreshes the whole list. onBindViewHolder then sets the card margins, picks icons
 * from the entry's shortName prefix, loads the preview through one Picasso shared by all adapters,
 * and forwards clicks to the WallpaperActionListener.
 */
package com.privolor.feature.custom.autocreated;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.data.LiveWallpaper;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class AutocreatedAdapter extends RecyclerView.Adapter<AutocreatedAdapter.WallpaperViewHolder> {

    /**
     * Holds the list passed to setWallpapers itself rather than a copy, so addPlaceholder and
     * callers of getWallpapers change the same list the adapter shows.
     */
    private List<LiveWallpaper> wallpapers = new ArrayList<>();
    private Context context;
    private Picasso picasso;
    private static Picasso sharedPicasso;
    /**
     * Ignores image load failures; because it is attached to the shared Picasso, a failed preview
     * raises nothing here.
     */
    private final Picasso.Listener pictureErrorListener = (picasso, uri, exception) -> {
    };
    /**
     * May be null; every click handler checks it before calling.
     */
    private WallpaperActionListener listener;

    public AutocreatedAdapter(Context context, WallpaperActionListener listener) {
        this.context = context;
        this.listener = listener;
        // One Picasso for all instances, built on the application context, so it does not hold the
        // caller's Context.
        if (sharedPicasso == null) {
            sharedPicasso = new Picasso.Builder(context.getApplicationContext()).listener(pictureErrorListener).build();
        }
        this.picasso = sharedPicasso;
    }

    @Override
    public void onBindViewHolder(WallpaperViewHolder holder, final int position) {

        LiveWallpaper wallpaper = wallpapers.get(position);
        if (wallpaper == null) {
            return;
        }
        // Starts from the card's current constraints and changes only its margins before applying
        // them back.
        ConstraintSet cset = new ConstraintSet();
        cset.clone(holder.root);
        // Outer edges of the row get 16dp and gaps between cards get 6dp. With five items,
        // position 0 gets a 16dp start margin, positions 1 to 3 get a 6dp start margin, and
        // position 4 gets a 6dp start plus a 16dp end margin. A single item only takes the first
        // branch, so it gets no 16dp end margin.
        int startEndSpacing = (int) DisplayUtils.dpToPx(16, context);
        int middleSpacing = (int) DisplayUtils.dpToPx(6, context);
        if (position == 0) cset.setMargin(R.id.card, 6, startEndSpacing); //START
        else {
            if (position == wallpapers.size()-1) {
                cset.setMargin(R.id.card, 6, middleSpacing); //START
                cset.setMargin(R.id.card, 7, startEndSpacing); //END
            }
            else cset.setMargin(R.id.card, 6, middleSpacing); //START
        }
        // Without applyTo, the margins set on the ConstraintSet would not reach the layout.
        cset.applyTo(holder.root);

        // Empty entries show only the progress group, hide the buttons, and return before any
        // preview load or click listener is set.
        if (wallpaper.isEmpty()) {
            holder.typeGroup.setVisibility(View.GONE);
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.typeIcon.setImageResource(R.drawable.ic_gallerytab_slideshow);
            holder.saveButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            return;
        } else {
            holder.typeGroup.setVisibility(View.VISIBLE);
            holder.progressGroup.setVisibility(View.GONE);
            holder.saveButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        // The type comes from the shortName prefix; when no prefix matches, the type the entry
        // already holds is used.
        if (wallpaper.shortName.startsWith("custom_video_")) wallpaper.setCustomType(LiveWallpaper.CustomType.Video);
        if (wallpaper.shortName.startsWith("custom_slideshow_")) wallpaper.setCustomType(LiveWallpaper.CustomType.Slideshow);
        if (wallpaper.shortName.startsWith("custom_parallax_")) wallpaper.setCustomType(LiveWallpaper.CustomType.Parallax2D);
        if (wallpaper.shortName.startsWith("custom_image_")) wallpaper.setCustomType(LiveWallpaper.CustomType.Image);
        // Only Slideshow and Image set an overlay drawable; Video and Parallax2D leave vfxOverlay
        // untouched.
        switch (wallpaper.getCustomType()) {
            case Video: holder.typeIcon.setImageResource(R.drawable.ic_gallerytab_video); break;
            case Slideshow: {
                holder.typeIcon.setImageResource(R.drawable.ic_gallerytab_slideshow);
                holder.vfxOverlay.setImageResource(R.drawable.img_dusoverlay);
                break;
            }
            case Parallax2D: holder.typeIcon.setImageResource(R.drawable.ic_gallerytab_parallax); break;
            case Image: {
                holder.typeIcon.setImageResource(R.drawable.ic_gallerytab_image);
                holder.vfxOverlay.setImageResource(R.drawable.img_heartsoverlay);
                break;
            }
        }
        loadPreview(wallpaper.previewImageUri(), holder.previewImage);

        // The lambdas capture this entry object rather than the position, and check isEmpty()
        // again at click time.
        holder.saveButton.setOnClickListener(v -> {
            if (!wallpaper.isEmpty() && listener != null) listener.onSave(wallpaper);
        });
        holder.deleteButton.setOnClickListener(v -> {
            if (!wallpaper.isEmpty() && listener != null) listener.onDeleteWallpaper(wallpaper);
        });
        holder.previewImage.setOnClickListener(v -> {
            if (!wallpaper.isEmpty() && listener != null) listener.onPreview(wallpaper);
        });
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_autocreated_wallpaper, parent, false);
        return new WallpaperViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    /**
     * Returns the live list; changes made through it show only after the caller triggers a notify
     * call.
     */
    public List<LiveWallpaper> getWallpapers() {
        return wallpapers;
    }

    public void setWallpapers(List<LiveWallpaper> wallpapers) {
        // Calling size() makes a null argument throw here, before the field is replaced.
        wallpapers.size();
        this.wallpapers = wallpapers;
        notifyDataSetChanged();
    }

    /**
     * When add is true, appends a new default LiveWallpaper to whichever list setWallpapers last
     * stored, so that list must support add. False does nothing beyond creating a list if none
     * exists.
     */
    public void addPlaceholder(boolean add) {
        if (wallpapers == null) wallpapers = new ArrayList<>();
        if (add) {
            wallpapers.add(new LiveWallpaper());
            notifyDataSetChanged();
        }
    }

    public interface WallpaperActionListener {
        void onSave(LiveWallpaper wallpaper);
        void onPreview(LiveWallpaper wallpaper);
        void onDeleteWallpaper(LiveWallpaper wallpaper);
    }

    /**
     * fit() scales the image to the ImageView's measured size, so Picasso waits for the view to be
     * laid out before loading.
     */
    private void loadPreview(Uri uri, ImageView preview) {
        picasso.load(uri).fit().into(preview);
    }

    /**
     * Looks up the card's views once per inflated layout, so binding only reads these fields.
     */
    public class WallpaperViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout root;
        View saveButton;
        View deleteButton;
        ImageView previewImage;
        ImageView vfxOverlay;
        ImageView typeIcon;
        Group typeGroup;
        Group progressGroup;

        WallpaperViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            view.findViewById(R.id.card);
            typeGroup = view.findViewById(R.id.typeGroup);
            previewImage = view.findViewById(R.id.autocreated_wlp_preview);
            vfxOverlay = view.findViewById(R.id.vfxOverlay);
            typeIcon = view.findViewById(R.id.autocreated_wlp_type_icon);
            view.findViewById(R.id.autocreated_wlp_vfx);
            saveButton = view.findViewById(R.id.autocreated_wlp_save);
            deleteButton = view.findViewById(R.id.autocreated_wlp_delete);
            progressGroup = view.findViewById(R.id.progress);
        }

    }
}
