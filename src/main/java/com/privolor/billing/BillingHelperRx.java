/*
 * Exposes billing status to the app as a replayed stream of BillingState values. connect must be
 * called first: it builds a BillingManager whose connection callbacks go to the listener. The
 * listener pushes READY or ERROR, then a state carrying the "full_access" in-app SKU details once
 * they load, then purchase lists as BillingManager verifies them. Because the subject replays, a
 * subscriber that calls observeStates late still receives every state emitted so far, in order.
 * launchPurchase and isBillingReady forward to the same manager.
 */
package com.privolor.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class BillingHelperRx {
    private BillingManager billingManager;
    /**
     * Holds the subscription to the SKU detail query started in onBillingReady, so the success
     * handler can dispose it after its one result.
     */
    private io.reactivex.disposables.Disposable queryDisposable;

    private BillingManager.PurchaseListener listener = new BillingManager.PurchaseListener() {
        // Emits READY first, so observers see readiness before the SKU details state that follows.
        // The error handler is empty, so after a failed detail query READY stays the last state.
        public void onBillingReady() {
            stateSubject.onNext(BillingState.READY);
            List<String> skus = new ArrayList();
            skus.add("full_access");
            queryDisposable = BillingHelperRx.queryInAppProducts(billingManager, skus).subscribe(skuDetailsInfoList -> {
                stateSubject.onNext(BillingState.ofSkuDetails(skuDetailsInfoList));
                // queryDisposable is assigned only after subscribe returns, and this null check
                // covers a result delivered before that assignment.
                if (queryDisposable != null) {
                    queryDisposable.dispose();
                }
            }, throwable -> {
            });
        }

        public void onBillingError() {
            stateSubject.onNext(BillingState.ERROR);

        }

        // Receives BillingManager's own purchases list, and the BillingState constructor stores it
        // directly, so the state shares that list instead of holding a separate copy.
        public void onPurchasesVerified(List<Purchase> purchases) {
            stateSubject.onNext(BillingState.ofPurchases(purchases));
        }

        public void onConsumed(String purchaseToken, int responseCode) {
            stateSubject.onNext(BillingState.ofError(purchaseToken, responseCode));
        }

        public void onSubscriptionsQueried(List<Purchase> purchases) {
        }

        public void onPurchaseCancelled(List<Purchase> purchases) {
        }
    };

    /**
     * launchPurchase and the listener's query both use the manager stored here, so this must run
     * before them.
     */
    public void connect(Activity activity) {
        this.billingManager = new BillingManager(activity, listener);
    }

    /**
     * Returns false before connect and while the client is not ready.
     */
    public boolean isBillingReady(){
        if (billingManager == null)
            return false;
        return billingManager.isReady();
    }

    /**
     * ReplaySubject.create keeps every state for late subscribers, with no size limit.
     * toSerialized lets billing callbacks on different threads call onNext without overlapping.
     */
    private Subject<BillingState> stateSubject = ReplaySubject.<BillingState>create().toSerialized();

    public Observable<BillingState> observeStates() {
        return stateSubject;
    }

    /**
     * Same query as BillingHelper.queryInAppProducts, but without the readiness check; it relies
     * on querySkuDetails to wait for a connection. On a successful response it emits only a
     * non-empty list.
     */
    public static Single<List<com.android.billingclient.api.SkuDetails>> queryInAppProducts(final BillingManager billingManager, final List<String> skus) {
        return Single.create((SingleOnSubscribe<List<com.android.billingclient.api.SkuDetails>>) emitter -> {
            if (billingManager == null) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new BillingQueryException("billingManager == null", 3));
                }
            } else {
                billingManager.querySkuDetails("inapp", skus, new com.android.billingclient.api.SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != 0) {
                            String errorMesage = "Unsuccessful query for type: " + "inapp" + ". Error code: " + responseCode;
                            if (!emitter.isDisposed()) {
                                emitter.onError(new BillingQueryException(errorMesage, responseCode));
                            }
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            emitter.onSuccess(skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Immutable snapshot pushed through stateSubject. READY and ERROR are shared constants with
     * billingReady or error set. ofPurchases, ofSkuDetails and ofError leave both flags false and
     * differ in which list is filled.
     */
    public static class BillingState {
        public final boolean error;
        private BillingState() {
            this(false, false, null, null, null);
        }

        public static final BillingState READY = new BillingState(true, false);
        public static final BillingState ERROR = new BillingState(false, true);

        private BillingState(boolean isBillingReady, boolean error) {
            this(isBillingReady, error, null, null, null);
        }

        private BillingState(boolean isBillingReady, boolean error, List<Purchase> purchases, List<com.android.billingclient.api.SkuDetails> skuDetails, BillingError localError) {
            this.billingReady = isBillingReady;
            this.error = error;
            // Null lists are replaced with empty ones, so purchases and skuDetails are never null
            // after construction.
            this.purchases = purchases != null ? purchases : new ArrayList<Purchase>();
            this.skuDetails = skuDetails != null ? skuDetails : new ArrayList<com.android.billingclient.api.SkuDetails>();
        }

        public final boolean billingReady;

        public final List<Purchase> purchases;
        public final List<com.android.billingclient.api.SkuDetails> skuDetails;

        public static BillingState ofPurchases(List<Purchase> purchases) {
            return new BillingState(false, false, purchases, null, null);
        }

        public static BillingState ofSkuDetails(List<com.android.billingclient.api.SkuDetails> skuDetails) {
            return new BillingState(false, false, null, skuDetails, null);
        }

        public static BillingState ofError(String stringRes, int responseCode) {
            return new BillingState(false, false, null, null, new BillingError(stringRes, responseCode));
        }

        public boolean hasPurchases() {
            return purchases != null && !purchases.isEmpty();
        }

        public boolean hasSkuDetails() {
            return skuDetails != null && !skuDetails.isEmpty();
        }

        /**
         * Reports the purchase count rather than the contents; for READY this gives
         * "isBillingReady true isError false purchases 0".
         */
        public String toString() {
            return "isBillingReady " + this.billingReady +
                    " isError " + error + " purchases " + (purchases == null ? "null" : purchases.size());

        }

        public static class BillingError{
            public BillingError(String stringRes, int responseCode) {

            }
        }
    }

    public static class BillingQueryException extends Exception {
        BillingQueryException(String message, int responseCode) {
            super(message);
        }
    }

    /**
     * Starts the purchase flow through the manager, so connect must have been called first.
     */
    public void launchPurchase(String skuId, String skuType) {
        billingManager.launchPurchase(skuId, skuType);
    }
}
