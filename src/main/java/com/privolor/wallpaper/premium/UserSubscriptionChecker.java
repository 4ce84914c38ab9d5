/*
 * Started service that refreshes the stored premium flag from the subscriptions the user owns.
 * Each start subscribes to a PublishSubject, then creates a BillingManager whose listener passes
 * the queried subscriptions into that subject. The first list received is handled on a computation
 * thread and written to SubscriptionPrefs, and then the service stops itself for that start id.
 * The subscription must exist before the BillingManager is created, because a PublishSubject drops
 * items emitted while it has no subscriber.
 */
package com.privolor.wallpaper.premium;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.privolor.billing.BillingManager;
import com.privolor.billing.SkuCatalog;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class UserSubscriptionChecker extends Service {


    private PublishSubject<List<Purchase>> purchasesSubject;

    private final BillingManager.PurchaseListener billingCallback = new BillingManager.PurchaseListener() {
        @Override
        public void onBillingReady() {
        }

        @Override
        public void onBillingError() {
        }

        @Override
        public void onPurchasesVerified(List<Purchase> purchases) {
        }

        @Override
        public void onPurchaseCancelled(List<Purchase> purchases) {
        }

        @Override
        public void onSubscriptionsQueried(List<Purchase> purchases) {

            // A null result emits nothing, so for it the stopSelf call in onStartCommand is never
            // reached.
            if (purchases != null) {
                purchasesSubject.onNext(purchases);
            }
        }

        @Override
        public void onConsumed(String sku, int responseCode) {



        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        purchasesSubject = PublishSubject.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (purchasesSubject != null) {
            // Completing the subject ends every subscription made in onStartCommand.
            purchasesSubject.onComplete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start adds another subscriber to the same subject, and the error consumer ignores
        // any failure.
        purchasesSubject
                .observeOn(Schedulers.computation())
                .subscribe(
                        (Consumer<List<Purchase>>) purchases -> {
                            handlePurchases(purchases);
                            // stopSelf(startId) stops the service only if no later start has
                            // arrived, so an earlier subscriber cannot end a newer request.
                            stopSelf(startId);
                        },
                        (Consumer<Throwable>) throwable -> {
                        }
                );
        // the billing manager reports the owned subscriptions through billingCallback
        new BillingManager(getApplicationContext(), billingCallback);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A user counts as premium when any purchase's SKU is in SkuCatalog.getTestSkus(). A null or
     * empty list writes false, which leaves the trial-used flag unchanged.
     */
    private void   handlePurchases(List<Purchase> purchases){
        boolean isPremiumUser = false;

        if (purchases != null && purchases.size() != 0) {
            for (Purchase p : purchases) {
                if (SkuCatalog.getTestSkus().contains(p.getSku())) {
                    isPremiumUser = true;

                }
            }
            SubscriptionPrefs.setPremiumUser(getApplicationContext(), isPremiumUser);
        } else {
            SubscriptionPrefs.setPremiumUser(getApplicationContext(), isPremiumUser);
        }
    }
}
