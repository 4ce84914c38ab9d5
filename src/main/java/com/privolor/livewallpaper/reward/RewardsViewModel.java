/*
 * Holds the reward list and the screen state for the rewards flow, as an AndroidViewModel tied to
 * the application. loadRewards rebuilds the list from stored preferences plus two fixed items and
 * publishes it through rewardsLiveData; a claim marks an item, saves the stored part and reloads.
 * Screen changes go through a BehaviorSubject, so a new observer gets the latest state, while
 * claimed rewards go through a PublishSubject that reaches only current subscribers. startBilling
 * must run before getBillingObservable or purchaseFullAccess, because those use billingHelper.
 */
package com.privolor.livewallpaper.reward;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.privolor.billing.BillingHelperRx;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RewardsViewModel extends AndroidViewModel {

    private Disposable billingSubscription;
    private BillingHelperRx billingHelper;
    private PublishSubject<RewardItem2> rewardClaimSubject;
    private BehaviorSubject<RewardsViewModel.UiState> uiStateSubject;
    private MutableLiveData<List<RewardItem2>> rewardsLiveData;
    private MutableLiveData<Boolean> fullAccessLiveData;

    /**
     * Index of the item waiting for claimPendingReward; -1 means no item is pending.
     */
    private int selectedIndex = -1;


    /**
     * The first launch time is saved before loadRewards runs, since loadRewards derives the paired
     * wallpaper's claim time from it. The initial state is marked shown before it becomes the
     * subject's default.
     */
    public RewardsViewModel(Application application) {
        super(application);
        ensureFirstLaunchTime();
        rewardsLiveData = new MutableLiveData<>();
        fullAccessLiveData = new MutableLiveData<>();
        RewardsViewModel.UiState state;
        if (isRewardsUnlocked()) state = RewardsViewModel.UiState.screenRewardsState();
        else state = RewardsViewModel.UiState.screenPairedState();
        state.markShown();
        uiStateSubject = BehaviorSubject.createDefault(state);
        rewardClaimSubject = PublishSubject.create();
        loadRewards();
    }

    private void ensureFirstLaunchTime() {
        long firstLaunchTime = RewardUtils.getFirstLaunchTime(getApplication());
        // Writes the time only when getFirstLaunchTime returns -1, so later launches keep the
        // first value.
        if (-1 == firstLaunchTime) {
            RewardUtils.setFirstLaunchTime(getApplication(), System.currentTimeMillis());
        }
    }

    private void subscribeBilling() {
        // Only states that carry purchases are passed on to onPurchasesUpdated.
        billingSubscription = billingHelper.observeStates()
                .subscribe(
                        billingState -> {
                            if (billingState.hasPurchases()) {
                                onPurchasesUpdated(billingState.purchases);
                            }
                        },
                        throwable -> {
                        });
    }

    public void startBilling(Activity activity) {
        // Connects a new helper each time it is called; the billing calls below depend on this
        // having run.
        billingHelper = new BillingHelperRx();
        billingHelper.connect(activity);
        subscribeBilling();
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        // Null unless startBilling has run.
        if (billingSubscription != null) {
            billingSubscription.dispose();
        }
    }

    public void setUnlockedState() {
        uiStateSubject.onNext(RewardsViewModel.UiState.fullAccessState());
    }

    void dismissRewardAnimation() {
        RewardsViewModel.UiState state = RewardsViewModel.UiState.dismissAnimationState();
        uiStateSubject.onNext(state);
    }

    Observable<BillingHelperRx.BillingState> getBillingObservable() {
        return billingHelper.observeStates();
    }

    /**
     * Returns the list object held by the LiveData itself, after recomputing each non-premium
     * item's selected flag. It is null only until loadRewards first runs, which the constructor
     * does.
     */
    public List<RewardItem2> getRewards() {
        List<RewardItem2> rewardItems = rewardsLiveData.getValue();
        if (rewardItems != null) {
            refreshWallpaperSelection(rewardItems);
        }
        return rewardItems;
    }

    public Observable<RewardItem2> getRewardClaimObservable() {
        return rewardClaimSubject;
    }

    public Observable<UiState> getUiStates() {
        return uiStateSubject;
    }

    /**
     * Returns false before any value is posted and until a postValue call has been applied on the
     * main thread.
     */
    boolean getFullAccessValue() {
        LiveData<Boolean> fa = fullAccessLiveData;
        if (fa == null) return false;
        Boolean value = fa.getValue();
        if (value == null) return false;
        return value;
    }

    /**
     * Both onboarding flags must be set; with only one of them the paired wallpaper screen stays.
     */
    public boolean isRewardsUnlocked() {
        Application application = getApplication();
        return OnboardingPrefs.isApplyWallpaperClicked(application) && OnboardingPrefs.isWallpaperPurchased(application);
    }

    /**
     * Moves to the rewards screen only from the paired wallpaper screen or from no state, and only
     * when rewards are unlocked; in any other case nothing changes.
     */
    public void showRewardsScreen() {
        RewardsViewModel.UiState prev = uiStateSubject.getValue();
        if (prev == null || prev.action.equals(RewardsViewModel.UiState.Action.SCREEN_PAIRED_WALLPAPER)) {
            if (isRewardsUnlocked()) {
                uiStateSubject.onNext(RewardsViewModel.UiState.screenRewardsState());
            }
        }
    }

    void purchaseFullAccess() {
        if (billingHelper.isBillingReady()) {
            billingHelper.launchPurchase("full_access", "inapp");
        } else {
            Toast.makeText(getApplication(), "Billing not ready", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Example: with three stored items, the first two are kept, the premium item is appended and
     * the paired item is inserted first, giving paired, stored 0, stored 1, premium. With no
     * stored items the result is paired, premium.
     */
    List<RewardItem2> loadRewards() {
        Application context = getApplication();

        AppAttrib pairedLw = OnboardingPrefs.getPairedLw(context);
        List<RewardItem2> items = OnboardingPrefs.getRewardItems(context);

        // Keep at most the first two stored rewards, then append the premium full-access item
        int claimedItemsNum = Math.min(items.size(), 2);
        List<RewardItem2> claimedItems = claimedItemsNum > 0 ? items.subList(0, claimedItemsNum) : items;
        RewardItem2.Builder builder;

        builder = RewardItem2.newBuilder();
        builder.setPremium(true);
        claimedItems.add(builder.build());
        // updateRewardTimers receives the list before the paired item is inserted, so it sees only
        // the stored items and the premium one.
        OnboardingPrefs.updateRewardTimers(context, claimedItems);

        // The paired wallpaper reward becomes available 20 minutes after the first launch
        long nextClaimTime = RewardUtils.getFirstLaunchTime(context) + TimeUnit.MINUTES.toMillis(20);
        builder = RewardItem2.newBuilder();
        builder.setAttrib(pairedLw);
        builder.setClaimed(true);
        builder.setClaimable(true);
        builder.setNextClaimTime(nextClaimTime);
        builder.setClaimTime(nextClaimTime);
        claimedItems.add(0, builder.build());

        claimedItems = refreshWallpaperSelection(claimedItems);

        rewardsLiveData.setValue(claimedItems);
        return claimedItems;
    }

    /**
     * The item is read before claimReward, which replaces the list through loadRewards. The
     * emitted object is therefore the same one claimReward marked as claimed.
     */
    void claimPendingReward() {
        if (selectedIndex < 0) return;
        List<RewardItem2> rewards = getRewards();
        RewardItem2 item = rewards.get(selectedIndex);
        claimReward(selectedIndex);
        emitReward(item);
        selectedIndex = -1;
    }

    void emitReward(RewardItem2 item) {
        rewardClaimSubject.onNext(item);
    }

    void setSelectedIndex(int i) {
        this.selectedIndex = i;
    }

    /**
     * The premium item is built in loadRewards without an attrib, so it is skipped. Every other
     * item's selected flag comes from LiveWallpaper.isSelected for its shortname. The list is
     * changed in place and returned as is.
     */
    private List<RewardItem2> refreshWallpaperSelection(List<RewardItem2> items) {
        Application context = getApplication();
        for (RewardItem2 item : items) {
            if (item.premium) continue;
            LiveWallpaper lw = new LiveWallpaper();
            lw.shortName = item.attrib.shortname;
            item.selected = lw.isSelected(context);
        }
        return items;
    }


    /**
     * Any purchase with the SKU "full_access" unlocks access, and other SKUs are ignored. The
     * unlocked state is pushed once even if that SKU appears more than once.
     */
    private void onPurchasesUpdated(List<Purchase> purchases) {
        boolean purchased = false;
        for (Purchase purchase : purchases) {
            String sku = purchase.getSku();
            if ("full_access".equals(sku)) {
                purchased = true;
            }
        }
        if (purchased) {
            AppPreferences.setFullAccessPurchased(getApplication());
            setUnlockedState();
        }
    }

    /**
     * The item is changed in the live list, and its claim time is also stored as the last claim
     * time. Saving and reloading then rebuild the list with the fixed items around the stored
     * ones.
     */
    void claimReward(int index) {
        List<RewardItem2> items = getRewards();
        RewardItem2 item = items.get(index);
        item.claimed = true;
        item.claimTime = System.currentTimeMillis();
        rewardsLiveData.setValue(items);
        RewardUtils.setLastClaimTime(getApplication(), item.claimTime);

        persistRewards();
        loadRewards();
    }

    void setFullAccessValue(boolean value) {
        fullAccessLiveData.postValue(Boolean.valueOf(value));
    }

    /**
     * Drops index 0, the paired wallpaper item that loadRewards inserts, and stores the rest,
     * including the premium item at the end.
     */
    private void persistRewards() {
        List<RewardItem2> items = rewardsLiveData.getValue();
        if (items != null && items.size() > 0) {
            List<RewardItem2> items2 = items.subList(1, items.size());
            OnboardingPrefs.setRewardItems(getApplication(), items2);
        }
    }

    /**
     * action is fixed when the state is built; shown can change later through markShown.
     */
    public static class UiState {
        public final Action action;
        public boolean shown;

        static RewardsViewModel.UiState dismissAnimationState() {
            RewardsViewModel.UiState.Builder builder = RewardsViewModel.UiState.builder();
            builder.setAction(Action.DISMISS_REWARD_ANIMATION);
            return builder.build();
        }

        static RewardsViewModel.UiState screenPairedState() {
            RewardsViewModel.UiState.Builder builder = RewardsViewModel.UiState.builder();
            builder.setAction(Action.SCREEN_PAIRED_WALLPAPER);
            return builder.build();
        }

        static RewardsViewModel.UiState screenRewardsState() {
            RewardsViewModel.UiState.Builder builder = RewardsViewModel.UiState.builder();
            builder.setAction(Action.SCREEN_REWARDS);
            return builder.build();
        }

        static RewardsViewModel.UiState fullAccessState() {
            RewardsViewModel.UiState.Builder builder = RewardsViewModel.UiState.builder();
            builder.setAction(Action.UNLOCKED_FULL_ACCESS);
            return builder.build();
        }

        public static RewardsViewModel.UiState.Builder builder() {
            return new RewardsViewModel.UiState.Builder();
        }

        public void markShown() {
            this.shown = true;
        }

        private UiState(RewardsViewModel.UiState.Builder builder) {
            this.action = builder.action;
            this.shown = builder.shown;
        }

        public static final class Builder {
            private RewardsViewModel.UiState.Action action;
            private boolean shown;

            private Builder() {
            }

            public RewardsViewModel.UiState.Builder setAction(RewardsViewModel.UiState.Action val) {
                action = val;
                return this;
            }

            public RewardsViewModel.UiState build() {
                return new RewardsViewModel.UiState(this);
            }
        }

        public enum Action {
            SCREEN_PAIRED_WALLPAPER,

            SCREEN_REWARDS,

            UNLOCKED_FULL_ACCESS,

            DISMISS_REWARD_ANIMATION
        }
    }
}
