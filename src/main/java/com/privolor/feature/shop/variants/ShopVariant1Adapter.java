/*
 * Builds a fixed, sectioned list of shop offers and shows it in a RecyclerView with two row types:
 * section headers and offer cards. buildItems fills the list once, from the constructor.
 * getItemViewType maps each entry's category flag to a view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it in. Tapping a card forwards that entry's
 * StoreAction to the listener. The two price-update methods replace entries at fixed positions, so
 * they depend on the order that buildItems creates.
 */
package com.privolor.feature.shop.variants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;
import com.privolor.utils.DisplayUtils;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopVariant1Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private StoreActionListener listener;

	/**
	 * The two view-type codes. getItemViewType returns one of them, and onCreateViewHolder treats
	 * anything other than the category code as an offer card.
	 */
	private int viewTypeCategory = 0;
	private int viewTypeItem = 1;

	/**
	 * Created in buildItems. Its order fixes the positions that updateGemsPrice and
	 * updatePremiumPrice write to.
	 */
	private List<OfferItem> items;

	/**
	 * One list entry. Header entries carry only a title and leave the other fields null, which
	 * works because header rows bind nothing but the title.
	 */
	class OfferItem {
		private boolean isCategory;
		private String title;
		private String subtitle;
		private String buttonLabel;
		private Integer iconRes;
		private StoreAction action;

		OfferItem(boolean isCategory, String title, String subtitle, String buttonLabel,
				Integer iconRes, StoreAction action) {
			this.isCategory = isCategory;
			this.title = title;
			this.subtitle = subtitle;
			this.buttonLabel = buttonLabel;
			this.iconRes = iconRes;
			this.action = action;
		}
	}

	ShopVariant1Adapter(Context context, StoreActionListener listener) {
		super();
		this.context = context;
		this.listener = listener;

		buildItems();
	}

	/**
	 * The list is headers followed by their offers: positions 0 to 2 are the first header and two
	 * offers, 3 to 4 the daily header and boxes, 5 to 7 the buy header, gems pack and premium, and
	 * 8 to 11 the last block.
	 */
	private void buildItems() {
		items = new ArrayList<>();

		items.add(new OfferItem(true, "Special Offers", null, null, null,null));
		items.add(new OfferItem(false, "Spin the wheel", "Most Popular", "GO",
				R.drawable.img_freegemsbadge, StoreAction.SPIN_WHEEL));
		items.add(new OfferItem(false, "Watch ads to\nearn credits", null, "GO",
				R.drawable.img_freegemsbadge, StoreAction.WATCH_VIDEO));


		items.add(new OfferItem(true, "Daily Free Gems", null, null, null,null));
		items.add(new OfferItem(false, "Mistery boxes", null, "GO",
				R.drawable.img_freegemsbadge, StoreAction.DAILY_REWARD));


		items.add(new OfferItem(true, "Buy gems", null, null, null,null));
		items.add(new OfferItem(false, "3000 gems", null, "BUY",
				R.drawable.img_3000gems_store, StoreAction.BUY_GEMS));
		items.add(new OfferItem(false, "No limits, no ads", "Popular Sale", "BUY",
				R.drawable.img_premium, StoreAction.BUY_PRO));

		items.add(new OfferItem(true, "Special Offers", null, null, null,null));
		items.add(new OfferItem(false, "Follow us on\nInstagram", null, "GO", R.drawable.img_freegemsbadge, StoreAction.FOLLOW_INSTAGRAM));
		items.add(new OfferItem(false, "Share to your\nfriends", null, "GO", R.drawable.img_freegemsbadge, StoreAction.SHARE_WITH_FRIENDS));
		items.add(new OfferItem(false, "Enable Call Screen and Call Stats", null, "GO", R.drawable.img_freegemsbadge, StoreAction.ENABLE_CALL_SCREEN));
	}

	/**
	 * Position 6 is the gems pack only while three headers and three offers come before it in
	 * buildItems. The whole entry is rebuilt with the price as its button label, and
	 * notifyItemChanged rebinds just that row.
	 */
	void updateGemsPrice(String price){
		items.set(6, new OfferItem(false, "3000 gems", null, price,
				R.drawable.img_3000gems_store, StoreAction.BUY_GEMS));
		notifyItemChanged(6);
	}

	/**
	 * Works like updateGemsPrice, for the premium entry at position 7, directly after the gems
	 * pack.
	 */
	void updatePremiumPrice(String price){
		items.set(7, new OfferItem(false, "No limits, no ads", "Popular Sale", price,
				R.drawable.img_premium, StoreAction.BUY_PRO));
		notifyItemChanged(7);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		if(items.get(position).isCategory){
			return viewTypeCategory;
		} else {
			return viewTypeItem;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
		final OfferItem item = items.get(position);

		if(holder instanceof CategoryViewHolder){
			CategoryViewHolder h = (CategoryViewHolder) holder;
			h.titleView.setText(item.title);

		} else if(holder instanceof ItemViewHolder) {
			ItemViewHolder h = (ItemViewHolder) holder;
			h.titleView.setText(item.title);
			// A missing subtitle hides the label with GONE so it takes no space. The other branch
			// must set VISIBLE again because a recycled holder may still be GONE from an earlier
			// row.
			if(StringUtils.isNotEmpty(item.subtitle)){
				h.labelView.setText(item.subtitle);
				h.labelView.setVisibility(View.VISIBLE);
			} else {
				h.labelView.setVisibility(View.GONE);
			}
			// iconRes is unboxed to an int here, so every non-header entry needs an icon.
			h.iconView.setImageDrawable(ContextCompat.getDrawable(context, item.iconRes));
			h.ctaView.setText(item.buttonLabel);
			int vertical = (int) DisplayUtils.dpToPx(8, context);
			int shortHorizontal = (int) DisplayUtils.dpToPx(12, context);
			int longHorizontal = (int) DisplayUtils.dpToPx(27, context);
			// Labels of up to three characters, such as GO or BUY, get 27dp side padding. Longer
			// text, such as a price string, gets 12dp so that it fits. Vertical padding is 8dp in
			// both cases.
			if (item.buttonLabel.length() > 3) {
				h.ctaView.setPadding(shortHorizontal, vertical, shortHorizontal, vertical);
			} else {
				h.ctaView.setPadding(longHorizontal, vertical, longHorizontal, vertical);
			}
			// The lambda captures the current entry, so rebinding a recycled holder replaces the
			// old action. With a null listener, taps do nothing.
			h.contentView.setOnClickListener(v -> {
				if (listener != null) {
					listener.onStoreAction(item.action);
				}
			});
		}

	}

	/**
	 * Any view type other than the category code gets the offer-card layout.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if(viewType == viewTypeCategory){
			return new CategoryViewHolder(inflater.inflate(R.layout.item_shop_variant1_category, parent, false));
		}
		return new ItemViewHolder(inflater.inflate(R.layout.item_shop_variant1_item, parent, false));
	}

	/**
	 * Looks up the card's child views once per holder. contentView is the tap target that
	 * onBindViewHolder wires up.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView titleView, labelView, ctaView;
		ImageView iconView;
		View contentView;

		ItemViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.title);
			labelView = view.findViewById(R.id.label);
			iconView = view.findViewById(R.id.icon);
			ctaView = view.findViewById(R.id.cta);
			contentView = view.findViewById(R.id.content);
		}
	}

	class CategoryViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		CategoryViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.title);
		}
	}
}
