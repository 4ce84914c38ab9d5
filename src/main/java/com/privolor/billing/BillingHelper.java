/*
 * Wraps BillingManager's callback-based SKU detail queries in RxJava Singles, one for
 * subscriptions ("subs") and one for one-time products ("inapp"). Each Single does its work only
 * when subscribed. A null manager fails at once; otherwise querySkuDetails runs, and its listener
 * turns the BillingResult into either onError with a BillingQueryException or onSuccess with the
 * detail list. Any response code other than 0, the library's OK code, becomes an error, and a null
 * list on success becomes an empty list, so subscribers never receive null.
 */
package com.privolor.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    /**
     * Does not check isReady, because querySkuDetails sends the request through BillingManager's
     * connection handling. An unconnected manager therefore delays the result instead of failing
     * it.
     */
    public static Single<List<com.android.billingclient.api.SkuDetails>> querySubscriptions(final BillingManager billingManager, final List<String> skus) {
        return Single.create((SingleOnSubscribe<List<com.android.billingclient.api.SkuDetails>>) emitter -> {
            if (billingManager == null) {
                // The error is only handed to the emitter while emitter.isDisposed() is false.
                if (!emitter.isDisposed()) {
                    emitter.onError(new BillingQueryException("billingManager == null", 3));
                }
                return;
            }
            billingManager.querySkuDetails("subs", skus, new SkuDetailsResponseListener() {
                public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != 0) {
                        // For example, code 2 gives "Unsuccessful query for type: subs. Error
                        // code: 2".
                        String errorMesage = "Unsuccessful query for type: " + "subs" + ". Error code: " + responseCode;
                        if (!emitter.isDisposed()) {
                            emitter.onError(new BillingQueryException(errorMesage, responseCode));
                        }
                        return;
                    }
                    if (skuDetailsList == null) {
                        emitter.onSuccess(new ArrayList<>(0));
                    } else {
                        emitter.onSuccess(skuDetailsList);
                    }
                }
            });
        });
    }

    /**
     * Unlike querySubscriptions, this fails fast with a BillingQueryException when the manager
     * exists but its client is not ready, instead of waiting for a connection.
     */
    public static Single<List<com.android.billingclient.api.SkuDetails>> queryInAppProducts(final BillingManager billingManager, final List<String> skus) {
        return Single.create((SingleOnSubscribe<List<com.android.billingclient.api.SkuDetails>>) emitter -> {
            if (billingManager == null) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new BillingQueryException("billingManager == null", 3));
                }
            } else if (billingManager.isReady()) {
                billingManager.querySkuDetails("inapp", skus, new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != 0) {
                            String errorMesage = "Unsuccessful query for type: " + "inapp" + ". Error code: " + responseCode;
                            if (!emitter.isDisposed()) {
                                emitter.onError(new BillingQueryException(errorMesage, responseCode));
                            }
                        } else if (skuDetailsList == null) {
                            emitter.onSuccess(new ArrayList<>(0));
                        } else {
                            emitter.onSuccess(skuDetailsList);
                        }
                    }
                });
            } else if (!emitter.isDisposed()) {
                emitter.onError(new BillingQueryException("billingManager not ready", -1));
            }
        });
    }

    public static class BillingSetupException extends Exception {
        public BillingSetupException() {
        }
    }

    /**
     * Only the message is passed to Exception, so getMessage is the only detail a subscriber's
     * error handler can read.
     */
    public static class BillingQueryException extends Exception {
        BillingQueryException(String message, int responseCode) {
            super(message);
        }
    }
}
