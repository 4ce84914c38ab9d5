/*
 * Header bar that shows the gem balance and the daily and invite reward groups with their badges.
 * It binds its child views on construction and again on attach. While attached it is registered on
 * the event bus to follow GemBalanceEvent updates, and it loads the current balance from
 * GemManager when attached. Premium users, those whose subscription is allowed or who purchased
 * premium, see no balance or gift image and a "+" in place of the invite count.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.BusUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import com.squareup.otto.Subscribe;

public class GemHeaderView extends RelativeLayout {
    private TextView inventoryAmountText;
    private ImageView giftImage;
    private View dailyBadge;
    private View inviteBadge;
    private View dailyRewardGroup;
    private View inviteRewardGroup;
    private TextView inviteCountText;

    public GemHeaderView(Context context) {
        super(context);
        bindViews();
    }

    public GemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    /**
     * Changes views only for premium users; it does not make them visible again for non-premium
     * users.
     */
    private void applyPremiumLayout() {
        if (isPremiumUser()) {
            inventoryAmountText.setVisibility(GONE);
            giftImage.setVisibility(GONE);
            inviteCountText.setText("+");

            setDailyBadgeVisible(false);
        }
    }

    private boolean isPremiumUser() {
        Context context = getContext();
        return SubscriptionPrefs.isAllowSubscription(context)
                || AppPreferences.isPremiumPurchased(context);
    }

    /**
     * Each setter returns early while its view has not been found, so such calls have no effect.
     */
    public void setDailyRewardVisible(boolean visible) {
        if (dailyRewardGroup == null) {
            return;
        }

        dailyRewardGroup.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInventoryVisible(boolean visible) {
        if (inventoryAmountText == null) {
            return;
        }

        // Premium status overrides the caller, so the balance stays hidden for premium users
        // whatever visible is.
        boolean shouldVisible = visible;

        if (isPremiumUser()) {
            shouldVisible = false;
        }

        inventoryAmountText.setVisibility(shouldVisible ? VISIBLE : GONE);
    }

    public void setInviteRewardVisible(boolean visible) {
        if (inviteRewardGroup == null) {
            return;
        }

        inviteRewardGroup.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDailyBadgeVisible(boolean visible) {
        if (dailyBadge == null) {
            return;
        }

        dailyBadge.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInviteBadgeVisible(boolean visible) {
        if (inviteBadge == null) {
            return;
        }

        inviteBadge.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInviteCount(int amount) {
        if (inviteCountText == null) {
            return;
        }

        if (isPremiumUser()) {
            inviteCountText.setText("+");
        } else {
            inviteCountText.setText(String.valueOf(amount));
        }
    }

    /**
     * Delivered by the bus only between onAttachedToWindow and onDetachedFromWindow.
     */
    @Subscribe
    public void on(GemManager.GemBalanceEvent bus) {
        final int amount = bus.amount;
        setInventoryAmount(amount);
    }

    private void setInventoryAmount(final int amount) {
        inventoryAmountText.setText(String.valueOf(amount));
    }

    public void refresh() {
        applyPremiumLayout();
    }

    /**
     * Called from every constructor and again on attach. In a layout inflated from XML the
     * children are added after the constructor runs, so lookups made in the constructor can return
     * null.
     */
    private void bindViews() {
        inventoryAmountText = findViewById(R.id.txtGemInventoryAmount);
        giftImage = findViewById(R.id.imgGiftDailyReward);
        dailyBadge = findViewById(R.id.gem_bar_daily_available_badge);
        inviteBadge = findViewById(R.id.gem_bar_invite_reward_available_badge);
        inviteCountText = findViewById(R.id.gem_bar_invite_count);
        dailyRewardGroup = findViewById(R.id.gem_bar_daily_group);
        inviteRewardGroup = findViewById(R.id.gem_bar_invite_group);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        BusUtils.register(this);
        bindViews();
        setInventoryAmount(GemManager.getInstance(getContext()).getBalance());
        // Requires the view to be hosted in a MainActivity; the context is cast only when the
        // balance is clicked.
        inventoryAmountText.setOnClickListener(v -> {
            ThemeActions.openShop(((MainActivity) getContext()).getSupportFragmentManager(), false);
        });
        // The premium layout is applied after the balance text is set, and both badges start
        // hidden for every user.
        applyPremiumLayout();

        setDailyBadgeVisible(false);
        setInviteBadgeVisible(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        BusUtils.getBus().unregister(this);
    }

    public GemHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindViews();
    }
}
