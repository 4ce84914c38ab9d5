/*
 * Owns the Play Billing client connection and every request made through it. Each constructor
 * builds the BillingClient with this object as its purchase listener and starts connecting. On
 * success, the PurchaseListener hears onBillingReady, and queryPurchases2 loads current in-app and
 * subscription purchases. SKU detail queries, purchase flows and consumption go through
 * runWhenConnected, which runs them at once when the connected flag is set and otherwise opens a
 * new connection and runs them on success. Results from both queries and completed purchase flows
 * reach onPurchasesUpdated, which keeps only purchases whose signature verifies and reports the
 * accumulated list.
 */
package com.privolor.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privolor.logging.CrashReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * Holds verified purchases across updates. processPurchaseQuery clears it before a full query,
     * so the query result replaces the old contents, while purchase-flow updates only append to
     * it.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private final PurchaseListener listener;
    private final Activity activity;
    /**
     * Only the connection callbacks change this flag; runWhenConnected reads it to decide whether
     * to run a request now or reconnect.
     */
    private boolean connected;
    /**
     * Created by the first consumePurchase call; tokens are never removed from it.
     */
    private Set<String> consumingTokens;
    /**
     * Holds the last setup response code, written after the setup callbacks have run.
     */
    private int setupResponseCode;

    // Initialize the BillingClient.
    public BillingManager(final Context context, final PurchaseListener listener) {
        // A plain Context supplies no Activity, so activity stays null here, and launchBillingFlow
        // receives that null.
        activity = null;
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        startConnection(new Runnable() {
            public void run() {
                listener.onBillingReady();
                // Runs after onBillingReady, so listeners see readiness before the first purchase
                // report. connected is already true here, so the query runs directly.
                queryPurchases2();
            }
        }, new Runnable() {
            public void run() {
                listener.onBillingError();
            }
        });
    }

    // Initialize the BillingClient.
    public BillingManager(final Activity activity, final PurchaseListener listener) {
        // Same setup as the Context constructor, but keeps the Activity that launchPurchaseFlow
        // passes to launchBillingFlow.
        this.activity = activity;
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        startConnection(new Runnable() {
            public void run() {
                listener.onBillingReady();
                queryPurchases2();
            }
        }, new Runnable() {
            public void run() {
                listener.onBillingError();
            }
        });
    }

    // Handle a result from querying of purchases and report an updated list to the listener,
    // provided the purchase list is valid and was not bad update report.
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // 0 is the library's OK code and 1 is the cancel case handled below. Any other code is
        // ignored and no callback runs.
        int resultCode = billingResult.getResponseCode();
        if (resultCode == 0) {
            if(list != null) {
                // Each purchase is appended only if its signature verifies; a null list still
                // reports the current list.
                for (Purchase purchase : list)
                    verifyAndAddPurchase(purchase);
            }
            // The listener receives this manager's own list, including purchases from earlier
            // updates, and then subscriptions are queried again.
            listener.onPurchasesVerified(purchases);
            querySubscriptionPurchases();
        } else if (resultCode == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            listener.onPurchaseCancelled(list);
        } else {
        }
    }

    public void querySubscriptionPurchases() {
        long time = System.currentTimeMillis();
        if (areSubscriptionsSupported2()) {
            Purchase.PurchasesResult resultSub = billingClient.queryPurchases("subs");
            Log.i("BillingManager", "Querying subscriptions elapsed time: "
                    + (System.currentTimeMillis() - time) + "ms");
            Log.i("BillingManager", "Querying subscriptions result code: "
                    + resultSub.getResponseCode()
                    + " res: " + resultSub.getPurchasesList().size());
            // Subscription purchases are reported only when the query succeeds; other codes
            // produce only the log lines.
            if (resultSub.getResponseCode() == 0) {
                if (resultSub.getPurchasesList() != null)
                    listener.onSubscriptionsQueried(resultSub.getPurchasesList());
            }
        } else {
            Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
        }

    }

    public void consumePurchase(final String purchaseToken) {
        // Deduplicates by token: a token already scheduled returns early, so this manager sends at
        // most one consume request per purchase token.
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(purchaseToken)) {
            Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumingTokens.add(purchaseToken);
        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The outer listener is named explicitly because the local ConsumeResponseListener
                // variable shadows the field.
                BillingManager.this.listener.onConsumed(purchaseToken, billingResult.getResponseCode());
            }
        };
        final ConsumeParams params;
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        params = builder.build();
        // The params are built now, but consumeAsync waits until a connection exists.
        runWhenConnected(new Runnable() {
            public void run() {
                billingClient.consumeAsync(params, listener);
            }
        });
    }

    public void queryPurchases2() {
        Runnable queryToExecute = new Runnable() {
            public void run() {
                try {
                    long time = System.currentTimeMillis();
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                    Log.i("BillingManager", "Querying purchases elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    if (areSubscriptionsSupported2()) {
                        Purchase.PurchasesResult resultSub = billingClient.queryPurchases("subs");
                        // Both log lines use the same start time, so this one covers the in-app
                        // and subscription queries together.
                        Log.i("BillingManager", "Querying purchases and subscriptions elapsed time: "
                                + (System.currentTimeMillis() - time) + "ms");
                        if (resultSub != null && resultSub.getPurchasesList() != null)
                            Log.i("BillingManager", "Querying subscriptions result code: "
                                    + resultSub.getResponseCode()
                                    + " res: " + resultSub.getPurchasesList().size());

                        if (resultSub.getResponseCode() == 0) {
                            // Subscription purchases are appended to the in-app result's list, so
                            // processPurchaseQuery handles both kinds in one pass. If the
                            // subscription query fails, only in-app purchases are processed.
                            result.getPurchasesList().addAll(resultSub.getPurchasesList());
                        }
                    } else if (result.getResponseCode() == 0) {
                        Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                    }
                    processPurchaseQuery(result);
                } catch (Exception e) {
                    // Any exception raised during the queries goes to CrashReporter instead of
                    // reaching the connection callback that runs this.
                    CrashReporter.logException(e);
                }
            }
        };
        runWhenConnected(queryToExecute);
    }

    public void launchPurchase(String sku, final String skuType) {
        // oldSkus is passed as null; launchPurchaseFlow does not read it.
        launchPurchaseFlow(sku, null, skuType);
    }

    public boolean isReady() {
        if (billingClient == null)
            return false;
        return this.billingClient.isReady();
    }

    public interface PurchaseListener {
        void onBillingReady();

        void onBillingError();

        void onPurchasesVerified(List<Purchase> purchases);

        void onConsumed(String purchaseToken, int responseCode);

        void onSubscriptionsQueried(List<Purchase> purchases);

        void onPurchaseCancelled(List<Purchase> purchases);
    }

    public void launchPurchaseFlow(final String sku, final ArrayList<String> oldSkus,
                            final String skuType) {

        // The flow needs SkuDetails rather than a SKU id, so the details are fetched first and the
        // first returned entry is launched. On a failed query or an empty list nothing happens and
        // no callback is made.
        Runnable purchaseFlowRequest = new Runnable() {
            public void run() {
                List<String> skus = new ArrayList<>();
                skus.add(sku);
                // This runnable runs only while connected is true, so the nested runWhenConnected
                // inside querySkuDetails runs right away.
                querySkuDetails(skuType, skus, (BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) -> {
                    if (billingResult.getResponseCode() == 0 && skuDetailsList != null
                            && skuDetailsList.size() > 0) {
                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                        flowParamsBuilder.setSkuDetails(skuDetailsList.get(0));
                        BillingFlowParams flowParams;
                        flowParams = flowParamsBuilder.build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
            }
        };
        // Execute the query immediately, or request a
        // connection so that it executes when the connection is opened.
        runWhenConnected(purchaseFlowRequest);
    }

    /**
     * The request is built inside the runnable, so it is assembled only once a connection exists.
     * The inner listener passes the library's result and list to callback unchanged.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener callback) {
        Runnable queryAllSkusRequest = new Runnable() {
            public void run() {
                com.android.billingclient.api.SkuDetailsParams.Builder paramsBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                paramsBuilder.setType(skuType);
                paramsBuilder.setSkusList(skuList);
                billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> list) {
                        callback.onSkuDetailsResponse(billingResult, list);
                    }
                });
            }
        };
        runWhenConnected(queryAllSkusRequest);
    }

    private void verifyAndAddPurchase(Purchase purchase) {
        // A failed verification, including a key that cannot be parsed, drops the purchase with
        // only a log line.
        if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
        } else {
            purchases.add(purchase);
        }
    }

    public void acknowledgePurchase(String purchaseToken) {
        com.android.billingclient.api.AcknowledgePurchaseParams.Builder builder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        com.android.billingclient.api.AcknowledgePurchaseParams params = builder.build();
        // Sent directly instead of through runWhenConnected, and the callback ignores the result.
        billingClient.acknowledgePurchase(params, billingResult -> {
        });
    }

    private boolean verifyPurchaseSignature(String signedData, String signature) {
        try {
            // An IOException from parsing the key counts as a failed verification, so the purchase
            // is skipped and the update continues.
            return SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Clears the list first, so a full query replaces earlier purchases. Going through onPurchasesUpdated also
     * triggers onPurchasesVerified and another subscription query.
     */
    private void processPurchaseQuery(Purchase.PurchasesResult result) {
        // A failed query leaves the stored purchases unchanged.
        if (billingClient != null && result.getResponseCode() == 0) {
            purchases.clear();
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        }
    }

    public boolean areSubscriptionsSupported2() {
        // Each call asks the client again; a response code of 0 means subscriptions are supported.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        return responseCode == 0;
    }

    public void startConnection(final Runnable onConnected, final Runnable onFailed) {
        // One listener handles both setup and later disconnects. A disconnect runs onFailed again,
        // so the constructors' error callback can fire more than once during the client's life.
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                if (resultCode == 0) {
                    // connected is set before onConnected runs, so requests that onConnected
                    // issues through runWhenConnected run directly instead of opening another
                    // connection.
                    connected = true;
                    if (onConnected != null)
                        onConnected.run();
                } else {
                    connected = false;
                    if (onFailed != null)
                        onFailed.run();
                }
                setupResponseCode = resultCode;
            }

            public void onBillingServiceDisconnected() {
                connected = false;
                if (onFailed != null)
                    onFailed.run();
            }
        });
    }

    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            // Each call made while disconnected starts its own connection attempt with the request
            // as its success callback. onFailed is null, so if that attempt fails the request
            // never runs.
            startConnection(runnable, null);
        }
    }
}
