/*
 * Shop screen with three fixed offer cards (gems, premium and wheel) wired to the base fragment's
 * store actions, plus a horizontal list from ShopVariant3Adapter. On view creation it reads
 * feature flags to decide whether to pop up a not-enough-gems dialog and whether to show the
 * matching label. Both also depend on the fragment arguments. Prices are written straight into
 * text views found under rootView. The fragment stays registered on the event bus from
 * onViewCreated to onDestroyView, and a ClaimedRewardType event makes the adapter refresh.
 */
package com.privolor.feature.shop.variants;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.feature.config.FeatureFlagsConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.BusUtils;

import androidx.core.view.ViewCompat;

import com.squareup.otto.Subscribe;

public class ShopVariant3Fragment extends ShopVariantBaseFragment implements TitleProvider {

	private ShopVariant3Adapter offersAdapter;
	/**
	 * Kept from onViewCreated so the price hooks can find their text views. It is null before the
	 * view exists, so earlier updates are skipped.
	 */
	private View rootView;

	@Override
	protected void updateGemsPrice(String price) {
		if (rootView != null) {
			TextView premiumPriceTxt = rootView.findViewById(R.id.gemsPrice);
			premiumPriceTxt.setText(price);
			// The price view is disabled exactly when the base class passes the not-available
			// string.
			premiumPriceTxt.setEnabled(!price.equals(getString(R.string.store_cta_not_available)));
		}
	}

	@Override
	protected void updatePremiumPrice(String price) {
		if (rootView != null) {
			TextView premiumPriceTxt = rootView.findViewById(R.id.premiumPrice);
			premiumPriceTxt.setText(price);
			premiumPriceTxt.setEnabled(!price.equals(getString(R.string.store_cta_not_available)));
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_shop_variant3;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the register call at the end of onViewCreated, so bus events stop arriving
		// before the view goes away.
		BusUtils.unregister(this);
		super.onDestroyView();
	}

	@Subscribe
	public void onRewardClaimed(ShopVariant3Fragment.ClaimedRewardType claimedRewardType) {
		if(offersAdapter != null){
			offersAdapter.refreshState();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;

		view.findViewById(R.id.gemsOfferLayout)
				.setOnClickListener(e -> onStoreAction(StoreAction.BUY_GEMS));
		view.findViewById(R.id.premiumOfferLayout)
				.setOnClickListener(e -> onStoreAction(StoreAction.BUY_PRO));
		view.findViewById(R.id.spinOfferLayout)
				.setOnClickListener(e -> onStoreAction(StoreAction.SPIN_WHEEL));

		FeatureFlagsConfig featureFlags = FeatureFlagsConfig.load();
		boolean showNotEnoughGemsDialog = featureFlags.enabled;
		// The dialog appears only when the enabled flag is on and the caller set the alert
		// argument. The required amount is -1 if no argument was given.
		if (showNotEnoughGemsDialog && showNotEnoughGemsAlert()) {
			int showForRequiredGems = getRequiredGemsAmount();
			ThemeActions.showNotEnoughGemsInShopDialog(requireContext(), showForRequiredGems);
		}

		boolean showNotEnoughGems = featureFlags.shown;
		// The shown flag controls the label separately. When the flag is off, the label keeps the
		// visibility set in its layout.
		if (showNotEnoughGems) {
			View notEnoughGemsLabel = view.findViewById(R.id.notEnoughGemsLabel);
			notEnoughGemsLabel.setVisibility(showNotEnoughGemsAlert() ? View.VISIBLE : View.GONE);
		}

		RecyclerView offersList = view.findViewById(R.id.offersList);
		offersAdapter = new ShopVariant3Adapter(getContext(), this);
		offersList.setAdapter(offersAdapter);
		offersList.setLayoutManager(new LinearLayoutManager(requireContext(),
				LinearLayoutManager.HORIZONTAL, false));
		// Turns off nested scrolling for the horizontal list.
		ViewCompat.setNestedScrollingEnabled(offersList, false);

		// Registered last, after offersAdapter has been assigned.
		BusUtils.register(this);
	}

	@Override
	public String provideTitle(Context context) {
		return null;
	}

	/**
	 * Bus event payload. onRewardClaimed handles both values the same way.
	 */
	public enum ClaimedRewardType {
		DailyReward,
		CallerReward
	}
}
