/*
 * Abstract base for a priced item whose lock and purchase status is stored through a
 * ThemeTransaction keyed by the item id. Subclasses supply the purchase prompt and the failure
 * handling. The query and setter methods read or write the transaction's PurchaseState.
 */
package com.privolor.iap;

import android.content.Context;

import com.privolor.data.ThemeTransaction;
import com.privolor.utils.FinishCallback;

public abstract class StoreItem {

    public String shortName;
    public int price;
    
    Context context;
    ThemeTransaction themeTransaction;

    /**
     * The id serves both as shortName and as the ThemeTransaction key.
     */
    public StoreItem(Context context, int price, String id) {
        this.price = price;
        this.shortName = id;
        this.context = context;
        themeTransaction = new ThemeTransaction(context, id);
    }
    
    public abstract boolean doAskForPurchase(FinishCallback<Boolean> onPurchaseCallback);

    public abstract void doOnFailPurchase();

    public ThemeTransaction.PurchaseState getState()  {
        return themeTransaction.getState();
    }

    /**
     * Depends only on price, not on the purchase state.
     */
    public boolean isFree() {
        return price==0;
    }

    public boolean isLocked() {
        return ThemeTransaction.PurchaseState.Locked == themeTransaction.getState();
    }

    public boolean isPurchased() {
        return themeTransaction.getState()== ThemeTransaction.PurchaseState.Purchased;
    }

    public boolean isUnlocked() {
        return themeTransaction.getState()== ThemeTransaction.PurchaseState.Unlocked;
    }

    public void setLocked() {
        themeTransaction.setPurchaseState(ThemeTransaction.PurchaseState.Locked);
    }

    public void setUnlocked() {
        themeTransaction.setPurchaseState(ThemeTransaction.PurchaseState.Unlocked);
    }

    /**
     * Passing false sets None rather than Locked, so isLocked, isUnlocked and isPurchased all
     * return false afterwards.
     */
    public void setPurchased(boolean redeemed) {
        themeTransaction.setPurchaseState(redeemed ?ThemeTransaction. PurchaseState.Purchased: ThemeTransaction.PurchaseState.None);
    }


}
