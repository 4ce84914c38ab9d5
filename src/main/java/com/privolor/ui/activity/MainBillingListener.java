/*
 * Bridges billing callbacks into app state for the main screen. Setup success or failure updates
 * the shop register's state and completes the RxJava single passed in, so a subscriber waiting on
 * billing setup gets either true or a BillingSetupException. Verified one-time purchases set the
 * premium and ad-free flags. Other products are sent to consumption, and each purchase token's SKU
 * is first stored in the view model's extras map so onConsumed can find the product and credit its
 * gems. Subscription results are acknowledged, tracked on the first purchase and mirrored into the
 * subscription preferences.
 */
package com.privolor.ui.activity;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.privolor.ad.AdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.billing.BillingHelper;
import com.privolor.billing.BillingManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.IAPProduct;
import com.privolor.feature.stats.LogTrialCompleteJobService;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.iap.ShopRegister;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.AppHelper;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import io.reactivex.SingleEmitter;

import java.util.List;

class MainBillingListener implements BillingManager.PurchaseListener {

    final MainViewModel viewModel;
    final SingleEmitter emitter;

    MainBillingListener(MainViewModel viewModel, SingleEmitter emitter) {
        this.viewModel = viewModel;
        this.emitter = emitter;
    }

    @Override
    public void onBillingReady() {
        ShopRegister.getInstance().setState(ShopRegister.ShopState.SetupFinished);
        // The single may already be disposed, for example when its subscriber went away, so a
        // result is emitted only while the stream is still live.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(true);
        }
    }

    @Override
    public void onBillingError() {
        ShopRegister.getInstance().setState(ShopRegister.ShopState.NotAvailable);
        if (!emitter.isDisposed()) {
            emitter.onError(new BillingHelper.BillingSetupException());
        }
    }

    @Override
    public void onPurchaseCancelled(List<Purchase> list) {
        // Only analytics happen here, so any failure, such as an empty list or a SKU the shop
        // register does not know, is sent to the crash reporter instead of escaping the billing
        // callback.
        try {
            if (list != null) {
                IAPProduct product = ShopRegister.getInstance().getProduct(list.get(0).getSku());
                Bundle params = new Bundle();
                params.putString("fb_content_type", product.sku);
                params.putString("fb_currency", product.currencyCode);
                // The price is logged as a double under valueToSum, so a product priced at 0.99
                // logs 0.99.
                double valueToSum = product.getPriceBigDecimal().doubleValue();
                params.putDouble("valueToSum", valueToSum);
                AnalyticsEvent.logWithParams("Purchase_Cancelled", params);
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    @Override
    public void onConsumed(String purchaseToken, int result) {
        // Zero is the billing library's OK response code; any other result shows a failure alert
        // and credits nothing.
        if (result == 0) {
            // The SKU comes from the token-to-SKU entry written in onPurchasesVerified just before
            // the consume call. A token without such an entry gives a null product and ends in the
            // logged early return.
            String sku = viewModel.extras.get(purchaseToken);
            IAPProduct product = ShopRegister.getInstance().getProduct(sku);
            if (product == null) {
                CrashReporter.log("MainActivity - onConsumeFinished sku: " + sku + " product is null");
                return;
            }
            // Gems are credited here, once consumption has succeeded, rather than when the
            // purchase was verified.
            GemManager.getInstance(viewModel.getApplication()).changeBalance(product.getGemAmmount(), GemManager.EarnedCreditsContentType.IAP);
            HintProgressStore.clearCompleted(viewModel.getApplication(), Hint.ReceivedRewardGems);

            ThemeActions.showPurchaseSuccessDialog(viewModel.getApplication(), product.getGemAmmount());
            if (product.removesAds()) {
                AdManager.setAdFree(viewModel.getApplication(), true);
            }


        } else {
            ThemeActions.showAlert(viewModel.getApplication(), "Failed", 0, "Could not complete Purchase", "Ok", null, null);
        }
    }

    @Override
    public void onPurchasesVerified(List<Purchase> list) {
        if (list !=null && list.size()>0) {
            viewModel.subscriptionProducts.postValue(list);
        }
        // The previous flag is read before it is overwritten below, so the widget refresh runs
        // only when the state changes from not premium to premium.
        boolean hadPremiumPurchased = AppPreferences.isPremiumPurchased(viewModel.getApplication());
        boolean premium = false;
        for (Purchase purchase : list) {
            // Any one of these three SKUs makes the user premium, and nothing in the loop resets
            // the flag, so the order of purchases in the list does not matter.
            if ("premium_unlimited_version".equals(purchase.getSku()) || "wavelwpro_y2".equals(purchase.getSku()) ||
                    "monthly_subscription_0_99".equals(purchase.getSku())) {
                premium = true;
            }
            else if (!SubscriptionPrefs.isAllowSubscription(viewModel.getApplication())) {
                // other products are consumed unless subscriptions are allowed
                viewModel.extras.put(purchase.getPurchaseToken(), purchase.getSku());
                // The token is mapped to its SKU before the consume request, since onConsumed
                // receives only the token.
                viewModel.billingWrapper.consumePurchase(purchase.getPurchaseToken());
            }
        }
        // Both flags are written on every verification, so a result without a premium SKU turns
        // premium and ad-free off as well as on.
        AppPreferences.setPremiumPurchased(viewModel.getApplication(), premium);
        AdManager.setAdFree(viewModel.getApplication(), premium);

        if (!hadPremiumPurchased && premium) {
            viewModel.refreshAppWidgets();
        }
    }

    @Override
    public void onSubscriptionsQueried(List<Purchase> list) {
        // A null or empty result means there is no subscription: the premium-user flag is cleared
        // and premium features are turned off before anything else runs.
        if (list == null || list.size() == 0) {
            SubscriptionPrefs.setPremiumUser(viewModel.getApplication(), false);
            AppHelper.disablePremium(viewModel.getApplication());
            return;
        }
        boolean wasPremiumUser = SubscriptionPrefs.isPremiumUser(viewModel.getApplication());
        boolean alreadyPurchased = AppPreferences.isPremiumPurchased(viewModel.getApplication());
        boolean hasAnyPurchases = false;
        for (Purchase purchase : list) {
            // Every returned subscription is acknowledged, whether or not it was seen before.
            viewModel.acknowledgePurchase(purchase);

            // First-time work (event tracking, storing the purchase time and scheduling the
            // trial-complete job) runs only while the one-time premium flag is unset. With several
            // purchases, the stored time is the one from the last loop pass.
            if (!alreadyPurchased) {
                viewModel.trackEvent(purchase.getSku());
                AppPreferences.setSubscriptionPurchaseMillis(viewModel.getApplication(), System.currentTimeMillis());
                LogTrialCompleteJobService.scheduleJob(viewModel.getApplication());
            }
            hasAnyPurchases = true;
        }

        // The apply-wallpaper-after-subscribe request and the premium-user flag are written only
        // when subscriptions are allowed; otherwise these preferences keep their previous values.
        if (SubscriptionPrefs.isAllowSubscription(viewModel.getApplication())) {
            if (hasAnyPurchases) {
                SubscriptionPrefs.setApplyWallpaperAfterSubscribe(viewModel.getApplication(), true);
            }

            SubscriptionPrefs.setPremiumUser(viewModel.getApplication(), hasAnyPurchases);
        }

        if (hasAnyPurchases) {
            // Widgets are refreshed only when no premium purchase was recorded before.
            if (!alreadyPurchased) {
                viewModel.refreshAppWidgets();
            }
        } else {
            AppHelper.disablePremium(viewModel.getApplication());
        }

    }
}
