/*
 * Runs the shop as a dialog fragment whose two button panels swap in place: gem offers (free,
 * 3000, unlimited) and a side panel (invite, watch video, back). Purchases leave as BuySkuEvent
 * posts on the bus. The rewarded ad comes from an activity-scoped RewardedAdViewModel, and its
 * reward LiveData credits gems and logs analytics. onCreate must run before onViewCreated, since
 * setupViews reads mainViewModel, adManager and tracker. Between onAttach and onDetach the
 * fragment is registered on the bus, and a one-second handler loop feeds the same ad refresh
 * handler.
 */
package com.privolor.feature.shop;

import com.squareup.otto.Subscribe;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privolor.ad.AdStatus;
import com.privolor.ad.RewardedAdManager;
import com.privolor.ad.video.VideoAdManager;
import com.privolor.data.IAPProduct;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ShowScreen;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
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
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ShopRevampedFragment extends DialogFragment
        implements MainPageFragment.IVisible, TitleProvider {

    /**
     * Bundle key for the alert flag; newInstance writes it and showNotEnoughGemsAlert reads it.
     */
    private static final String ARG_NOT_ENOUGH_GEMS = "arg_alert_not_enough_gems";

    /**
     * Both view models come from the hosting activity's store, so other fragments of that activity
     * get the same instances.
     */
    private MainViewModel mainViewModel;
    private RewardedAdViewModel shopViewModel;

    private View gemsFreeButton;
    private View gems3000Button;
    private View gemsUnlimitedButton;
    private View inviteButton;
    private View watchVideoButton;
    private View backButton;

    private RewardedAdManager adManager;
    private AppEventsLogger analytics;
    private EventLogger tracker;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * refreshRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * One reusable event object that refreshRunnable passes to on(), so the timed poll takes the
     * same path as an event arriving on the bus.
     */
    private VideoAdManager.AdRefreshEvent adEvents = new VideoAdManager.AdRefreshEvent();

    /**
     * Observed with the fragment as lifecycle owner, so it runs only while the fragment is
     * started. Each reward adds its amount to the gem balance, tagged as a rewarded-video credit,
     * then resets the ReceivedRewardGems hint and logs Ad_Rewarded.
     */
    private Observer<RewardItem> onRewardEarned = rewardItem -> {

        GemManager.getInstance(getContext()).changeBalance(rewardItem.getAmount(), GemManager.EarnedCreditsContentType.Rewarded_Video);

        HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);

        Bundle params = new Bundle();
        params.putString("AD_Type", "rewarded_video");
        params.putString("provider", "FB");
        params.putString("label", "store");
        analytics.logEvent("Ad_Rewarded", params);

    };

    /**
     * Only the OPENED status is acted on; it logs Ad_Show with the same three parameters the
     * reward observer sends.
     */
    private Observer<AdStatus> onAdStatusChanged = adStatus -> {
        if (AdStatus.OPENED.equals(adStatus)) {
            Bundle params = new Bundle();
            params.putString("AD_Type", "rewarded_video");
            params.putString("provider", "FB");
            params.putString("label", "store");
            analytics.logEvent("Ad_Show", params);
        }
    };


    private void close() {
        dismiss();
    }

    private void showGemButtons() {
        gemsFreeButton.setVisibility(View.VISIBLE);
        gems3000Button.setVisibility(View.VISIBLE);
        gemsUnlimitedButton.setVisibility(View.VISIBLE);
    }

    /**
     * The flag goes into the arguments Bundle rather than a field, and the framework restores that
     * Bundle when it recreates the fragment.
     */
    public static ShopRevampedFragment newInstance(boolean showNotEnoughGemsAlert) {

        Bundle args = new Bundle();
        args.putBoolean(ARG_NOT_ENOUGH_GEMS, showNotEnoughGemsAlert);

        ShopRevampedFragment fragment = new ShopRevampedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds and wires every view, and the side panel starts hidden. The three gem buttons get
     * click listeners only when both prices resolve, so on failure even the free button does
     * nothing. Close, invite, watch video and back are always wired.
     */
    private void setupViews(View v) {
        View btnClose = v.findViewById(R.id.shop_btn_close);

        View showAlert = v.findViewById(R.id.shop_text_alert);

        // Gems
        gemsFreeButton = v.findViewById(R.id.shop_btn_gems_free);
        gems3000Button = v.findViewById(R.id.shop_btn_gems_3000);
        TextView txt3kPrice = v.findViewById(R.id.shop_price_gems_3000);
        gemsUnlimitedButton = v.findViewById(R.id.shop_btn_gems_unlimited);
        TextView txtUnlimitedPrice = v.findViewById(R.id.shop_price_gems_unlimited);

        // Side
        inviteButton = v.findViewById(R.id.shop_btn_invite);
        watchVideoButton = v.findViewById(R.id.shop_btn_watch_video);
        backButton = v.findViewById(R.id.shop_btn_back);
        TextView txtWatchVideo = v.findViewById(R.id.shop_text_watch_video);

        // setup initial
        hideSideButtons();

        showAlert.setVisibility(showNotEnoughGemsAlert() ? View.VISIBLE : View.GONE);
        txtWatchVideo.setText(String.valueOf(100));

        // populate prices
        IAPProduct product = ShopRegister.getInstance().getProductById(3000);
        // Both lookups are checked for null next, and a null from either one puts both price
        // labels into the error state.
        SkuDetails unlimitedGemsSku = mainViewModel.findPurchase("wavelwpro_y2");

        // Format prices
        boolean pricesValid = product != null && unlimitedGemsSku != null;
        if (pricesValid) {

            String currency = product.currencyCode;
            // Inserts a space after the currency code, so a display price such as USD4.99 becomes
            // USD 4.99; a price without the code is left as it is.
            String currencyPadded = currency + " ";
            String gem3kPrice = product.getDisplayPrice().replace(currency, currencyPadded);
            String gemsUlimitedPrice = formatPrice(unlimitedGemsSku);

            // populate gem prices
            txt3kPrice.setText(gem3kPrice);
            txtUnlimitedPrice.setText(gemsUlimitedPrice);

            // add buy button clicks
            gemsFreeButton.setOnClickListener((View view) -> {
                showSideButtons();
                hideGemButtons();
            });
            gems3000Button.setOnClickListener(view -> startPurchase(product.getSku()));
            gemsUnlimitedButton.setOnClickListener(view -> {
                tracker.logGetProCardClicked();
                startPurchase(unlimitedGemsSku.getSku());
            });
        } else {

            // show failure message
            txt3kPrice.setText(R.string.general_error_title);
            txtUnlimitedPrice.setText(R.string.general_error_title);
        }

        btnClose.setOnClickListener(view -> close());

        inviteButton.setOnClickListener(view -> {
            onInviteClicked();
        });
        
        watchVideoButton.setOnClickListener(view -> {
            tracker.logWatchVideoCardClicked();
            if (adManager.isLoaded()) {
                adManager.show(getActivity());
            } else {
                ThemeActions.showVideoNotAvailableDialog(getContext());
            }
        });

        backButton.setOnClickListener(view -> {
            hideSideButtons();
            showGemButtons();
        });


    }

    private boolean showNotEnoughGemsAlert() {
        Bundle args = getArguments();
        if (args == null) return false;
        return args.getBoolean(ARG_NOT_ENOUGH_GEMS, false);
    }

    /**
     * Both gem products go out as INAPP purchases; the fragment only posts the event and leaves
     * the rest to whichever bus subscriber takes it.
     */
    private void startPurchase(String purchaseId) {
        BusUtils.getBus().post(new MainActivity.BuySkuEvent(purchaseId, MainActivity.BuySkuEvent.SkuType.INAPP));
    }

    /**
     * Runs for bus events and also on each tick of refreshRunnable, which keeps firing after the
     * view is destroyed until onDetach. The state check drops calls when the fragment is not
     * added, has no view or activity, or is detached. An IllegalStateException is reported rather
     * than thrown.
     */
    @Subscribe
    public void on(VideoAdManager.AdRefreshEvent event) {
        try {
            final boolean isValidState = isAdded() && getView() != null && !isDetached() && getActivity() != null;
            if (!isValidState) return;

            updateWatchVideoButtonBackground(adManager.isLoaded());

        } catch (IllegalStateException e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * This registration is matched by the unregister in onDetach. The first refresh tick comes one
     * second later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BusUtils.register(this);

        handler.postDelayed(refreshRunnable, 1000);

        // clear previous values
        ThemeActions.saveScreen(getContext(), (Screen) null);
        ThemeActions.saveShortName(getContext(), null);
    }

    /**
     * Calls on() and reposts itself every 1000 ms for as long as the field is non-null.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            on(adEvents);
            if (refreshRunnable != null) {
                handler.postDelayed(refreshRunnable, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        shopViewModel = ViewModelProviders.of(getActivity()).get(RewardedAdViewModel.class);
        adManager = shopViewModel.getShopAd();

        adManager.getRewardLiveData().observe(this, onRewardEarned);
        adManager.getStatusLiveData().observe(this, onAdStatusChanged);

        adManager.loadAd();

        // Built after the observers are registered; this works because LiveData delivers only once
        // the fragment is started.
        analytics = AppEventsLogger.newLogger(getContext().getApplicationContext());
        tracker = new EventLogger(getContext().getApplicationContext());
    }

    /**
     * The window calls run only when the fragment is shown as a dialog, because getDialog() is
     * null when it is embedded. requestFeature has to happen here, before the dialog's content is
     * set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.fragment_shop_pro, container, false);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        UiEvents.logFlurryEvent(UiEvents.dialogShop);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BusUtils.unregister(this);

        handler.removeCallbacks(null);
        // run() checks this field before reposting, so nulling it stops the loop at the next tick.
        refreshRunnable = null;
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
        // The first button state comes from the VideoAdManager singleton; later updates through
        // on() use adManager.isLoaded().
        boolean hasAd = VideoAdManager.getInstance().isVideoAvailable();
        updateWatchVideoButtonBackground(hasAd);

        tracker.logStoreShown();
    }


    @Override
    public void onVisible() {
    }

    /**
     * Ignores the passed context and resolves the string through the fragment, which needs the
     * fragment to be attached.
     */
    @Override
    public String provideTitle(Context context) {
        return getString(R.string.tab_shop);
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden view's space in the layout, so the panels swap
     * without the rest moving.
     */
    private void hideSideButtons() {
        watchVideoButton.setVisibility(View.INVISIBLE);
        inviteButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
    }

    private void hideGemButtons() {
        gemsFreeButton.setVisibility(View.INVISIBLE);
        gems3000Button.setVisibility(View.INVISIBLE);
        gemsUnlimitedButton.setVisibility(View.INVISIBLE);
    }

    private void showSideButtons() {
        watchVideoButton.setVisibility(View.VISIBLE);
        inviteButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }

    private void onInviteClicked() {
        tracker.logInviteFriendsCardClicked();
        mainViewModel.emitScreenState(ComponentStore.of(ShowScreen.INVITE_FRIENDS));

        close();
    }

    /**
     * Returns "Missing" for a null SKU. Otherwise the price is formatted with the default locale's
     * currency pattern but the SKU's currency, and the ISO code then gets the same trailing space
     * as the 3000-gem price. Currency.getInstance throws IllegalArgumentException for a code it
     * does not know.
     */
    private String formatPrice(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return "Missing";
        }

        String currencyIsoCode = skuDetails.getPriceCurrencyCode();
        long priceLong = skuDetails.getPriceAmountMicros();
        BigDecimal micros = new BigDecimal(priceLong);
        // movePointLeft(6) divides by one million: 4990000 micros becomes 4.990000, which the
        // currency formatter renders with the currency's usual fraction digits, such as 4.99.
        BigDecimal nanos = micros.movePointLeft(6);

        Currency currency = Currency.getInstance(currencyIsoCode);
        NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        priceFormatter.setCurrency(currency);
        String price = priceFormatter.format(nanos);
        String currencyPadded = currencyIsoCode + " ";
        return price.replace(currencyIsoCode, currencyPadded);
    }

    private void updateWatchVideoButtonBackground(boolean hasAd) {
    }
}
