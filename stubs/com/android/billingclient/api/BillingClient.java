// Stand-in for Play Billing 2.x's BillingClient (com.android.billingclient:billing, not served).
// No store, no network: it connects at once (and says so on the main thread, after the call, as
// the store's client does), answers SKU queries with a plain price (PLACEHOLDER_PRICE), a
// subscription with the period its SKU id names (period), and owns nothing. A purchase flow ends
// as USER_CANCELED, unless a test has granted that SKU with grantPurchaseForTest (the only way to
// own anything).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final String PLACEHOLDER_PRICE = "$0.99";
    public static final long PLACEHOLDER_PRICE_MICROS = 990000L;
    public static final String PLACEHOLDER_CURRENCY = "USD";

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Purchases granted by tests, by SKU type. */
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    /** Test hook: the stand-in owns this purchase from now on (queryPurchases, purchase flows). */
    public static synchronized void grantPurchaseForTest(String skuType, Purchase purchase) {
        List<Purchase> list = testPurchases.get(skuType);
        if (list == null) testPurchases.put(skuType, list = new ArrayList<>());
        list.add(purchase);
    }

    /** Test hook: forget every granted purchase. */
    public static synchronized void clearPurchasesForTest() {
        testPurchases.clear();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) { return new BillingResult(code); }

    public boolean isReady() { return ready; }

    /** Like the store's client, it answers later on the main thread, not inside this call. */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        synchronized (BillingClient.class) {
            List<Purchase> owned = testPurchases.get(skuType);
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK),
                    owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
        }
    }

    /**
     * Answers inside this call, even when disconnected, whereas the store's client answers later
     * on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("price", PLACEHOLDER_PRICE)
                        .put("price_amount_micros", PLACEHOLDER_PRICE_MICROS)
                        .put("price_currency_code", PLACEHOLDER_CURRENCY)
                        .put("title", sku);
                if ("subs".equals(params.getSkuType())) json.put("subscriptionPeriod", period(sku));
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    /** A subscription's period as its SKU id names it (7day or week, 30day or month, year); else none. */
    private static String period(String sku) {
        return sku.matches(".*(7day|week).*") ? "P1W" : sku.matches(".*(30day|month).*") ? "P1M"
                : sku.matches(".*year.*") ? "P1Y" : "";
    }

    /** Ends at once: USER_CANCELED, or OK with the test-granted purchase of that SKU. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (List<Purchase> list : testPurchases.values())
                for (Purchase p : list)
                    if (p.getSku().equals(params.getSku())) bought.add(p);
        }
        // The listener is called before launchBillingFlow returns and no purchase screen is shown,
        // whereas the store's client reports after the user leaves its screen; the activity is
        // ignored.
        if (bought.isEmpty()) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        }
        return result(BillingResponseCode.OK);
    }

    /**
     * No connection check and an answer inside this call, whereas the store's client answers
     * SERVICE_DISCONNECTED when not ready and otherwise answers later.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (BillingClient.class) {
            for (List<Purchase> list : testPurchases.values()) {
                for (Purchase p : new ArrayList<>(list)) {
                    if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                        list.remove(p);
                        owned = true;
                    }
                }
            }
        }
        listener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // The token is ignored and nothing is marked acknowledged, whereas the store's client
        // acknowledges that purchase and answers later.
        listener.onAcknowledgePurchaseResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED));
    }
}
