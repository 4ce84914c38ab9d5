/*
 * Holds four rewarded-ad managers, one each for the shop, chest, unlock and effect-unlock
 * placements. Each is created on first request and then reused for the life of this view model,
 * which as an AndroidViewModel outlives configuration changes of its owner.
 */
package com.privolor.ui.activity;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.ad.RewardedAdManager;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;

public class RewardedAdViewModel extends AndroidViewModel {

    public RewardedAdViewModel(Application application) {
        super(application);
    }

    private RewardedAdManager shopAd;
    private RewardedAdManager chestAd;
    private RewardedAdManager unlockAd;
    private RewardedAdManager unlockVfxAd;

    /**
     * Resolves strings through the application context, so lookups do not depend on any activity.
     */
    private String getStringRes(int res) {
        return getApplication().getString(res);
    }

    public RewardedAdManager getChestAd() {
        if (chestAd == null) {
            // Each manager gets its own ad unit string, plus the consent status and options as
            // they stand when it is first built; the three getters below follow the same pattern.
            chestAd = new RewardedAdManager(getApplication(), getStringRes(R.string.admob_rewarded_chest_open), GDPRHelper.getConsentStatus(getApplication()), GDPRHelper.getConsentOptions(getApplication()), true);
        }
        return chestAd;
    }

    public RewardedAdManager getUnlockAd() {
        if (unlockAd == null) {
            unlockAd = new RewardedAdManager(getApplication(), getStringRes(R.string.ads_rewarded_admob_unlock), GDPRHelper.getConsentStatus(getApplication()), GDPRHelper.getConsentOptions(getApplication()), true);
        }
        return unlockAd;
    }

    public RewardedAdManager getShopAd() {
        if (shopAd == null) {
            shopAd = new RewardedAdManager(getApplication(), getStringRes(R.string.ads_rewarded_admob_shop), GDPRHelper.getConsentStatus(getApplication()), GDPRHelper.getConsentOptions(getApplication()), true);
        }
        return shopAd;
    }

    public RewardedAdManager getUnlockVfxAd() {
        if (unlockVfxAd == null) {
            unlockVfxAd = new RewardedAdManager(getApplication(), getStringRes(R.string.ads_rewarded_admob_unlock_vfx), GDPRHelper.getConsentStatus(getApplication()), GDPRHelper.getConsentOptions(getApplication()), true);
        }
        return unlockVfxAd;
    }
}
