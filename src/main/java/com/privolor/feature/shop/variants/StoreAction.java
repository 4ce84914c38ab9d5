/*
 * Names each kind of shop offer action, one constant per tap behaviour.
 */
package com.privolor.feature.shop.variants;

/**
 * What a shop offer does when tapped; ShopVariantBaseFragment carries it out.
 */
public enum StoreAction {
    BUY_GEMS,
    BUY_PRO,
    WATCH_VIDEO,
    SPIN_WHEEL,
    DAILY_REWARD,
    FOLLOW_INSTAGRAM,
    SHARE_WITH_FRIENDS,
    ENABLE_CALL_SCREEN
}
