/*
 * Hosts FragmentMoreThemes under a toolbar with an up arrow and starts billing through the
 * activity's RewardsViewModel. While the activity is resumed, it listens to reward UI states and
 * shows the unlock dialog when full access is unlocked. The subscription is made in onResume and
 * disposed in onPause, so states that arrive while paused are not handled here.
 */
package com.privolor.livewallpaper.onboarding.morethemes;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.livewallpaper.reward.RewardPremiumUnlockDialog;
import com.privolor.livewallpaper.reward.RewardsViewModel;
import com.privolor.livewallpaperpro.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class MoreThemesActivity extends AppCompatActivity {

    /**
     * Activity-scoped, so it survives configuration changes together with its billing state.
     */
    private RewardsViewModel rewardsViewModel;
    /**
     * A CompositeDisposable that has been disposed disposes anything added to it at once.
     * getOrCreateDisposables replaces it after each onPause, so the next subscription stays live.
     */
    private CompositeDisposable disposables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar_transparent);
        setupToolbar();

        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);
        rewardsViewModel.startBilling(this);

        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would recreate it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, createContentFragment());
            transaction.commit();
        }

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, the up arrow and title settings are skipped.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private CompositeDisposable getOrCreateDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    private void subscribeToUnlock() {
        // Only unhandled states pass, and each is marked shown before it is acted on, so the same
        // state object is filtered out if it arrives again. The empty error consumer swallows
        // errors, which also ends this subscription until the next onResume.
        final Disposable unlockDisposable = rewardsViewModel.getUiStates()
                .filter((Predicate<RewardsViewModel.UiState>) state -> !state.shown)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<RewardsViewModel.UiState>) state -> {
                    state.markShown();
                    final RewardsViewModel.UiState.Action action = state.action;
                    if (action == null) return;

                    // Only UNLOCKED_FULL_ACCESS leads to a dialog. Any other action is marked
                    // shown and dropped.
                    switch (action) {
                        case UNLOCKED_FULL_ACCESS:
                            showUnlockDialog();
                            break;
                        default:
                            break;
                    }
                }, (Consumer<Throwable>) err -> {});

        getOrCreateDisposables().add(unlockDisposable);
    }

    private void showUnlockDialog() {
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Showing a DialogFragment after the state is saved would throw. The state was already
        // marked shown, so this unlock dialog is not shown later.
        if (supportFragmentManager.isStateSaved()) {
            return;
        }

        // The tag lookup stops a second unlock dialog from stacking on top of one that is already
        // shown.
        final boolean didDlgShow = supportFragmentManager.findFragmentByTag("RewardPremiumUnlockDlg") != null;
        if (!didDlgShow) {
            final RewardPremiumUnlockDialog dialog = new RewardPremiumUnlockDialog();
            dialog.show(getSupportFragmentManager(), "RewardPremiumUnlockDlg");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes again each time the activity resumes, pairing with the dispose in onPause.
        subscribeToUnlock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (disposables != null) {
            disposables.dispose();
        }
    }

    private Fragment createContentFragment() {
        FragmentMoreThemes contentFragment = new FragmentMoreThemes();
        return contentFragment;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        super.onBackPressed();
        return true;
    }
}
