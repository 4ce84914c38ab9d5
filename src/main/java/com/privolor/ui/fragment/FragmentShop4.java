/*
 * Presents the gem shop as a dialog with three gem packs, the premium unlimited version, an
 * invite-friends card and a rewarded video card. onCreate must run first: it fetches the
 * activity-scoped view models, starts loading the rewarded ad and creates the loggers that
 * setupViews and the click handlers use from onViewCreated. Pack prices come from ShopRegister and
 * the premium price from the main view model's SkuDetails, and every buy click posts a BuySkuEvent
 * on the bus. Between onAttach and onDetach the fragment is registered on the bus, and a
 * one-second poller re-colours the watch-video button from the rewarded loader's state.
 */
package com.privolor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privolor.ad.AdStatus;
import com.privolor.ad.RewardedAdManager;
import com.privolor.ad.video.VideoAdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.IAPProduct;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ShowScreen;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.ftue.HintViewModel;
import com.privolor.helper.EventLogger;
import com.privolor.iap.GemManager;
import com.privolor.iap.ShopRegister;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.utils.BusUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import com.squareup.otto.Subscribe;

public class FragmentShop4 extends DialogFragment implements MainPageFragment.IVisible, TitleProvider {

	public static final String TAG = "FragmentShop4";
    private static final String ARG_ALERT_NOT_ENOUGH_GEMS = "arg_alert_not_enough_gems";

    /**
     * Gem counts double as the product ids looked up in ShopRegister and match the
     * shop_btn_600/3000/15000 buttons.
     */
    private static final int SMALL_GEMS_PACK_COUNT = 600;
    private static final int MEDIUM_GEMS_PACK_COUNT = 3000;
    private static final int LARGE_GEMS_PACK_COUNT = 15000;

    private Handler mHandler = new Handler();

	private MainViewModel mainViewModel;
	private HintViewModel hintViewModel;
	private RewardedAdViewModel rewardedAdsViewModel;
	private EventLogger fbEvents;

	private TextView btnInviteFriend;
	private TextView btnWatchVideo;

	private AppEventsLogger mFBLogger;

	/**
	 * Single reusable event instance that the poller passes to on(AdRefreshEvent) every second.
	 */
	private VideoAdManager.AdRefreshEvent EVENT_INVENTORY_CHANGED = new VideoAdManager.AdRefreshEvent();

	private RewardedAdManager rewardedLoader;
	/**
	 * Credits the reward item's amount to the gem balance tagged as Rewarded_Video, clears the
	 * completed ReceivedRewardGems hint and logs an Ad_Rewarded event for the store placement.
	 * onCreate observes it with this fragment as lifecycle owner.
	 */
	private Observer<RewardItem> rewardedAdRewardObserver = rewardItem -> {
		GemManager.getInstance(getContext()).changeBalance(rewardItem.getAmount(),
				GemManager.EarnedCreditsContentType.Rewarded_Video);
		// clear the ReceivedRewardGems hint flag
		HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);

		Bundle bundle = new Bundle();
		bundle.putString("AD_Type", "rewarded_video");
		bundle.putString("provider", "FB");
		bundle.putString("label", "store");
		mFBLogger.logEvent("Ad_Rewarded", bundle);
	};
	private Observer<AdStatus> rewardedAdStatus = status -> {
		if (AdStatus.OPENED.equals(status)) {
			Bundle bundle = new Bundle();
			bundle.putString("AD_Type", "rewarded_video");
			bundle.putString("provider", "FB");
			bundle.putString("label", "store");
			mFBLogger.logEvent("Ad_Show", bundle);
		}
	};


	/**
	 * The alert flag travels in the arguments bundle so it is restored with the fragment;
	 * showNotEnoughGemsAlert reads it back.
	 */
	public static FragmentShop4 newInstance(boolean alertNotEnoughGems) {
		Bundle args = new Bundle();
		args.putBoolean(ARG_ALERT_NOT_ENOUGH_GEMS, alertNotEnoughGems);
        FragmentShop4 fragment = new FragmentShop4();
        fragment.setArguments(args);
        return fragment;
    }

	private void close() {
		dismiss();
	}

    /**
     * Analytics for a pack click: the gem count, the SKU, the currency code and the price as a
     * double under valueToSum, all logged as NEW_STORE_EVENT.
     */
    private static void publishInitiatePurchaseEvent(IAPProduct product) {
        Bundle eventParams = new Bundle();
        eventParams.putString("event_type", "store_card_clicked");
        eventParams.putString("card_clicked", String.valueOf(product.value));
        eventParams.putString("fb_content_type", product.sku);
        eventParams.putString("fb_currency", product.currencyCode);
        eventParams.putDouble("valueToSum", product.getPriceBigDecimal().doubleValue());
        AnalyticsEvent.logWithParams("NEW_STORE_EVENT", eventParams);
    }

    private void setupAutoSizeText(TextView textView) {
        // Uniform auto-size from 8 to 12 in steps of 1, where unit 2 is
        // TypedValue.COMPLEX_UNIT_SP, so long prices shrink to fit the buttons.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 8, 12, 1, 2);
    }

    private void setupViews(View root) {
		View btnClose = root.findViewById(R.id.shop_btn_close);
		View alert = root.findViewById(R.id.shop_text_alert);
		TextView btn600Gems = root.findViewById(R.id.shop_btn_600_gems);
		TextView btn3000Gems = root.findViewById(R.id.shop_btn_3000_gems);
		TextView btn15000Gems = root.findViewById(R.id.shop_btn_15000_gems);
		TextView btnGetPro = root.findViewById(R.id.shop_btn_pro_version);
		btnInviteFriend = root.findViewById(R.id.shop_btn_invite);
		btnWatchVideo = root.findViewById(R.id.shop_btn_watch_video);

        setupAutoSizeText(btn600Gems);
        setupAutoSizeText(btn3000Gems);
        setupAutoSizeText(btn15000Gems);
        setupAutoSizeText(btnGetPro);
        setupAutoSizeText(btnInviteFriend);
        setupAutoSizeText(btnWatchVideo);

        // show alert
        boolean showAlert = showNotEnoughGemsAlert();
        alert.setVisibility(showAlert ? View.VISIBLE : View.GONE);

		ShopRegister register = ShopRegister.getInstance();
		IAPProduct product600 = register.getProductById(SMALL_GEMS_PACK_COUNT);
		IAPProduct product3000 = register.getProductById(MEDIUM_GEMS_PACK_COUNT);
		IAPProduct product15000 = register.getProductById(LARGE_GEMS_PACK_COUNT);
		// All three packs must be registered; if any is missing, every pack button shows the error
		// title and gets no click listener.
		boolean productsAvailable = product600 != null && product3000 != null && product15000 != null;
		if (productsAvailable) {
            String gemsCurrencySymbol;
            String currencySymbolWithSpace;

            // The 600 pack's currency code is used for all three prices, and a space is inserted
            // after it, e.g. "USD4.99" becomes "USD 4.99"; a display price that doesn't contain
            // the code is left unchanged.
            gemsCurrencySymbol = product600.currencyCode;
            currencySymbolWithSpace = gemsCurrencySymbol + " ";

            String price600FormattedString = product600.getDisplayPrice().replace(gemsCurrencySymbol, currencySymbolWithSpace);
            String price3000FormattedString = product3000.getDisplayPrice().replace(gemsCurrencySymbol, currencySymbolWithSpace);
            String price15000FormattedString = product15000.getDisplayPrice().replace(gemsCurrencySymbol, currencySymbolWithSpace);

            btn600Gems.setText(price600FormattedString);
            btn3000Gems.setText(price3000FormattedString);
            btn15000Gems.setText(price15000FormattedString);

            // The purchase is started before the analytics event, and each lambda captures its own
            // product.
            btn600Gems.setOnClickListener(v -> {
                startPurchase(product600.sku);
                publishInitiatePurchaseEvent(product600);
            });

            btn3000Gems.setOnClickListener(v -> {
                startPurchase(product3000.sku);
                publishInitiatePurchaseEvent(product3000);
            });

            btn15000Gems.setOnClickListener(v -> {
                startPurchase(product15000.sku);
                publishInitiatePurchaseEvent(product15000);
            });
        } else {
            btn600Gems.setText(R.string.general_error_title);
            btn3000Gems.setText(R.string.general_error_title);
            btn15000Gems.setText(R.string.general_error_title);
        }

		// get price from google play for premium version
		SkuDetails details = mainViewModel.findInAppPurchase("premium_unlimited_version");
		// Without SkuDetails for the premium SKU, the button shows the error title and gets no
		// click listener.
		if (details == null) {
		    btnGetPro.setText(R.string.general_error_title);
        } else {
            // Google Play reports prices in micros, so 4990000 moved six places left gives 4.99.
            // That amount is formatted in the device locale with the SKU's currency, and the
            // currency code then gets a trailing space like the gem prices.
            BigDecimal price = new BigDecimal(details.getPriceAmountMicros());
            price = price.movePointLeft(6);

            Currency price_currency = Currency.getInstance(details.getPriceCurrencyCode());
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(price_currency);

            String proPriceFormattedString = format.format(price);
            proPriceFormattedString = proPriceFormattedString.replace(details.getPriceCurrencyCode(), details.getPriceCurrencyCode() + " ");
            btnGetPro.setText(proPriceFormattedString);
            btnGetPro.setOnClickListener(v -> {
                fbEvents.logGetProCardClicked();
                startPurchase("premium_unlimited_version");
            });
        }

		btnClose.setOnClickListener(v -> close());

		btnInviteFriend.setOnClickListener(v -> {
			fbEvents.logInviteFriendsCardClicked();

			// Emits the invite-friends screen state to the main view model and then dismisses the
			// shop.
			mainViewModel.emitScreenState(ComponentStore.of(ShowScreen.INVITE_FRIENDS));
			close();
		});

        btnWatchVideo.setOnClickListener(v -> {
            fbEvents.logWatchVideoCardClicked();

		// Shows the rewarded ad when it is loaded, otherwise a dialog saying no video is
		// available; the reward arrives later through rewardedAdRewardObserver.
		if (rewardedLoader.isLoaded()) {
			rewardedLoader.show(getActivity());
		} else {
			ThemeActions.showVideoNotAvailableDialog(getContext());
		}
	});
	}

	/**
	 * Returns false when the fragment was created without arguments, e.g. not through newInstance.
	 */
	private boolean showNotEnoughGemsAlert() {
	    Bundle args = getArguments();
	    if (args == null) return false;
	    return args.getBoolean(ARG_ALERT_NOT_ENOUGH_GEMS, false);
    }

	private void startPurchase(String sku) {
		// No purchase is made here: a BuySkuEvent of type INAPP carrying the SKU is posted on the
		// bus.
		BusUtils.getBus().post(new MainActivity.BuySkuEvent(sku, MainActivity.BuySkuEvent.SkuType.INAPP));
	}

	/**
	 * Red background when a video can be shown, grey otherwise.
	 */
	private void updateWatchVideoButtonBackground(boolean showGem) {
		if (showGem) {
			btnWatchVideo.setBackgroundResource(R.drawable.selector_button_red_fe4a6e_rounded_4dp);
		} else {
			btnWatchVideo.setBackgroundResource(R.drawable.selector_button_grey_rounded_4dp);
		}
	}

	@Subscribe
	public void on(VideoAdManager.AdRefreshEvent event) {
		// Called by the poller as well as by the bus, so it returns early once the fragment is
		// detached or its view is gone; an IllegalStateException raised meanwhile is logged rather
		// than thrown.
		try {
			if (!isAdded() || getView() == null || isDetached() || getActivity() == null)
				return;
			updateWatchVideoButtonBackground(rewardedLoader.isLoaded());
		} catch (IllegalStateException exc) {
			CrashReporter.logException(exc);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Bus registration pairs with the unregister in onDetach.
		BusUtils.register(this);

		// The first availability check runs one second after attach, and the check then repeats
		// every second.
		mHandler.postDelayed(videoAvailabilityChecker, 1000);

		// Clears the screen and short name saved through ThemeActions on entering the shop.
		ThemeActions.saveScreen(getContext(), (Screen) null);
		ThemeActions.saveShortName(getContext(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
		hintViewModel = ViewModelProviders.of(getActivity()).get(HintViewModel.class);
		rewardedAdsViewModel = ViewModelProviders.of(getActivity()).get(RewardedAdViewModel.class);

		// The loader comes from the activity-scoped RewardedAdViewModel. The reward observer
		// follows this fragment's lifecycle, and loading starts at once so the ad can be ready by
		// the time the user taps.
		rewardedLoader = rewardedAdsViewModel.getShopAd();
		rewardedLoader.getRewardLiveData().observe(this, rewardedAdRewardObserver);
		rewardedLoader.loadAd();

		// Both loggers use the application context rather than the fragment's context.
		mFBLogger = AppEventsLogger.newLogger(getContext().getApplicationContext());

		fbEvents = new EventLogger(getContext().getApplicationContext());
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_shop4, container, false);
		// Only when shown as a dialog, the title bar is removed and the window made transparent so
		// the layout's own background shows; the feature is requested here, before the dialog's
		// content is set.
		if (getShowsDialog()) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// transparent background
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		BusUtils.unregister(this);

		mHandler.removeCallbacks(null);
		// Nulling the runnable stops the polling, since run() reposts itself only while this field
		// is non-null.
		videoAvailabilityChecker = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        // The initial colour comes from VideoAdManager's availability; after that the poller uses
        // the rewarded loader's isLoaded().
        boolean isVideoAvailable = VideoAdManager.getInstance().isVideoAvailable();
        updateWatchVideoButtonBackground(isVideoAvailable);

        // Logs that the store was shown each time the view is created.
        fbEvents.logStoreShown();
	}

	@Override
	public void onVisible() {
	}

	@Override
	public String provideTitle(Context context) {
		return getString(R.string.tab_shop);
	}

	/**
	 * Self-reposting poll: each run refreshes the watch-video button through on(AdRefreshEvent)
	 * and schedules the next run a second later.
	 */
	private Runnable videoAvailabilityChecker = new Runnable() {
		@Override
		public void run() {
			on(EVENT_INVENTORY_CHANGED);
			if (videoAvailabilityChecker != null)
				mHandler.postDelayed(videoAvailabilityChecker, 1000);
		}
	};


}
