/*
 * Holds invite reward state that the invite screen and the reward dialog share at activity scope.
 * rewardState starts from whether pending rewards are stored, and the screen watches it.
 * rewardEvents starts empty, carries the result of checkRewards, and is what the dialog waits on.
 * checkRewards prefers a server redeem call and falls back to the stored pending flag.
 * claimRewards turns pending rewards into gems, or into premium access once the cap is reached,
 * and then sets both subjects to false.
 */
package com.privolor.feature.invite;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.helper.EventLogger;
import com.privolor.iap.GemManager;
import com.privolor.network.RetrofitFactory;
import com.privolor.utils.AppHelper;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class InviteViewModel extends AndroidViewModel {
    private Subject<Boolean> rewardState;
    private Subject<Boolean> rewardEvents;
    private RetrofitFactory.ShareApi apiService;

    public InviteViewModel(Application application) {
        super(application);
        boolean hasRewards = AppPreferences.getPendingInviteRewards(application) > 0;
        rewardState = BehaviorSubject.createDefault(hasRewards).toSerialized();
        // With no default value, a new subscriber waits for the first result from checkRewards or
        // claimRewards; after that, the latest value is replayed to later subscribers.
        rewardEvents = BehaviorSubject.<Boolean>create().toSerialized();
    }

    public Observable<Boolean> getRewardState() {
        return rewardState;
    }

    Observable<Boolean> getRewardEvents() {
        return rewardEvents;
    }

    int getPendingGemAmount() {
        // Each pending reward is worth 500 gems, so 3 pending rewards give 1500.
        int gemIncentive = 500;
        int pendingRewards = AppPreferences.getPendingInviteRewards(getApplication());
        return pendingRewards * gemIncentive;
    }

    /**
     * Unlike checkRewards, this feeds rewardState through handleSyncResult and uses the
     * non-redeeming check in InviteHelper.
     */
    public void refreshRewards() {
        InviteHelper.checkPendingRewards(getApplication())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasRewards) {
                        handleSyncResult(hasRewards);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {

                    }
                });
    }

    private Observable<Boolean> fetchServerRewards() {
        Observable<Boolean> emptyRewards = Observable.empty();
        // Skips the server when the stored total does not exceed the stored redeemed count. The
        // empty result lets checkRewards fall back to the stored flag.
        if (!hasRewardsAvailable()) {
            return emptyRewards;
        }

        String inviteCode = AppPreferences.getReferralCode(getApplication());
        if (StringUtils.isEmpty(inviteCode)) {
            return emptyRewards;
        }
        if (InviteHelper.isMaxRewardsReached(getApplication())) {
            return emptyRewards;
        }

        String encodedCode = AppInstallUtils.encode(inviteCode);
        return getApi().redeemInvites(encodedCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function<InviteRewardResponse, ObservableSource<? extends Boolean>>) response -> {
                    if (response.isSuccessful()) {
                        AppPreferences.setTotalInstallCount(getApplication(), response.total);
                        int prevInstallCount = AppPreferences.getRedeemedInstallCount(getApplication());
                        // Only newly redeemed installs count: 2 stored and 4 returned give 2
                        // pending rewards. The pending count is set to that number, not added to.
                        int extraRewards = response.redeemed - prevInstallCount;
                        if (extraRewards > 0) {
                            AppPreferences.setRedeemedInstallCount(getApplication(), response.redeemed);
                            AppPreferences.setPendingInviteRewards(getApplication(), extraRewards);
                            return Observable.just(true);
                        }
                    }
                    // A failed response, or one with no new redemptions, emits nothing, so concat
                    // moves on to the stored flag.
                    return Observable.empty();
                });
    }

    private boolean hasRewardsAvailable() {
        int apiInstallCount = AppPreferences.getTotalInstallCount(getApplication());
        int localInstallCount = AppPreferences.getRedeemedInstallCount(getApplication());
        return localInstallCount < apiInstallCount;
    }

    private RetrofitFactory.ShareApi getApi() {
        // Created on first use and reused for later redeem calls.
        if (apiService == null) {
            apiService = RetrofitFactory.createService(RetrofitFactory.ShareApi.class,
                    com.privolor.config.prefs.ServerUrls.resolve("https://invite-api.example/"));
        }
        return apiService;
    }

    private void handleSyncResult(boolean hasRewards) {
        if (hasRewards) {
            rewardState.onNext(true);
        } else { // When no rewards were returned
            Context context = getApplication();
            // Max installs reached but the pro version is not unlocked yet
            boolean hasLocalRewards = InviteHelper.isMaxRewardsReached(context) && !AppHelper.hasPremiumAccess(context);
            if (hasLocalRewards) {
                // Claims with no dialog; because the cap is reached, this unlocks premium.
                claimRewards();
            }
        }
    }

    void claimRewards() {
        Context context = getApplication();
        // Storing 0 makes isRewardIntervalElapsed return true on its next call.
        AppPreferences.setInviteRewardNotificationMillis(context, 0L);
        EventLogger helper = new EventLogger(context);
        boolean maxRewardsReached = InviteHelper.isMaxRewardsReached(context);
        if (maxRewardsReached) { // if user has the max rewards, unlock pro version
            helper.logRedeemPro();
            // Pending rewards are cleared and both subjects set to false before premium is
            // enabled, so the screen and the dialog stop offering rewards.
            AppPreferences.setPendingInviteRewards(context, 0);
            rewardState.onNext(false);
            rewardEvents.onNext(false);
            AppHelper.enablePremium(context);
            AppHelper.notifyProUnlocked(context);
        } else {
            // The gem amount is computed from pending rewards, so it must be read before they are
            // cleared below.
            int rewardCredits = getPendingGemAmount();
            GemManager.getInstance(context).changeBalance(rewardCredits, GemManager.EarnedCreditsContentType.Invite_Referral);
            HintProgressStore.clearCompleted(context, Hint.ReceivedRewardGems);
            AppPreferences.setPendingInviteRewards(context, 0);
            rewardState.onNext(false);
            rewardEvents.onNext(false);
            helper.logRedeemGems(rewardCredits);
        }
    }

    /**
     * concat subscribes to the server call first, and firstElement takes its true if it emits one.
     * If the server call completes empty, the stored flag is emitted instead. That flag is read
     * when checkRewards is called, not when concat reaches it.
     */
    void checkRewards() {
        Observable<Boolean> prefsRewards = Observable.just(InviteHelper.hasPendingRewards(getApplication()));
        Observable
                .concat(fetchServerRewards(), prefsRewards)
                .firstElement()
                .subscribe(rewardEvents::onNext, error -> {
                });
    }

}
