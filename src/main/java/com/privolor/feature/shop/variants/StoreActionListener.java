/*
 * Callback that the shop screens use to hand a tapped StoreAction to the fragment that handles it.
 */
package com.privolor.feature.shop.variants;

interface StoreActionListener {
	void onStoreAction(StoreAction action);
}
