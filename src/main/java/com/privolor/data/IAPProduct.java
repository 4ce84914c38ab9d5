/*
 * Holds one in-app purchase product: sku, labels, price in micro-units with its currency code,
 * whether it removes ads, and gem counts. setDisplayPrice turns the micro-unit price and currency
 * code into a localized price string, and the other accessors mostly read or write fields
 * directly.
 */
package com.privolor.data;

import com.google.firebase.database.Exclude;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class IAPProduct {

    public String sku;
    public String label;
    public String currencyCode;
    public String displayPrice;
    /**
     * Price in millionths of the currency unit; 1990000 stands for 1.99.
     */
    public long priceMicro;
    public String mPublicKey;

    public boolean removesAds;
    public String promotionalLabel;
    public int value;
    public int discount_percent;
    public int gemAmmount;

    public IAPProduct(String displayPrice, int gemAmmount, String sku) {
        this.displayPrice = displayPrice;
        this.gemAmmount = gemAmmount;
        this.sku = sku;
    }

    public IAPProduct() {
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public int getGemAmmount() {
        return value;
    }

    public String getLabel() {
        return promotionalLabel;
    }

    /**
     * Excluded from Firebase database serialization, since it is derived from priceMicro; for
     * example, 1990000 micros gives 1.990000.
     */
    @Exclude
    public BigDecimal getPriceBigDecimal() {
        return new BigDecimal(priceMicro).movePointLeft(6);
    }

    public long getPriceMicro() {
        return priceMicro;
    }

    public String getSku() {
        return sku;
    }

    public boolean removesAds() {
        return removesAds;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * currencyCode must be a valid ISO 4217 code; Currency.getInstance throws for an unknown code
     * or for null. With USD under a US default locale, 1990000 micros formats as "$1.99".
     */
    public void setDisplayPrice() {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency fromRemoteCurrency = Currency.getInstance(currencyCode);
        numberFormat.setCurrency(fromRemoteCurrency);
        displayPrice = numberFormat.format(getPriceBigDecimal());
    }

    public void setGemAmmount(int gemAmmount) {
        this.gemAmmount = gemAmmount;
    }

    /**
     * Sets promotionalLabel, which getLabel returns, and not the label field; it returns this so
     * calls can be chained.
     */
    public IAPProduct setLabel(String label) {
        this.promotionalLabel = label;
        return this;
    }

    public void setPriceMicro(long priceMicro) {
        this.priceMicro = priceMicro;
    }

    public void setRemovesAds(boolean removesAds) {
        this.removesAds = removesAds;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return getSku() + " removesAds " + removesAds + " price " + getDisplayPrice();
    }

    /**
     * value is still 0 at this point, so gemAmmount starts at 0.
     */
    public IAPProduct(String sku) {
        this.sku = sku;
        this.gemAmmount = value;
        this.mPublicKey = "YOUR_PLAY_LICENSE_PUBLIC_KEY";
    }

}
