/*
 * Provides static helpers for the referral flow that read and write reward counters through
 * AppPreferences. inviteCodeProvider creates and stores the referral code the first time it is
 * needed. checkPendingRewards uses the local counters to decide whether a server call is needed at
 * all. When it does call the server, it stores the returned total and redeemed counts for later
 * comparisons. shareInvite puts the encoded code into a store link and opens a share chooser.
 */
package com.privolor.feature.invite;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ShareCompat;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.network.RetrofitFactory;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class InviteHelper {
    /**
     * Twelve hours: the gap isRewardIntervalElapsed requires since the last reward notification.
     */
    private static final long rewardIntervalMs = TimeUnit.HOURS.toMillis(12);
    private static final long offlineCoolDownMs = TimeUnit.MINUTES.toMillis(5);

    /**
     * Returns a mapper for the click stream. The emitted item is ignored and the stored code is
     * returned; when none is stored, one is generated and saved so later calls reuse it.
     */
    public static Function<Object, String> inviteCodeProvider(Context context) {
        return o -> {
            String inviteCode = AppPreferences.getReferralCode(context);
            if (StringUtils.isEmpty(inviteCode)) {
                inviteCode = AppInstallUtils.generateCode();
                AppPreferences.setReferralCode(context, inviteCode);
            }
            return inviteCode;
        };
    }

    static boolean isMaxRewardsReached(Context context) {
        int installed = AppPreferences.getRedeemedInstallCount(context);
        int limit = 5;
        // The cap is 5 redeemed installs. At 5 or more, the server checks return nothing and
        // claimRewards unlocks premium instead of giving gems.
        return installed >= limit;
    }

    static boolean hasPendingRewards(Context context) {
        int pendingRewards = AppPreferences.getPendingInviteRewards(context);
        return pendingRewards > 0;
    }

    public static boolean isRewardIntervalElapsed(Context context) {
        long notificationLastShown = AppPreferences.getInviteRewardNotificationMillis(context);
        // claimRewards stores 0 here, which makes the elapsed time far exceed the interval, so the
        // next check passes.
        long elapsed = System.currentTimeMillis() - notificationLastShown;
        return elapsed > rewardIntervalMs;
    }

    /**
     * Checks local state in order. A missing code or the reached cap gives false, stored pending
     * rewards give true, and only otherwise is the server asked.
     */
    public static Observable<Boolean> checkPendingRewards(final Context context) {
        String inviteCode = AppPreferences.getReferralCode(context);
        if (StringUtils.isEmpty(inviteCode)) {
            return Observable.just(false);
        }
        if (isMaxRewardsReached(context)) {
            return Observable.just(false);
        }
        if (hasPendingRewards(context)) {
            return Observable.just(true);
        }
        // Uses the same encoding that shareInvite puts into the link.
        String encodedCode = AppInstallUtils.encode(inviteCode);
        RetrofitFactory.ShareApi api = RetrofitFactory.createService(RetrofitFactory.ShareApi.class, com.privolor.config.prefs.ServerUrls.resolve("https://invite-api.example/"));
        return api.checkInvites(encodedCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(inviteResponse -> {
                    boolean prefetchedRewards = false;
                    if (inviteResponse.isSuccessful()) {
                        AppPreferences.setTotalInstallCount(context, inviteResponse.total);
                        AppPreferences.setRedeemedInstallCount(context, inviteResponse.redeemed);
                        // Unredeemed installs become pending rewards: total 4 with 1 redeemed
                        // stores 3. When the difference is zero or less, the pending count is left
                        // unchanged.
                        int newRewards = inviteResponse.total - inviteResponse.redeemed;
                        prefetchedRewards = newRewards > 0;
                        if (prefetchedRewards) {
                            AppPreferences.setPendingInviteRewards(context, newRewards);
                        }
                    }
                    // A response carrying an error string yields false and writes nothing.
                    return prefetchedRewards;
                });
    }

    public static void shareInvite(Activity activity, String inviteCode, String message) {
        // The encoded code is appended as the referral value in the link's referrer parameter.
        String appLink = "https://play.google.com/store/apps/details?id=com.privolor.livewallpaperpro&referrer=ref_code%3D" + AppInstallUtils.encode(inviteCode);
        String shareMessage = message + " \n\n" + appLink;
        ShareCompat.IntentBuilder
                .from(activity)
                .setType("text/plain")
                .setText(shareMessage)
                .setChooserTitle(R.string.invite)
                .startChooser();
    }

}
