/*
 * Holds the in-memory catalogue of purchasable products and the shop's setup state in a lazily
 * created singleton. addProduct merges billing SkuDetails (SKU, price in micros, currency) with a
 * config Package (label, discount, value) into an IAPProduct. It then indexes that product in a
 * list, in a map by SKU and in a SparseArray by its value. setState posts a ShopStateChangedEvent
 * only when the state actually changes. clear empties all three indexes before a reload.
 */
package com.privolor.iap;

import android.util.SparseArray;

import com.android.billingclient.api.SkuDetails;
import com.privolor.data.ConfigResponse;
import com.privolor.data.IAPProduct;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopRegister {

	/**
	 * The constructor starts the register in SetupOngoing.
	 */
	public enum ShopState {
		SetupOngoing,
		NotAvailable,
		SetupFinished, 
		ItemsLoaded
	}

	/**
	 * Carries no data, so listeners must read the state and products from the register itself.
	 */
	public static class ShopStateChangedEvent {

	}

	public static ShopRegister instance;
	public static ShopRegister getInstance() {
		if(null == instance) {
			instance = new ShopRegister();
		}
		return instance;
	}

	private ShopState state;
	private List<IAPProduct> products;
	private HashMap<String, IAPProduct> productsBySku;
	private SparseArray<IAPProduct> productsById;

	private ShopRegister() {
		state = ShopState.SetupOngoing;
		products = new ArrayList<>();
		productsBySku = new HashMap<>();
		productsById = new SparseArray<>();
	}
	
	/**
	 * A null or empty id is logged and returns null, and an unknown SKU also returns null.
	 */
	public IAPProduct getProduct(String id) {
		if(StringUtils.isNullOrEmpty(id)) {
			CrashReporter.log("ShopRegister", "sku is null!");
			return null;
		}
		return productsBySku.get(id);
	}
	
	/**
	 * Keyed by the product's config value, not by SKU, so two products with the same value leave
	 * only the later one here.
	 */
	public IAPProduct getProductById(int id) {
		return productsById.get(id);
	}
	
	public void setState(ShopState state) {
		ShopState previousState = this.state;
		this.state = state;
		if (!previousState.equals(this.state)) {
			BusUtils.getBus().post(new ShopStateChangedEvent());
		}
	}

	/**
	 * A null package skips the product entirely. discount_percent and value go through
	 * Integer.valueOf, so a non-numeric string throws NumberFormatException out of this method.
	 * Adding the same SKU twice appends a second list entry, while the SKU map keeps only the
	 * newer one.
	 */
	public void addProduct(SkuDetails details, ConfigResponse.Package aPackage) {
		if (aPackage == null) {
			return;
		}
		IAPProduct product = new IAPProduct(details.getSku());
		product.setPriceMicro(details.getPriceAmountMicros());
		product.setCurrencyCode(details.getPriceCurrencyCode());
		product.setDisplayPrice();

		product.setLabel(aPackage.label);
		product.discount_percent = Integer.valueOf(aPackage.discount_percent);
		product.value = Integer.valueOf(aPackage.value);
		product.setRemovesAds(aPackage.isNoAds());
		product.label = aPackage.label;

		products.add(product);
		productsBySku.put(details.getSku(), product);
		productsById.put(product.value, product);
	}

	/**
	 * Recreates any collection that is null rather than failing.
	 */
	public void clear() {
		if (products == null) {
			products = new ArrayList<>();
		} else {
			products.clear();
		}
		if (productsBySku == null) {
			productsBySku = new HashMap<>();
		} else {
			productsBySku.clear();
		}
		if (productsById == null) {
			productsById = new SparseArray<>();
		} else {
			productsById.clear();
		}
	}

}
