/*
 * Keeps a persistent gem balance in the private "gem_store" preferences, and changeBalance is
 * where gems are added or taken away. Callers get the lazily created singleton and call one of the
 * changeBalance overloads. Each change clamps the balance at zero, saves it and posts a
 * GemBalanceEvent on the bus. The enum class of the content type then picks the path: earnings can
 * queue a reward hint and log Earned_Credits, and spends log Spent Credits. Static helpers read
 * the keyboard reward from cached config and convert gem amounts to units of gemsPerUnit.
 */
package com.privolor.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.ConfigManager;
import com.privolor.data.ConfigResponse;
import com.privolor.ftue.FtueStepStore;
import com.privolor.ftue.Hint;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public class GemManager {
    SharedPreferences prefs;
    private static GemManager instance;
    private final Context context;

    public static final List<String> GEM_PACKAGE_SKUS = Arrays.asList("gem_package_200_0_99", "gem_package_600_2_99", "gem_package_4400_19_99");
    public static int rewardLimit=500, rewardCooldown=30, spendLimit=1000, spendCooldown=30;
    public static int lowBalanceThreshold =200;
    public static int highBalanceThreshold=1500;
    public static int gemsPerUnit =200;
    public static int promptCooldown=30;

    /**
     * Parses the reward from the cached config string and falls back to 100 in three cases: the
     * config is missing, the value is null or empty, or parsing throws. In the last case the
     * exception is reported to CrashReporter first. For example, "250" gives 250, while "abc"
     * throws NumberFormatException and gives 100.
     */
    public static int getKeyboardRewardGems(Context context) {
        try {
            ConfigResponse appConfig = ConfigManager.getCached(context);
            if (appConfig == null) {
                return 100;
            }
            if (StringUtils.isNullOrEmpty(appConfig.tryKeyboardReward))
                return 100;
            else
                return Integer.valueOf(appConfig.tryKeyboardReward);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        return 100;
    }


    /**
     * Passing a constant of this enum to changeBalance requires a change of zero or more and sends
     * the amount to logEarnedCredits.
     */
    public enum EarnedCreditsContentType {Rewarded_Video, Offer_Wall, Daily_Reward, Welcome_Gift, IAP, Keyboard_Reward, Caller_Stats_Unlocked, Redeem_Code, Invite_Referral, Fortune_Wheel_Reward, After_Call, }
    /**
     * Passing a constant of this enum to changeBalance requires a strictly negative change and
     * logs the amount as a positive spend.
     */
    public static enum SpentCreditsContentType {livewallpaper, UNLOCK_SLIDESHOW, UNLOCK_PARALLAX, Fortune_Wheel_Buyin, Vfx_Unlock}


    /**
     * The prefs file name here and the "gem_ammount" key used by getBalance and changeBalance must
     * stay in step, or the saved balance is lost.
     */
    private GemManager(Context context) {
        prefs = context.getSharedPreferences("gem_store", Context.MODE_PRIVATE);
        this.context=context;
    }

    /**
     * Not synchronized. The Context from the first call is kept for the singleton's whole life,
     * and contexts passed on later calls are ignored.
     */
    public static GemManager getInstance(Context context) {
        if (instance == null)
            instance = new GemManager(context);

        return instance;
    }

    /**
     * Returns 0 until a balance has been saved.
     */
    public int getBalance() {
        return prefs.getInt("gem_ammount",0);
    }

    /**
     * The shorter overloads default showHint to true and contentId to null.
     */
    public int changeBalance(int change, Enum contentType) {
        return changeBalance(change, contentType, true);
    }

    public int changeBalance(int change, Enum contentType, boolean showHint) {
        return changeBalance(change, contentType, null, showHint);
    }

    public int changeBalance(int change, Enum contentType, String contentId) {
        return changeBalance(change, contentType, contentId, true);
    }


    /**
     * Clamps the result at zero: a balance of 50 with a change of -80 stores 0, not -30. The
     * balance is saved with apply before the event is posted, so listeners calling getBalance see
     * the new value. An enum of any other class only saves and posts, with no check and no
     * analytics.
     */
    public int changeBalance(int change, Enum contentType, String contentId, boolean showHint) {
        int balance = getBalance();
        int newBalance = Math.max(0, balance + change);

        prefs.edit().putInt("gem_ammount", newBalance).apply();

        BusUtils.getBus().post(new GemBalanceEvent(newBalance));

        if (contentType instanceof EarnedCreditsContentType)     {
            if (change < 0) {
                throw new RuntimeException("can't earn negative credits ");
            }
            // Stores the amount and the ReceivedRewardGems hint, with the amount as its message
            // argument, as pending in FtueStepStore. It then posts the hint so a listening screen
            // can show it.
            if (showHint) {
                FtueStepStore.getInstance().setPendingGemAmount(context, change);
                FtueStepStore ftueStepStore = FtueStepStore.getInstance();
                Hint hint = Hint.ReceivedRewardGems;
                hint.withMessageArg(change);
                ftueStepStore.setPendingHint(context, hint);
                BusUtils.getBus().post(Hint.ReceivedRewardGems);
            }
            logEarnedCredits(contentType, change);
        } else if (contentType instanceof SpentCreditsContentType) {
            if (change >= 0) {
                throw new RuntimeException("can't spend positive credits ");
            }
            // Negates the change so analytics gets a positive amount: a change of -300 logs 300,
            // with contentId as fb_content_id.
            logSpentCredits(contentType, -change, contentId);
        }

        return newBalance;
    }


    /**
     * Sends the enum constant's name as fb_content_type and the amount as a double under
     * valueToSum.
     */
    public static void logEarnedCredits(Enum contentType, double coinsCount) {
        Bundle params = new Bundle();
        params.putString("fb_content_type", contentType.name());
        params.putDouble("valueToSum", coinsCount);

        AnalyticsEvent.logWithParams("Earned_Credits", params);
    }

    public static void logSpentCredits(Enum contentType, double coinsCount, String unlockedItemName) {
        Bundle params = new Bundle();
        params.putString("fb_content_type", contentType.name());
        params.putDouble("valueToSum", coinsCount);
        params.putString("fb_content_id", unlockedItemName);
        AnalyticsEvent.logWithParams("Spent Credits", params);
    }

    /**
     * Carries the clamped balance that was just saved.
     */
    public static class GemBalanceEvent {
        public final int amount;

        public GemBalanceEvent(int amount) {
            this.amount = amount;
        }
    }


    /**
     * With gemsPerUnit 200 and a balance of 350, the ratio is 1.75. A price of 400 (an exact
     * multiple) floors this to 1, and a price of 300 rounds it to 2.
     */
    public static int getUnitsOwned(Context context, int gemsToZeroPrice) {
        // a whole number of units rounds down, otherwise rounds to nearest
        boolean exclusive =gemsToZeroPrice%gemsPerUnit==0;
        float unitsFloat = (float)GemManager.getInstance(context).getBalance()/gemsPerUnit;  // can be fraction - for balance not divided by 200

        return (int)(exclusive ? (float) Math.floor(unitsFloat) : Math.round(unitsFloat));
    }

    /**
     * Rounds up, so 201 gems need 2 units, 200 need 1 and 0 need 0.
     */
    public static int unitsForGems(int coins) {
        return (int) Math.ceil((float)coins / gemsPerUnit);
    }
}
