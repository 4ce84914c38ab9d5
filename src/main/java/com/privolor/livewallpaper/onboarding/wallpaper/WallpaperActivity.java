/*
 * Hosts the onboarding set-wallpaper flow, which shows either the rewards screen or the wallpaper
 * detail fragment, reacts to the rewards view model's streams and bus events, and records what the
 * system live-wallpaper picker returned. The detail fragment posts an apply request on the bus,
 * and on() resolves the wallpaper and hands it to WallpaperApplyHelper. The picker's result comes
 * back through onActivityResult, which stores which service was set, logs the event and asks the
 * rewards view model to show rewards. The UI state that follows swaps in the rewards fragment or
 * the unlock dialog. Bus registration and Rx subscriptions exist only between onResume and
 * onPause, so events sent while paused are not handled here.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.WallpaperStore;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.HomeScreenConfig;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardPremiumUnlockDialog;
import com.privolor.livewallpaper.reward.RewardsFragment;
import com.privolor.livewallpaper.reward.RewardsViewModel;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.utils.BusUtils;
import com.privolor.utils.Preconditions;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class WallpaperActivity extends AppCompatActivity {

  private AppEventsLogger analyticsLogger;
  private RewardsViewModel rewardsViewModel;
  private io.reactivex.disposables.CompositeDisposable disposables;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_toolbar);
    setupToolbar();
    rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);
    rewardsViewModel.startBilling(this);
    // Only on first creation; after recreation the fragment manager restores the content fragment
    // itself, and replacing it here would reset the screen.
    if (savedInstanceState == null) {
      startContent();
    }
    // The view model is scoped to this activity, so the detail fragment reads this same ad. A
    // recreation calls this again, but the call returns early while a load is still running.
    ViewModelProviders.of(this).get(WallpaperAdViewModel.class).loadNativeAd();
  }

  @Override protected void onPause() {
    super.onPause();
    BusUtils.unregister(this);
    // Disposing here pairs with the re-subscription in onResume; getDisposables then supplies a
    // fresh container because a disposed one cannot take new subscriptions.
    if (disposables != null) disposables.dispose();
  }

  @Override protected void onResume() {
    super.onResume();
    BusUtils.register(this);
    subscribeRewardState();
    subscribeWallpaperReady();
  }

  /**
   * 1234 and 4321 are the request codes WallpaperApplyHelper uses for the default and alternate
   * services. The pref is written only on RESULT_OK, but the event log and showRewardsScreen run for
   * either code whatever the result.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1234: default wallpaper service, 4321: alternate wallpaper service
    boolean requestCodeConsumed =
        1234 == requestCode || 4321 == requestCode;
    if (requestCodeConsumed) {
      if (requestCode == 1234 && resultCode == RESULT_OK) {
        WallpaperPrefs.setValue(this, "wallpaper_set", "default");
      } else if (requestCode == 4321 && resultCode == RESULT_OK) {
        WallpaperPrefs.setValue(this, "wallpaper_set", "alternate");
      }
      // The short name was saved by WallpaperApplyHelper.applyWallpaper before it launched the
      // picker, so it names the wallpaper that was offered, even when the user cancelled.
      logWallpaperSet(WallpaperPrefs.getValue(this, "wallpaper_shortname"));
      rewardsViewModel.showRewardsScreen();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public boolean onSupportNavigateUp() {
    // The toolbar's up arrow acts as back: it pops the fragment back stack if it has entries,
    // otherwise it finishes the activity.
    super.onBackPressed();
    return true;
  }

  private void subscribeWallpaperReady() {
    // Each claimed reward replaces the content with a detail fragment for that reward's wallpaper.
    // The transaction goes on the back stack, so back or DISMISS_REWARD_ANIMATION returns to the
    // screen it replaced.
    io.reactivex.disposables.Disposable rewardWallpaperDisposable =
        rewardsViewModel.getRewardClaimObservable()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(rewardItem -> {
              AppAttrib attrib = rewardItem.attrib;
              Fragment wallpaperFragment = WallpaperDetailFragmentV2
                  .newInstance(attrib.shortname, attrib.preview_video,
                      getString(R.string.onboard_set_wallpaper));
              FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
              transaction
                  .replace(R.id.activity_simple_content, wallpaperFragment, "wallpaper_content_fragment");
              transaction.addToBackStack((String) null);
              transaction.commit();
            }, throwable -> {
            });
    getDisposables().add(rewardWallpaperDisposable);
  }

  private void subscribeRewardState() {
    // The shown filter together with markShown makes each state object act once, even if it
    // reaches a later subscription after a resume.
    io.reactivex.disposables.Disposable stateDisposable =
        rewardsViewModel.getUiStates()
            .filter(state -> !state.shown)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(state -> {
              state.markShown();
              if (state.action == null) {
                return;
              }
              switch (state.action) {
                case SCREEN_REWARDS:
                  // The rewards fragment is swapped in only while the home-screen config is
                  // disabled; otherwise SCREEN_REWARDS does nothing here.
                  if (!HomeScreenConfig.fetch().enabled) {
                    showRewardsFragment();
                  }
                  break;
                case UNLOCKED_FULL_ACCESS:
                  showUnlockDialog();
                  break;
                case DISMISS_REWARD_ANIMATION:
                  // Undoes the most recent back-stack transaction, such as the detail fragment
                  // pushed by subscribeWallpaperReady.
                  getSupportFragmentManager().popBackStack();
                  break;
              }
            }, throwable -> {
            });
    getDisposables().add(stateDisposable);
  }

  private void showRewardsFragment() {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // Unlike the reward-claim path, this replace is not added to the back stack, so back does not
    // return to the previous content.
    fragmentTransaction.replace(R.id.activity_simple_content, new RewardsFragment(), "wallpaper_content_fragment");
    fragmentTransaction.commit();
  }

  private Fragment createContentFragment() {
    if (rewardsViewModel.isRewardsUnlocked()) {
      return new RewardsFragment();
    } else {
      // Created with only a title, so the fragment falls back to the paired wallpaper's short
      // name.
      return WallpaperDetailFragmentV2.createWithTitle(getString(R.string.onboard_set_wallpaper));
    }
  }

  private AppEventsLogger getAnalyticsLogger(Context context) {
    if (analyticsLogger == null) {
      analyticsLogger = AppEventsLogger.newLogger(context);
    }
    return analyticsLogger;
  }

  /**
   * The same event name and the same two parameters go to three analytics back ends. Each call has
   * its own try, so a failure in one is reported and does not skip the others.
   */
  private void logWallpaperSet(String shortName) {
    Bundle params = new Bundle();
    params.putString("shortName", shortName);
    params.putString("Screen", "wallpaper_activity");

    //FB:
    try {
      getAnalyticsLogger(this).logEvent("WallpaperSet", params);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }

    //FIREBASE:
    try {
      FirebaseAnalytics.getInstance(this).logEvent("WallpaperSet", params);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }

    //FLURRY
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("shortName", shortName);
    paramMap.put("Screen", "wallpaper_activity");
    try {
      com.flurry.android.FlurryAgent.logEvent("WallpaperSet", paramMap);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }

  private void startContent() {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction
        .replace(R.id.activity_simple_content, createContentFragment(), "wallpaper_content_fragment");
    fragmentTransaction.commit();
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null) {
      return;
    }
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
  }

  /**
   * Returns early once the manager's state is saved. The tag lookup keeps a second unlock dialog from
   * being shown.
   */
  private void showUnlockDialog() {
    androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
    // Showing a dialog commits a fragment transaction, and a commit after the state has been saved
    // throws.
    if (fragmentManager.isStateSaved()) return;
    Fragment existing =
        fragmentManager.findFragmentByTag("RewardPremiumUnlockDlg");
    if (existing == null) {
      RewardPremiumUnlockDialog rewardPremiumUnlockDialog =
          new RewardPremiumUnlockDialog();
      rewardPremiumUnlockDialog.show(getSupportFragmentManager(), "RewardPremiumUnlockDlg");
    }
  }

  private io.reactivex.disposables.CompositeDisposable getDisposables() {
    if (disposables == null || disposables.isDisposed()) {
      disposables = new io.reactivex.disposables.CompositeDisposable();
    }
    return disposables;
  }

  @Subscribe
  public void on(BaseActivity.ActionOptions options) {
    LiveWallpaper wallpaper =
        WallpaperStore.getInstance(this).findWallpaper(options.title);
    boolean wallpaperFound = wallpaper != null;
    if (wallpaper == null) {
      InstalledWallpaperRepository.getInstance().refreshInstalled("on apply package");
      wallpaper =
          WallpaperStore.getInstance(this).findWallpaper(options.title);
      wallpaperFound = wallpaper != null;
    }
    Preconditions.check(wallpaperFound, "did not find wallpaper with packageName " + options.title);

    OnboardingPrefs.setApplyWallpaperClicked(this);
    // Launches the system picker; its result arrives in onActivityResult under request code 1234
    // or 4321.
    WallpaperApplyHelper.applyWallpaper(this, wallpaper);
    Bundle contentParams = new Bundle();
    contentParams.putString("shortName", wallpaper.shortName);
    contentParams.putString("type", wallpaper.isCustom() ? wallpaper.getCustomType().name().toLowerCase() : "");
  }
}
