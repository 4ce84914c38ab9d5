/*
 * Builds and binds theme card views for ThemeCardData items. createView picks a normal or small
 * layout from the card's list index and stores a holder as the root's tag. bindView then reads the
 * card to start image loading, attach click and press-overlay handlers, and set up the selection
 * overlay. It also sets up the ad slot, footers, title and price label. One instance is shared by
 * all cards, so every per-view value lives in the holder, not in this helper.
 */
package com.privolor.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privolor.ad.FacebookAds;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.App;
import com.privolor.data.ThemeTransaction;
import com.privolor.feature.Config;
import com.privolor.livewallpaperpro.R;
import com.privolor.task.ImageLoader;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.view.ResizableImageView;
import com.privolor.ui.widget.ScaleImageView;
import com.privolor.utils.FinishCallback;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

public class ThemeCardViewHelper implements GenericAdapter.GenericViewHelper {
    @Override
    public ViewType getViewType() {
        return ViewType.ThemeCard;
    }

    /**
     * Caches the child views of one card. thumbnail is cast to ScaleImageView, so both layouts
     * must use that type for that id.
     */
    public class ThemeCardHolder {

        public View cardRoot;
        public ProgressBar progressBar;
        public View cardView;
        public ImageView thumbnail;
        public FrameLayout adContainer;
        private final ImageView foregroundImage;
        public View footerLocal;
        public ImageView deleteIcon;
        public ImageView shareIcon;
        public TextView priceText;
        public View footerDownloadable;
        public View gemIcon;
        public View pressedOverlay;

        public ThemeCardHolder(ViewGroup parent, boolean thin) {
            int layoutRes;
            layoutRes = thin? R.layout.theme_card_portrait_small : getLayoutRes() ;
            cardRoot = LayoutInflater.from(parent.getContext()).
                    inflate(layoutRes, parent, false);

            progressBar = (ProgressBar) cardRoot.findViewById(R.id.progressBar);
            cardView = cardRoot.findViewById(R.id.cardView);
            pressedOverlay = cardRoot.findViewById(R.id.pressedOverlay);
            thumbnail = (ScaleImageView) cardRoot.findViewById(R.id.imgThumbnailResizable);
            foregroundImage = (android.widget.ImageView) cardRoot.findViewById(R.id.imageViewForeground);
            adContainer = (FrameLayout) cardRoot.findViewById(R.id.themeAdContainer);
            footerLocal = cardRoot.findViewById(R.id.footerLocal);
            deleteIcon = (android.widget.ImageView) cardRoot.findViewById(R.id.iconDelete);
            shareIcon = (android.widget.ImageView) cardRoot.findViewById(R.id.iconShare);
            footerDownloadable = cardRoot.findViewById(R.id.footerDownloadable);

            priceText = (TextView) cardRoot.findViewById(R.id.txtPrice);
            gemIcon = cardRoot.findViewById(R.id.iconGem);
        }
    }

    public int getLayoutRes() {
        return R.layout.theme_card_portrait;
    }

    @Override
    public View createView(ViewGroup parent, GenericAdapter.Item2 item) {
        ThemeCardData data = (ThemeCardData) item;
        // Index 3 onward gets the small layout; indices 0–2 get the full one. The choice is fixed
        // when the view is created, so a view rebound later keeps its layout.
        boolean thin = data.getListIndex()>2;
        ThemeCardHolder holder = new ThemeCardHolder(parent, thin);
        holder.cardRoot.setTag(holder);

        return holder.cardRoot;
    }

    @Override
    public void bindView(View view, final GenericAdapter.Item2 item) {
        ThemeCardHolder holder = (ThemeCardHolder) view.getTag();
        final Context context = view.getContext();
        final ThemeCardData cardData = (ThemeCardData) item;
        // The transaction's purchase state is read near the end to choose the price label.
        ThemeTransaction transaction = new ThemeTransaction(view.getContext(), cardData.getShortName());

        // 0 means no special id. When the card is bound through CardPagerAdapter, this id is
        // replaced by cardPageId right after binding.
        if (cardData.attrib.specialViewId != 0) {
            holder.cardRoot.setId(cardData.attrib.specialViewId);
        }


        final ImageView imageView = holder.thumbnail;
        // The size comes from setSize, and both values are 0 if it was never called.
        if (imageView instanceof ResizableImageView) {
            ResizableImageView rsView = (ResizableImageView) imageView;
            rsView.setImageSize(cardData.width, cardData.height);
        }


        String imgUrl = cardData.getCustomPreview(context);
        // Without a URL the card turns INVISIBLE, keeping its space but showing nothing.
        if (imgUrl!=null){
            holder.cardView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.VISIBLE);

            // A card-specific loader takes priority over the URL. Its callback hides the spinner
            // whatever the result.
            if (cardData.previewLoader != null) {
                cardData.previewLoader.loadPreviewInto(imageView, new FinishCallback<Boolean>() {
                    @Override
                    public void finish(Boolean result) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                ImageLoader.ImageRequest imageRequest = ImageLoader.getInstance(context).load(imgUrl);
                imageRequest.tag(context);
                // Both success and error hide the spinner, so it never stays visible after the
                // request ends.
                imageRequest.into(imageView, new ImageLoader.ImageCallback() {

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }else {
            holder.cardView.setVisibility(View.INVISIBLE);
        }


        // A click handler is attached only when both a listener and a short name exist. The
        // position passed on is the one ThemeCategoryCarouselData numbers from 1.
        if (cardData.clickListener != null && cardData.getShortName()!=null) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardData.clickListener != null) {
                        cardData.clickListener.onClickCover(cardData, cardData.getPosition());
                    }
                }
            });
        }

        // DOWN and MOVE tint the overlay as pressed; any other action, such as UP or CANCEL,
        // clears it. Returning false lets the click listener still fire.
        holder.cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    holder.pressedOverlay.setBackgroundColor(v.getContext().getResources().getColor(R.color.overlay_pressed));
                } else {
                    holder.pressedOverlay.setBackgroundColor(v.getContext().getResources().getColor(R.color.overlay_not_pressed));
                }
                return false;
            }
        });

        // Navigation-target cards end with the foreground GONE and return early. This skips the
        // ad, footer, title and price setup and the share-icon check at the end.
        if (cardData.getNavigationTarget() != null) {
            holder.foregroundImage.setVisibility(View.VISIBLE);
            holder.foregroundImage.setVisibility(View.GONE);
            return;
        } else {
            // With a selection source, a selected card gets an overlay icon on a dark translucent
            // tint, and an unselected one has its foreground cleared and hidden. With none, the
            // foreground keeps whatever an earlier bind left.
            if (cardData.selectableCard != null) {
                holder.foregroundImage.setVisibility(View.VISIBLE);
                if (cardData.selectableCard.isSelected(context)) {
                    holder.foregroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_theme_overlay));
                    holder.foregroundImage.setBackgroundColor(Color.parseColor("#AA424242"));
                    holder.foregroundImage.setVisibility(View.VISIBLE);
                } else {
                    holder.foregroundImage.setImageDrawable(null);
                    holder.foregroundImage.setVisibility(View.GONE);
                }
            }


            // The ad view is created inside the container through AdViewHelper and then rendered
            // with the native ad's content in the list-item size.
            if (holder.adContainer != null && cardData.nativeAd != null) {
                holder.adContainer.setVisibility(View.VISIBLE);
                LandscapeBannerAdData.AdViewHelper viewHelper = new LandscapeBannerAdData.AdViewHelper();
                if (holder.adContainer.getChildCount() <= 0) {
                    holder.adContainer.setTag(true);
                }
                View adView = viewHelper.createAdView(cardData.nativeAd, holder.adContainer);

                FacebookAds fbAds = new FacebookAds("", null);

                fbAds.renderNativeAd(adView, cardData.nativeAd, FacebookAds.Resize.ListItemNew);
            } else {
                holder.adContainer.removeAllViews();
                holder.adContainer.setVisibility(View.GONE);
            }

            // Local themes show the local footer with a delete action instead of the downloadable
            // footer. The delete action casts the selection source to App.
            if (cardData.selectableCard != null && cardData.selectableCard.fromFile()) {
                holder.footerLocal.setVisibility(View.VISIBLE);
                holder.footerDownloadable.setVisibility(View.GONE);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThemeActions.confirmDeleteTheme(context, (App) cardData.selectableCard);
                    }
                });

            } else {
                holder.footerLocal.setVisibility(View.GONE);
                holder.footerDownloadable.setVisibility(View.VISIBLE);
            }
            if (cardData.attrib.title!=null){
                TextView titleTv = (TextView) holder.footerDownloadable.findViewById(R.id.txtTitle);
                String s = cardData.attrib.title;
                // Removes the words case-sensitively, anywhere in the title, then trims. For
                // example, "Ocean Live Wallpaper" becomes "Ocean".
                String s2 = s.replace("Live", "").replace("Wallpaper", "").trim();
                titleTv.setText(s2);
            }


            ThemeTransaction.PurchaseState themePurchaseState = transaction.getState();
            // With subscriptions allowed or premium bought, the price and gem icon are hidden
            // completely.
            boolean premiumFeatureHidden = SubscriptionPrefs.isAllowSubscription(context) || AppPreferences.isPremiumPurchased(context);
            if (premiumFeatureHidden){
                holder.priceText.setVisibility(View.GONE);
                holder.gemIcon.setVisibility(View.GONE);
            }else {
                // The checks run in order and later ones overwrite earlier ones. The price with a
                // gem comes first; a price of 0 shows "free" with no gem. Then Purchased, or
                // Unlocked/Locked, replaces the text. For example, price 5 and Purchased shows
                // "purchased" with no gem.
                if (cardData.attrib.price != 0) {
                    holder.priceText.setText(String.valueOf(cardData.attrib.price));
                }
                holder.gemIcon.setVisibility(View.VISIBLE);
                if (cardData.attrib.price == 0) {
                    holder.priceText.setText(context.getString(R.string.free));
                    holder.gemIcon.setVisibility(View.GONE);
                }
                if (themePurchaseState == ThemeTransaction.PurchaseState.Purchased) {
                    holder.priceText.setText(context.getString(R.string.purchased));
                    holder.gemIcon.setVisibility(View.GONE);
                }
                if (themePurchaseState == ThemeTransaction.PurchaseState.Unlocked || themePurchaseState == ThemeTransaction.PurchaseState.Locked) {
                    holder.priceText.setText(context.getString(R.string.unlocked));
                    holder.gemIcon.setVisibility(View.GONE);
                }

            }

        }


        // The icon is only ever hidden here; when the feature is on, its visibility is left
        // unchanged.
        if(!Config.SHARE_LOCAL_THEME.isEnabled()){
            holder.shareIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public float getHeightRatio() {
        return 0;
    }
}
