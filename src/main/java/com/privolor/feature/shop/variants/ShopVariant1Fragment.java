/*
 * Shop screen that shows the ShopVariant1Adapter offer list in a vertical RecyclerView, with this
 * fragment as the adapter's action listener. Price updates pushed by the base class are passed to
 * the adapter, which rewrites the matching rows.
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

public class ShopVariant1Fragment extends ShopVariantBaseFragment implements TitleProvider {

	private ShopVariant1Adapter offersAdapter;

	/**
	 * The adapter exists only after onViewCreated, so earlier updates are skipped. The base class
	 * sends the prices again on every onResume.
	 */
	@Override
	protected void updateGemsPrice(String price){
		if(offersAdapter != null) {
			offersAdapter.updateGemsPrice(price);
		}
	}

	@Override
	protected void updatePremiumPrice(String price){
		if(offersAdapter != null) {
			offersAdapter.updatePremiumPrice(price);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_shop_variant1;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView offersList = view.findViewById(R.id.offersList);
		// Passing this sends card taps to onStoreAction in the base fragment.
		offersAdapter = new ShopVariant1Adapter(getContext(), this);
		offersList.setAdapter(offersAdapter);
		offersList.setLayoutManager(new LinearLayoutManager(requireContext()));
	}

	@Override
	public String provideTitle(Context context) {
		return null;
	}
}
