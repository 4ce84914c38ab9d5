/*
 * Binds a list of theme entries to carousel rows, where each row shows a Picasso thumbnail and a
 * looping Kohii-managed video, plus price, unlock and premium markers. setItems fills the adapter,
 * and onBindViewHolder wraps each entry in a VideoCarouselItem to get its image, video and
 * pricing. Each holder is registered as the playback's artwork hint listener, so playback state,
 * not binding, decides whether the thumbnail or the player is on screen.
 */
package com.privolor.feature.themes_carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Picasso;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

public class ThemeCarouselAdapter extends RecyclerView.Adapter<ThemeCarouselAdapter.ItemViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Every row is inflated from this one layout, whatever its view type.
     */
    int layoutRes;
    private List<AppAttrib> items = new ArrayList<>();
    /**
     * Colors are resolved once in the constructor, so binding does not look them up for each row.
     */
    private int textPrimaryColor;
    private int textPinkColor;
    private int backgroundColor;
    private Kohii kohii;

    public ThemeCarouselAdapter(Context context, int layoutRes, Kohii kohii) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.textPrimaryColor = ContextCompat.getColor(context, R.color.colorTextPrimary);
        this.textPinkColor = ContextCompat.getColor(context, R.color.text_pink);
        this.backgroundColor = ContextCompat.getColor(context, R.color.background_color_lw);
        this.kohii = kohii;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int ignored) {
        View view = inflater.inflate(layoutRes, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * The adapter copies the given entries into its own list, so later changes to the caller's
     * list do not affect it. A null argument makes addAll throw, after the old items are already
     * cleared.
     */
    public void setItems(List<AppAttrib> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        AppAttrib data = items.get(position);

        VideoCarouselItem video = VideoCarouselItem.create(context, data);
        Picasso.get().load(video.getImageUrl()).into(holder.thumbnail);
        // The shutter covers the video surface until the first frame, so it shows this background
        // color instead of black.
        holder.playerView.setShutterBackgroundColor(this.backgroundColor);
        // REPEAT_MODE_ONE loops the single clip. Passing the holder as artwork hint listener lets
        // onArtworkHint swap thumbnail and player for this row.
        kohii.setUp(video.getVideoUrl(), options -> {
            options.setRepeatMode(Player.REPEAT_MODE_ONE);
            options.setArtworkHintListener(holder);
            return null;
        }).bind(holder.playerView, null);

        // price label and unlock icons
        switch (video.getPricingType()) {
            case FREE:
                holder.videoIcon.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.VISIBLE);
                holder.priceView.setText(context.getString(R.string.free));
                holder.priceView.setTextColor(textPinkColor);
                holder.priceView.setVisibility(View.VISIBLE);
                break;
            case GEMS:
                holder.videoIcon.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.VISIBLE);
                holder.priceView.setText(video.getAppAttrib().price + "");
                holder.priceView.setTextColor(textPrimaryColor);
                holder.priceView.setVisibility(View.VISIBLE);
                break;
            case VIDEO:
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.gemIcon.setVisibility(View.GONE);
                holder.priceView.setText(context.getString(R.string.unlock_video));
                holder.priceView.setTextColor(textPrimaryColor);
                holder.priceView.setVisibility(View.VISIBLE);
                break;
        }

        // The row counts as unlocked when the item's app is reported installed. Its label is kept
        // INVISIBLE rather than GONE, so it still takes up layout space.
        boolean isUnlocked = video.isAppInstalled(context);
        if (isUnlocked) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.gemIcon.setVisibility(View.GONE);
            holder.priceView.setText(context.getString(R.string.unlocked));
            holder.priceView.setTextColor(textPrimaryColor);
            holder.priceView.setVisibility(View.INVISIBLE);
        }
        boolean isPremiumPurchased = AppPreferences.isPremiumPurchased(context);
        boolean isPremiumContent = data.isPremium();
        // The premium marker follows only the entry's own flag, whether or not premium was
        // purchased.
        if (isPremiumContent) {
            holder.premiumView.setVisibility(View.VISIBLE);
        } else {
            holder.premiumView.setVisibility(View.GONE);
        }
        // This chain sets the visibility of both icons and the price on every path, so it decides
        // what is shown. With premium purchased or premium content, all three are hidden.
        // Otherwise an app that is not installed gets the video unlock label, even for a FREE or
        // GEMS item. An installed one keeps the invisible "unlocked" text.
        if (isPremiumPurchased || isPremiumContent) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.gemIcon.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.GONE);
        } else if (!video.isAppInstalled(context)) { //not unlocked
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.gemIcon.setVisibility(View.GONE);
            holder.priceView.setText(context.getString(R.string.unlock_video));
            holder.priceView.setTextColor(textPrimaryColor);
            holder.priceView.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
            holder.gemIcon.setVisibility(View.GONE);
            holder.priceView.setText(context.getString(R.string.unlocked));
            holder.priceView.setTextColor(textPrimaryColor);
            holder.priceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each holder listens to its own playback, so artwork hints change only the views of its row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements Playback.ArtworkHintListener {
        TextView priceView;
        ImageView gemIcon;
        ImageView videoIcon;
        ImageView thumbnail;
        PlayerView playerView;
        View premiumView;
        View premiumBadge;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.playerView = itemView.findViewById(R.id.item_gallery_video);
            this.thumbnail = itemView.findViewById(R.id.item_gallery_image);
            this.gemIcon = itemView.findViewById(R.id.icon_gem);
            this.videoIcon = itemView.findViewById(R.id.icon_video);
            this.priceView = itemView.findViewById(R.id.price);
            this.premiumView = itemView.findViewById(R.id.premium);
            this.premiumBadge = itemView.findViewById(R.id.bg_ic_premium);

            // The frame inside the PlayerView keeps a fixed height and takes its width from the
            // video's aspect ratio.
            AspectRatioFrameLayout playerContainer = playerView.findViewById(R.id.exo_content_frame);
            playerContainer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }


        /**
         * When artwork is hinted, the thumbnail and premium badge appear and the player is
         * removed. When it is not, the swap waits for STATE_READY, so a buffering clip keeps
         * showing whatever was already visible.
         */
        @Override
        public void onArtworkHint(boolean showArtwork, long durationMs, int state) {
            // swaps the thumbnail and the player depending on the artwork hint
            if (showArtwork) {
                thumbnail.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                premiumBadge.setVisibility(View.VISIBLE);
            } else {
                if (state == Player.STATE_READY) {
                    thumbnail.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    premiumBadge.setVisibility(View.GONE);
                }
            }
        }
    }

}
