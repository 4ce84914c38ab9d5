/*
 * Feeds a RecyclerView with caller theme cards, each showing a preview image and an active badge,
 * or a native ad in place of the image for entries flagged as ads. Binding reads the saved theme
 * and the caller-enabled flag from CallerSettings, plus, for non-default themes, whether the theme
 * folder exists, to decide the badge. Clicks on theme cards go to the listener set through
 * setClickListener, along with their position. Every position has its own view type, so holders
 * are reused only at the same position.
 */
package com.privolor.caller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.NativeAd;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.OnItemClickListener;

import java.util.List;

public class CallerThemesAdapter extends RecyclerView.Adapter<CallerThemesAdapter.ThemeViewHolder> {

    /**
     * Ad content for ad rows; while it is null or empty, ad rows are left unbound.
     */
    private NativeAdHolder2 adState;
    private List<CallerTheme> themes;
    private Context context;

    private OnItemClickListener clickListener;

    CallerThemesAdapter(Context context, List<CallerTheme> themes) {
        this.context = context;
        this.themes = themes;
    }

    void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, final int position) {
        CallerTheme theme = themes.get(position);

        if (theme.isAd) {
            // Returns before the click listener is attached, so ad rows never report clicks.
            bindNativeAd(holder);
            return;
        }
        // Resets the ad container and image, which an ad bind changes, before a theme is shown.
        holder.adContainer.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        String selectedTheme = CallerSettings.getSelectedCallerTheme(context);
        if (theme.isDefault) {
            bindDefaultTheme(holder, selectedTheme);
        } else {
            bindTheme(holder, selectedTheme, theme);
        }

        // The lambda keeps the position from this bind, which stays correct because a holder is
        // only ever rebound at the same position.
        holder.card.setOnClickListener(view -> {
            if (clickListener != null)
                clickListener.onItemClick(view, position);
        });
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.caller_themes_item, parent, false);
        return new ThemeViewHolder(view);
    }

    private void bindNativeAd(ThemeViewHolder holder) {
        // Facebook takes precedence when both ad types are present; with neither, the image and
        // badge are still hidden and the container is left as it was.
        if (adState == null || adState.isEmpty) {
            return;
        }
        holder.image.setVisibility(View.INVISIBLE);
        holder.activeBadge.setVisibility(View.INVISIBLE);

        if (adState.hasFacebookAd()) {
            showFacebookAd(holder.adContainer, adState.facebookAd);
        } else if (adState.hasAdMobAd()) {
            showAdmobAd(holder.adContainer, adState.adMobAd);
        }
    }

    private void showFacebookAd(ViewGroup adContainer, NativeAd ad) {
        NativeAdViewInflater adInflater = new NativeAdViewInflater(context);
        View adView = adInflater.inflateAdView(ad, R.layout.facebook_caller_phone_ad);
        // Clearing first stops a rebind from stacking a second ad view in the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showAdmobAd(ViewGroup adContainer, com.google.android.gms.ads.formats.NativeAd ad) {
        NativeAdRenderer adInflater = new NativeAdRenderer(context);
        View adView = adInflater.inflate(ad, R.layout.admob_caller_phone_ad);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void bindDefaultTheme(ThemeViewHolder holder, String selectedTheme) {

        // Bundled drawable preview; DiskCacheStrategy.DATA caches the retrieved source data on
        // disk rather than the transformed result.
        Glide.with(context)
                .load(R.drawable.neon_lines_theme_prev)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(holder.image);

        // check if this theme is active
        if (CallerSettings.isCallerEnabled(context)) {
            // The default entry counts as active when the caller is on and the saved theme is
            // "coloredlinesanimatedcaller".
            if (selectedTheme.equals("coloredlinesanimatedcaller")) {
                holder.setActive(true);
            } else {
                holder.setActive(false);
            }
        } else {
            holder.setActive(false);
        }

    }

    private void bindTheme(ThemeViewHolder holder, String selectedTheme, CallerTheme theme) {
        // Example: a preview of "waves.jpg" loads from the live-wallpaper URL followed by
        // "callerthemes/waves.jpg".
        Glide.with(context)
                .load(ServerUrls.getLiveWallpaperUrl(context) + "callerthemes/" + theme.preview)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(holder.image);

        // check if this theme downloaded
        if (ThemeFolderManager.hasCallerTheme(context, theme.shortname)) {
            // check if this theme is active
            if (selectedTheme.equals(theme.shortname) && CallerSettings.isCallerEnabled(context)) {
                holder.setActive(true);
            } else {
                holder.setActive(false);
            }
        } else {
            holder.setActive(false);
        }
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {

        View card;
        ImageView image;
        FrameLayout adContainer;
        View activeBadge;

        ThemeViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.caller_themes_item_card);
            image = itemView.findViewById(R.id.image_caller_themes);
            adContainer = itemView.findViewById(R.id.adContainer);
            activeBadge = itemView.findViewById(R.id.active_badge);
        }

        void setActive(boolean active) {
            if (active) {
                activeBadge.setVisibility(View.VISIBLE);
                // Raises the badge above its siblings so the preview image does not cover it.
                activeBadge.bringToFront();
            } else {
                activeBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returning the position makes every row its own type, so RecyclerView never moves a holder
     * bound at one position to another. This keeps ad views and the captured click position tied
     * to their row, at the cost of no recycling across rows.
     */
    @Override
    public int getItemViewType(int position) {
        // each position gets its own view type
        return position;
    }
}
