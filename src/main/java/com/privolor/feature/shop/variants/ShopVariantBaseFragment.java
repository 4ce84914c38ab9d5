/*
 * Shared behaviour for the shop screens: it looks up the in-app products, formats their prices for
 * the subclasses, and carries out each StoreAction a screen reports. onCreate gets the
 * activity-scoped view models, sets up analytics, and observes the shared rewarded ad, which it
 * starts loading. onViewCreated looks up the gems pack and premium product, and onResume pushes
 * their prices through the overridable updateGemsPrice and updatePremiumPrice hooks. Purchases are
 * requested by posting a BuySkuEvent on the bus.
 */
package com.privolor.feature.shop.variants;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privolor.ad.AdStatus;
import com.privolor.ad.RewardedAdManager;
import com.privolor.data.IAPProduct;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ShowScreen;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.helper.EventLogger;
import com.privolor.iap.GemManager;
import com.privolor.iap.ShopRegister;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.BusUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public abstract class ShopVariantBaseFragment extends BaseFragment implements StoreActionListener {

	/**
	 * Hooks with empty defaults that subclasses override. The text they receive is either a
	 * formatted price or the not-available string.
	 */
	protected void updateGemsPrice(String price) {}
	protected void updatePremiumPrice(String price) {}

	/**
	 * Runs when the rewarded ad grants a reward. It adds the reward amount to the gem balance as
	 * rewarded-video credits, clears the received-reward hint, and logs an analytics event.
	 */
	private final Observer<RewardItem> rewardListener = rewardItem -> {
		GemManager.getInstance(getContext())
				.changeBalance(rewardItem.getAmount(), GemManager.EarnedCreditsContentType.Rewarded_Video);
		HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);
		Bundle b = new Bundle();
		b.putString("AD_Type", "rewarded_video");
		b.putString("provider", "FB");
		b.putString("label", "store");
		this.analytics.logEvent("Ad_Rewarded", b);
	};

	/**
	 * Logs an ad-show event only for OPENED and ignores every other status.
	 */
	private final Observer<AdStatus> adStatusListener = adStatus -> {
		if (AdStatus.OPENED.equals(adStatus)) {
			Bundle b = new Bundle();
			b.putString("AD_Type", "rewarded_video");
			b.putString("provider", "FB");
			b.putString("label", "store");
			this.analytics.logEvent("Ad_Show", b);
		}
	};

	private RewardedAdManager adManager;
	private RewardedAdViewModel sharedViewModel;
	private MainViewModel mainViewModel;

	private ShopRegister shopRegister;
	private IAPProduct gemsProduct;
	private SkuDetails proProductDetails;
	private AppEventsLogger analytics;
	private EventLogger hintHelper;

	/**
	 * Tries the Instagram app first by setting the intent's package. If no activity can handle
	 * that, it opens the same profile with a plain view intent.
	 */
	private void openInstagram(){
		String id = "exampleaccount";
		Uri uri = Uri.parse("http://instagram.com/_u/" + id);
		Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
		likeIng.setPackage("com.instagram.android");
		try {
			startActivity(likeIng);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://instagram.com/" + id)));
		}
	}

	/**
	 * Both prices fall back to the not-available text if either product is missing, so a screen
	 * never shows one real price next to an unset one.
	 */
	private void refreshPrices(){
		// prices
		boolean missingInAppProducts = false;

		if (gemsProduct == null || proProductDetails == null) {
			missingInAppProducts = true;
		}

		if (missingInAppProducts) {
			updateGemsPrice(getString(R.string.store_cta_not_available));
			updatePremiumPrice(getString(R.string.store_cta_not_available));
		} else {
			// Inserts a space after the currency code in the display price, for example USD4.99
			// becomes USD 4.99. If the code does not appear, the text is unchanged.
			String gemsPrice = gemsProduct.getDisplayPrice()
					.replace(gemsProduct.currencyCode, gemsProduct.currencyCode + " ");
			String premiumPrice = formatPrice(proProductDetails);

			updateGemsPrice(gemsPrice);
			updatePremiumPrice(premiumPrice);
		}
	}

	/**
	 * If the shared ad has not loaded yet, a dialog is shown instead of the ad.
	 */
	private void showRewardedAd(){
		if (adManager.isLoaded()) {
			adManager.show(getActivity());
		} else {
			ThemeActions.showVideoNotAvailableDialog(getContext());
		}
	}

	/**
	 * Only posts the purchase request on the bus. The billing flow runs wherever that event is
	 * handled.
	 */
	private void startPurchase(String sku){
		BusUtils.getBus().post(new MainActivity.BuySkuEvent(sku, MainActivity.BuySkuEvent.SkuType.INAPP));
	}

	@Override
	public void onStoreAction(StoreAction storeAction) {
		// Each case logs its click first. Purchases are skipped silently when the product was not
		// found. The two reward dialogs differ only in the integer passed, and they need an
		// attached activity for its fragment manager.
		switch (storeAction) {
			case BUY_GEMS:
				hintHelper.logStoreCardClicked("buy_gems_pack");
				if (gemsProduct != null) {
					startPurchase(gemsProduct.getSku());
				}
				break;
			case BUY_PRO:
				hintHelper.logGetProCardClicked();
				if (proProductDetails != null) {
					startPurchase(proProductDetails.getSku());
				}
				break;
			case WATCH_VIDEO:
				hintHelper.logWatchVideoCardClicked();
				showRewardedAd();
				break;
			case FOLLOW_INSTAGRAM:
				hintHelper.logStoreCardClicked("follow_instagram");
				openInstagram();
				break;
			case SHARE_WITH_FRIENDS:
				hintHelper.logInviteFriendsCardClicked();
				mainViewModel.emitScreenState(ComponentStore.of(ShowScreen.INVITE_FRIENDS));
				break;
			case DAILY_REWARD:
				hintHelper.logStoreCardClicked("daily_reward");
				if (getActivity() != null) {
					ThemeActions.showRewardDialog(
							getActivity().getSupportFragmentManager(),
							1
					);
				}
				break;
			case SPIN_WHEEL:
				hintHelper.logStoreCardClicked("spin_wheel");
				if (getActivity() != null) {
					ThemeActions.showRewardDialog(
							getActivity().getSupportFragmentManager(),
							0
					);
				}
				break;
			case ENABLE_CALL_SCREEN:
				hintHelper.logStoreCardClicked("enable_call_screen");
				ThemeActions.navigateTo(Screen.CallerThemesGallery);
				break;
		}
	}

	/**
	 * Returns -1 when there are no arguments or the key is missing.
	 */
	int getRequiredGemsAmount(){
		Bundle arguments = getArguments();
		if(arguments == null){
			return -1;
		}
		return arguments.getInt("arg_required_gems_amount", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
		sharedViewModel = ViewModelProviders.of(requireActivity()) //
				.get(RewardedAdViewModel.class);

		FragmentActivity activity = this.getActivity();
		shopRegister = ShopRegister.getInstance();
		analytics = AppEventsLogger.newLogger(activity);
		hintHelper = new EventLogger(activity);
		adManager = sharedViewModel.getShopAd();
		// Both observers use this fragment as lifecycle owner, so they are removed when it is
		// destroyed. Calling loadAd here starts loading early, so showRewardedAd can find the ad
		// ready later.
		adManager.getStatusLiveData().observe(this, adStatusListener);
		adManager.getRewardLiveData().observe(this, rewardListener);
		adManager.loadAd();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Prices are refreshed on every resume, which comes after onViewCreated has looked up the
		// products.
		super.onResume();
		refreshPrices();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Either lookup may return null. refreshPrices and onStoreAction both check for that.
		gemsProduct = shopRegister.getProductById(3000);
		proProductDetails = mainViewModel.findPurchase("wavelwpro_y2");

		hintHelper.logStoreShown();
	}

	/**
	 * Returns false when there are no arguments or the flag is missing.
	 */
	boolean showNotEnoughGemsAlert(){
		Bundle arguments = getArguments();
		if(arguments == null){
			return false;
		}
		return arguments.getBoolean("arg_alert_not_enough_gems", false);
	}

	/**
	 * Formats the price in the device locale but with the product's own currency. For example,
	 * 4990000 micros moves six places left to 4.99, and the formatter then adds the currency. If
	 * the output contains the currency code, a space is inserted after it. Returns Missing for a
	 * null product.
	 */
	private String formatPrice(SkuDetails product) {
		if (product == null) {
			return "Missing";
		}
		final String currencyCode = product.getPriceCurrencyCode();

		// the amount is given in micros
		final BigDecimal money = new BigDecimal(product.getPriceAmountMicros())
				.movePointLeft(6);

		final Currency currency = Currency.getInstance(currencyCode);
		final NumberFormat currencyFormatter = NumberFormat
				.getCurrencyInstance(Locale.getDefault());
		currencyFormatter.setCurrency(currency);

		return currencyFormatter.format(money).replace(currencyCode, currencyCode + " ");
	}
}
