/*
 * A card view for one shop offer. The constructor inflates its layout into itself, looks up the
 * child views, loads fonts and adds press feedback. Callers then fill in the price, gem count,
 * no-ads label and popular badge through setters. setDiscountedPrice works out the pre-discount
 * price from the current price and discount percent, and shows it struck through next to a red
 * current price.
 */
package com.privolor.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.privolor.data.IAPProduct;
import com.privolor.livewallpaperpro.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ShopCardViewV2 extends CardView {

    ImageView backgroundImage;
    TextView priceText;
    TextView oldPriceText;
    TextView gemsAmountText;
    TextView noAdsText;
    TextView popularText;

    RelativeLayout popularContainer;
    RelativeLayout saleTextLayout;

    /**
     * This is the XML-inflation constructor. The layout must be inflated into this view before the
     * findViewById calls, or they would find nothing.
     */
    public ShopCardViewV2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        FrameLayout.inflate(getContext(), R.layout.shopcardviewv2, this);

        backgroundImage = (ImageView) findViewById(R.id.image_card_background);
        priceText = (TextView) findViewById(R.id.price);
        oldPriceText = (TextView) findViewById(R.id.oldPrice);
        popularContainer = (RelativeLayout) findViewById(R.id.popular_container);
        saleTextLayout = (RelativeLayout) findViewById(R.id.saleTextLayout);
        gemsAmountText = (TextView) findViewById(R.id.amount);
        noAdsText = (TextView) findViewById(R.id.no_ads_text);
        popularText = (TextView) findViewById(R.id.popularText);
        setupTouchFeedback();
        applyFonts();
    }

    private void setupTouchFeedback() {

        // Pressing raises the card elevation to 18 and releasing lowers it back to 3.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                PorterDuffColorFilter colorFilter;
                boolean consumed = false;
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        ShopCardViewV2.this.setCardElevation(18.0f);
                        int color = Color.parseColor("#AAAAAA");
                        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        break;

                    case MotionEvent.ACTION_UP:
                        ShopCardViewV2.this.setCardElevation(3.0f);
                        break;
                }

                // Always false, so the touch is not consumed and normal click handling still
                // receives the events.
                return consumed;
            }
        });
    }

    private void applyFonts() {
        // Each call loads the typeface from assets again; nothing is cached between views.
        gemsAmountText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        noAdsText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        priceText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        oldPriceText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        popularText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    public void setBackground(int resourceId) {
        // An overload taking a resource id, separate from View.setBackground(Drawable). It changes
        // the inner background image, not the card's own background.
        backgroundImage.setImageDrawable(this.getResources().getDrawable(resourceId));
    }

    public void setDiscountedPrice(IAPProduct mItem) {
        // The old price is price × 100 / (100 − discount), rounded HALF_UP to 2 decimals. For
        // example, 3.99 at 20% gives 399 / 80 = 4.9875, which becomes 4.99. A discount of 100
        // makes the divisor zero, and divide throws ArithmeticException.
        BigDecimal bDprice = mItem.getPriceBigDecimal();
        final BigDecimal oldPriceBd = bDprice.multiply(new BigDecimal(100))
                .divide(new BigDecimal(100 - mItem.discount_percent), 2, RoundingMode.HALF_UP);


        // The number follows the device locale's format but uses the product's currency.
        // Currency.getInstance throws IllegalArgumentException for an unknown code.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        nf.setCurrency(Currency.getInstance(mItem.currencyCode));
        String oldPriceS = nf.format(oldPriceBd);
        oldPriceText.setVisibility(VISIBLE);
        // OR-ing in the flag adds the strike-through while keeping the text view's other paint
        // flags.
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        priceText.setTextColor(Color.parseColor("#ec2f4b"));

        oldPriceText.setText(oldPriceS);
        saleTextLayout.setVisibility(VISIBLE);

    }

    public void setNoAds(boolean visible) {
        // Only shows the label; passing false leaves it as it was.
        if (visible) {
            noAdsText.setVisibility(VISIBLE);
        }
    }

    public void setNumberofGems(int numberofGems) {
        // The count is shown as plain digits, with no locale grouping.
        gemsAmountText.setText(String.valueOf(numberofGems));
    }

    public void setPopular(boolean visible) {
        if (visible) {
            popularContainer.setVisibility(VISIBLE);

                 // Marking a card popular also replaces its background image, overriding an
                 // earlier setBackground call. Hiding the badge does not restore that image.
                 backgroundImage.setImageDrawable(this.getResources().getDrawable(R.drawable.bg_card_mid));
        } else {
            popularContainer.setVisibility(GONE);
        }
    }

    public void setPrice(String price) {
        priceText.setText(price);
    }


}
