/*
 * Shows the rewards in a two-column grid, with a countdown to the next claim, and reads and
 * changes reward state through the activity-scoped RewardsViewModel. onViewCreated builds the grid
 * and draws the first timer state. onResume finds the next claim time, starts a one-second ticker,
 * brings the list in line with the view model and scrolls to the next claimable item; onPause
 * disposes the ticker. Each tick redraws the timer, and when the time runs out the list is
 * reloaded. Item clicks are routed by the item's flags to emitting, unlocking, a locked dialog or
 * the reward animation overlay.
 */
package com.privolor.livewallpaper.reward;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RewardsFragment extends Fragment {

    /**
     * Recreated lazily by getDisposables, because a disposed CompositeDisposable disposes anything
     * added to it later, and onPause disposes it.
     */
    private CompositeDisposable disposables;
    /**
     * Also added to disposables. It is kept separately so startCountdown can tell whether a ticker
     * already runs and updateTimerView can stop it.
     */
    private Disposable countdownSubscription;

    private GridLayoutManager layoutManager;
    private RewardAdapter adapter;

    private TextView claimNextText;
    private View timerBackground;
    private View claimUntilNextView;
    private View timerIconView;

    /**
     * Wall-clock time of the last accepted click, used for the two-second debounce.
     */
    private long lastClickTime;
    /**
     * Epoch milliseconds at which the next reward becomes claimable; it is 0 until
     * findNextClaimTime sets it.
     */
    private long nextClaimTime;
    /**
     * Set only by findNextClaimTime and never cleared here; once it is true, the timer views stay
     * hidden.
     */
    private boolean allClaimed;

    /**
     * The order of the checks decides the outcome. A claimed item is re-emitted even if it is
     * premium, and a premium item that is claimable unlocks instead of opening the premium locked
     * dialog.
     */
    private RewardAdapter.ItemClickListener itemClickListener = (view, i) -> {
        // Ignore clicks within two seconds of the previous one
        long now = System.currentTimeMillis();
        if (now - lastClickTime < TimeUnit.SECONDS.toMillis(2)) {
            return;
        }
        lastClickTime = now;
        // The adapter position is used directly on the view model list, since both createAdapter
        // and refreshAdapter give the adapter the view model's own list.
        RewardItem2 item = this.viewModel.getRewards().get(i);
        if (item.claimed) {
            this.viewModel.emitReward(item);
            return;
        }
        if (item.claimable && item.premium) {
            this.viewModel.setUnlockedState();
            return;
        }

        if (item.premium) {
            new RewardPremiumLockedDialog().show(getChildFragmentManager(), "RewardPremiumLockedDlg");
            return;
        }

        if (item.claimable) {
            // The index is stored so that claimPendingReward can later mark this item claimed.
            this.viewModel.setSelectedIndex(i);
            openRewardAnimation(item);
        } else {
            new RewardLockedDialog().show(getChildFragmentManager(), "RewardLockedDialog");
        }

    };
    private RewardsViewModel viewModel;

    private RewardAdapter createAdapter() {
        List<RewardItem2> items = viewModel.getRewards();
        RewardAdapter adapter = new RewardAdapter(ServerUrls.getLiveWallpaperUrl(getContext()), items);
        adapter.setItemClickListener(itemClickListener);
        return adapter;
    }

    private void disposeCountdown() {
        if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
            countdownSubscription.dispose();
        }
    }

    /**
     * Puts the first item that is claimable but not yet claimed at the top, offset by 10 pixels;
     * it does nothing if no such item exists.
     */
    private void scrollToNextClaimable() {

        List<RewardItem2> items = adapter.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            RewardItem2 item = items.get(i);
            if (item.claimable && !item.claimed) {
                layoutManager.scrollToPositionWithOffset(i, 10);
                return;
            }
        }
    }

    /**
     * loadRewards rebuilds the list from preferences and replaces the view model's list; every row
     * from 0 to size-1 is then rebound.
     */
    private void refreshAdapter() {
        List<RewardItem2> items = viewModel.loadRewards();
        adapter.setItems(items);
        adapter.notifyItemRangeChanged(0, items.size());
    }

    /**
     * The adapter list is scanned before getRewards recomputes each item's selected flag from the
     * current wallpaper selection. A selection changed while the screen was away therefore shows
     * up as different indexes and triggers a full reload. An index of -1 means no item is selected
     * on that side.
     */
    private void refreshIfChanged() {
        List<RewardItem2> items = adapter.getItems();
        if (items == null || items.size() == 0) {
            return;
        }
        int claimedIndexInAdapter = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                claimedIndexInAdapter = i;
                break;
            }
        }

        int claimedIndexInVM = -1;
        List<RewardItem2> rewardItemsVM = viewModel.getRewards();
        for (int i = 0; i < rewardItemsVM.size(); i++) {
            if (rewardItemsVM.get(i).selected) {
                claimedIndexInVM = i;
                break;
            }
        }

        if (claimedIndexInAdapter != claimedIndexInVM) {
            refreshAdapter();
        }
    }

    /**
     * Runs once from onViewCreated and then once per second on the main thread from the ticker.
     */
    private void updateTimerView() {
        if (allClaimed) {
            disposeCountdown();
            timerBackground.setVisibility(View.GONE);
            claimNextText.setVisibility(View.GONE);
            claimUntilNextView.setVisibility(View.GONE);
            timerIconView.setVisibility(View.GONE);
            return;
        }

        timerBackground.setVisibility(View.VISIBLE);
        long now = System.currentTimeMillis();
        long remTimeMs = nextClaimTime - now;
        // When the deadline has passed, the ticker stops and the list reloads so the newly
        // claimable reward shows. nextClaimTime is not moved forward here; onResume looks it up
        // again because it is now in the past.
        if (remTimeMs <= 0) {
            disposeCountdown();
            refreshAdapter();
            claimNextText.setText(R.string.reward_claim_ready);
            claimUntilNextView.setVisibility(View.GONE);
            timerIconView.setVisibility(View.GONE);
        } else {
            // Example: 3,725,000 ms left prints as 01:02:05. Each field is zero-padded to two
            // digits and milliseconds are not printed.
            Period p = new Period(remTimeMs);
            PeriodFormatter formatter = new PeriodFormatterBuilder()

                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendHours()
                    .appendSuffix(":")

                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSuffix(":")

                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendSeconds()

                    .toFormatter();
            String str = formatter.print(p);
            claimNextText.setText(str);

            claimUntilNextView.setVisibility(View.VISIBLE);
            timerIconView.setVisibility(View.VISIBLE);
        }

    }

    private CompositeDisposable getDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    /**
     * Walks the view model's list in order and skips items that are both claimable and claimed,
     * such as the paired item that loadRewards puts first. If every item is skipped, allClaimed is
     * set and nextClaimTime keeps its old value.
     */
    private void findNextClaimTime() {
        // The first reward that is not both claimable and claimed drives the countdown
        List<RewardItem2> rewards = viewModel.getRewards();
        for (RewardItem2 r : rewards) {
            if (r.claimable && r.claimed) {
                continue;
            }
            nextClaimTime = r.nextClaimTime;
            return;
        }
        allClaimed = true;
    }

    /**
     * The guard keeps repeated onResume calls to a single ticker. interval waits one second before
     * its first tick, so the timer drawn in onViewCreated stays on screen until then.
     */
    private void startCountdown() {
        if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
            return;
        }
        countdownSubscription = Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .repeat()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> updateTimerView(),
                        error -> {
                        });

        // Adding the ticker to the composite means onPause disposes it along with anything else
        // registered there.
        getDisposables().add(countdownSubscription);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this fragment shares one RewardsViewModel instance with
        // anything else in the same activity that asks for it.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rewards, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing the composite also disposes countdownSubscription, so the next onResume starts
        // a fresh ticker.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.onboard_rewards_title));
        // A new deadline is looked up only once the stored one has passed.
        if (nextClaimTime <= System.currentTimeMillis()) {
            findNextClaimTime();
        }
        startCountdown();
        refreshIfChanged();
        scrollToNextClaimable();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        timerBackground = view.findViewById(R.id.rewards_timer_bg);
        claimNextText = view.findViewById(R.id.rewards_timer_claim_next);
        claimUntilNextView = view.findViewById(R.id.rewards_timer_claim_until_next);
        timerIconView = view.findViewById(R.id.rewards_timer_icon);

        final RecyclerView recyclerView = view.findViewById(R.id.rewards_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getContext(), 2);
        adapter = createAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Computed before the first draw so the timer is correct at once instead of after the
        // first tick.
        findNextClaimTime();
        updateTimerView();
    }

    private void setActionBarTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void openRewardAnimation(RewardItem2 item) {

        // The preview URL is the server base URL plus "images/" plus the item's preview_por field.
        // The overlay is added to the activity's container and placed on the back stack, so Back
        // removes it.
        Fragment fragment = RewardAnimationFragment.newInstance(ServerUrls.getLiveWallpaperUrl(getContext()) + "images/" + item.attrib.preview_por);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_simple_overlay, fragment, "RewardAnimationFragment");
        transaction.addToBackStack((String) null);
        transaction.commit();
    }


}
