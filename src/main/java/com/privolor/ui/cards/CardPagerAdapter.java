/*
 * Supplies ViewPager pages for a list of theme cards. The first instantiateItem call lazily builds
 * one view cache and pre-fills it with card views made by that card's view helper. After that,
 * each page takes a view from the cache and binds the card's data onto it. destroyItem hands pages
 * marked with cardPageId back to the cache for reuse.
 */
package com.privolor.ui.cards;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privolor.data.ViewCache;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.GenericAdapter;

import java.util.List;

/**
 * Pager of theme cards showing about 2.1 pages at once. Card views come from a cache owned by this
 * adapter instance.
 */
public class CardPagerAdapter extends PagerAdapter {


	ViewCache<View> sharedViewCache;

	List<ThemeCardData> cards;

	/**
	 * A null list is accepted; getCount then reports zero pages.
	 */
	CardPagerAdapter(List<ThemeCardData> cards) {
		this.cards = cards;
	}


	/**
	 * Only the first call builds the cache. Its runWhenCacheEmpty keeps the helper and card from
	 * that first call, so every view the cache creates is made for the first card and relies on
	 * bindView to overwrite it.
	 */
	public void initViewCache(final ThemeCardData cardData, ViewGroup parent){
		final GenericAdapter.GenericViewHelper helper = cardData.getViewHelper();
		if (sharedViewCache == null) {
			sharedViewCache = new ViewCache<View>(View.class) {
				@Override
				public void put(View object) {
					super.put(object);
				}

				@Override
				public View runWhenCacheEmpty(ViewGroup parent) {
					return helper.createView(parent, cardData);
				}
			};
			// pre-fill the shared cache with card views
			for (int i = 0; i < 10; i++) {
				// Each pre-filled view is created straight through runWhenCacheEmpty, so ten views
				// exist before any page is shown.
				sharedViewCache.put(sharedViewCache.runWhenCacheEmpty(parent));
			}
		}
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		View v = (View) view;
		// instantiateItem sets this id on every page it creates, so only those views go back to
		// the cache; any other view is only removed.
		if (v.getId() == R.id.cardPageId) {
			sharedViewCache.put(v);
		}
		container.removeView(v);
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public float getPageWidth(int position) {
		// 0.476190476 is 1/2.1, so each page takes that fraction of the pager width.
		return 0.476190476f;
	}

	public ThemeCardData getItem(int position) {
		return cards.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		final ThemeCardData cardData = getItem(position);


		final GenericAdapter.GenericViewHelper helper = cardData.getViewHelper();

		initViewCache(cardData, container);
		// The container is passed so the cache can build a new view against it if it needs one.
		View view = sharedViewCache.get(container);
		helper.bindView(view, cardData);
		// The id is set after bindView, so it replaces any id the binding gave the root. It is
		// what destroyItem checks to recycle the view.
		view.setId(R.id.cardPageId);
		((ViewPager) container).addView(view, 0);


		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Each page's key object is its own view, so identity comparison is enough.
		return view == (View) o;
	}
}
