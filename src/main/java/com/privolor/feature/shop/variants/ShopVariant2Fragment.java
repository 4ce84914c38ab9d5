/*
 * Shop screen that shows the StoreVariant2Adapter offer list in a vertical RecyclerView, with this
 * fragment handling the store actions. Price updates from the base class are forwarded to the
 * adapter, and the premium price goes to updateProPrice.
 */
package com.privolor.feature.shop.variants;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;

public class ShopVariant2Fragment extends ShopVariantBaseFragment implements TitleProvider {

	private StoreVariant2Adapter offersAdapter;

	@Override
	protected void updateGemsPrice(String price) {
		// offersAdapter is set only in onViewCreated, so updates before that are skipped. onResume
		// in the base class sends the prices again afterwards.
		if (offersAdapter != null) {
			offersAdapter.updateGemsPrice(price);
		}
	}

	@Override
	protected void updatePremiumPrice(String price) {
		if (offersAdapter != null) {
			offersAdapter.updateProPrice(price);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_shop_variant2;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView offersList = view.findViewById(R.id.offersList);
		// this is the action listener, so taps reach onStoreAction in the base fragment.
		offersAdapter = new StoreVariant2Adapter(getContext(), this);
		offersList.setAdapter(offersAdapter);
		offersList.setLayoutManager(new LinearLayoutManager(requireContext()));
	}

	@Override
	public String provideTitle(Context context) {
		return null;
	}
}
