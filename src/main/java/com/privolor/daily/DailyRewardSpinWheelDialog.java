/*
 * Runs the daily fortune wheel: a free spin when RewardPrefs reports one, otherwise a 30-gem
 * buy-in, with a native ad shown below the wheel. onViewCreated sets the button state through
 * bindSpinState. A click goes through onSpinClicked, which charges gems or uses up the free or
 * pending spin, and then into startSpin. When the rotation animation ends it calls onSpinFinished,
 * which picks the prize from the final angle and rebinds the state. Gem prizes play through
 * animateGemBurst, whose chained listeners (GemFlyListener, then GemCounterListener) use the
 * package-visible fields here to tick the counter and finally credit the balance.
 */
package com.privolor.daily;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.feature.config.DailyRewardDialogConfig;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DailyRewardSpinWheelDialog extends DialogFragment {

    /**
     * Twelve prizes, one per 30-degree sector, looked up by the sector the wheel stops on. A 30 is
     * not paid as gems but grants one extra free spin, and a 0 gives nothing; other values are
     * credited as gems after the burst animation. onSpinFinished divides by a fixed 30 degrees,
     * which equals 360 / 12, so a different number of entries also involves that divisor.
     */
    private final int[] wheelValues = new int[] { 30, 0, 75, 25, 200, 75, 25, 0, 50, 75, 25, 50 };
    private final Random random = new Random();
    ImageView wheelImage;
    ConstraintLayout spinLayout;
    TextView gemCounterText;
    private View closeButton;
    private ConstraintLayout rewardLayout;
    private TextView spinButton, spinCostText, gemsNoText, descriptionText, rewardTab;
    private Group gemsGroup;
    private ImageView wonGemsImage;
    /**
     * Angle the wheel rests at. It is reduced modulo 360 before each spin so the next animation
     * starts from the visible position rather than from a large accumulated angle.
     */
    private float currentRotation = 0;
    /**
     * Absolute end angle of the current spin: a whole number of sectors plus 5 to 7 full turns.
     * onSpinFinished reads the prize from it.
     */
    private float targetRotation = 0;
    private ObjectAnimator spinAnimator;
    private CountDownTimer countDownTimer;
    /**
     * Value shown while the counter ticks up. It starts from the real balance and only affects the
     * text; the balance itself changes in GemCounterListener.
     */
    private int displayedGems;
    /**
     * Interval subscription that drives the counter. It is package-visible so that
     * GemCounterListener can dispose it when the last gem lands.
     */
    Disposable spinDisposable;
    private ViewGroup adContainer;
    private RewardViewModel viewModel;
    /**
     * Every gem AnimatorSet of the current burst, kept so onDestroyView can cancel them; each
     * burst replaces it with a new list.
     */
    List<AnimatorSet> runningAnimators;
    private DailyRewardDialogConfig appConfig;
    private RewardPrefs rewardPrefs;
    GemManager gemManager;
    /**
     * Snapshot of RewardPrefs.isFreeAvailable, taken in bindSpinState and read by onSpinClicked.
     */
    private boolean freeSpinAvailable;

    /**
     * Set when the wheel stops on a 30; the next click spins without charging and clears it.
     */
    private boolean freeSpinPending = false;

    /**
     * Skips null or empty holders, holders without an AdMob ad, and events that arrive after the
     * fragment is detached.
     */
    private void displayAd(NativeAdHolder2 nativeAd) {
        if (nativeAd == null || nativeAd.isEmpty) {
            return;
        }
        if (isAdded() && getContext() != null && nativeAd.hasAdMobAd()) {
            displayAdmobNative(nativeAd.adMobAd);
        }
    }

    /**
     * Replaces any earlier ad in the container and applies the visibility taken from the remote
     * config.
     */
    private void displayAdmobNative(NativeAd nativeAd) {
        View admobAdView = new NativeAdRenderer(getContext()).inflate(nativeAd, R.layout.admob_native_daily_reward_multiple_chests);
        adContainer.removeAllViews();
        adContainer.addView(admobAdView);
        adContainer.setVisibility(appConfig.visibility);
    }

    /**
     * The view model is scoped to the activity, so its ad loaders and interstitial are shared with
     * other fragments of that activity. The config is read here because onCreateView needs its
     * layout id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
        this.viewModel = ViewModelProviders.of(requireActivity()).get(RewardViewModel.class);
        this.rewardPrefs = RewardPrefs.getInstance(getContext());
        this.gemManager = GemManager.getInstance(getContext());
        this.appConfig = DailyRewardDialogConfig.fetch();

        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Runs only when this fragment is shown as its own dialog, giving a full-screen, untitled,
        // transparent window.
        if (getShowsDialog() && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(appConfig.spinWheelLayoutId, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (spinAnimator != null && spinAnimator.isRunning()) {
            spinAnimator.removeAllListeners();
            spinAnimator.cancel();
        }
        if (runningAnimators != null) {
            for (AnimatorSet animatorSet : runningAnimators) {
                if (animatorSet != null && animatorSet.isRunning()) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }
            }
        }

        if (spinDisposable != null) spinDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Subscribes to the wheel ad stream on each start; AutoDispose ends the subscription at
        // the matching stop.
        super.onStart();
        subscribeAds();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wheelImage = view.findViewById(R.id.wheel);
        spinButton = view.findViewById(R.id.spin);
        gemsGroup = view.findViewById(R.id.gemsLayout);
        gemsNoText = view.findViewById(R.id.gemsNo);
        spinLayout = view.findViewById(R.id.spinLayout);
        wonGemsImage = view.findViewById(R.id.wonGems);
        adContainer = view.findViewById(R.id.adView);
        descriptionText = view.findViewById(R.id.description);
        spinCostText = view.findViewById(R.id.spinCost);
        rewardLayout = view.findViewById(R.id.rewardLayout);
        closeButton = view.findViewById(R.id.close);
        gemCounterText = view.findViewById(R.id.txtGemInventoryAmount);
        rewardTab = view.findViewById(R.id.rewardTab2);
        // Logs whether the wheel opened with a free spin available or already claimed.
        AnalyticsEvent.logWithActionAndLabel("Fortune_Wheel", rewardPrefs.isFreeAvailable() ? "Free" : "Already_Claimed", null);
        String gems = "" + gemManager.getBalance();
        gemCounterText.setText(gems);
        // Tab and close actions go through the hosting RewardParentDialog; without a parent
        // fragment they do nothing.
        rewardTab.setOnClickListener(v -> {
            if (getParentFragment() != null) {
                ((RewardParentDialog)getParentFragment()).showChests();
            }
        });
        closeButton.setOnClickListener(v -> {
            if (getParentFragment() != null) {
                ((RewardParentDialog)getParentFragment()).dismissDialog();
            }
        });

        // Closes the reward dialog if it is hosted, and opens the shop in either case.
        gemCounterText.setOnClickListener(v -> {
            if (getParentFragment() != null) {
                ((RewardParentDialog)getParentFragment()).dismissDialog();
            }

            ThemeActions.openShop(requireActivity().getSupportFragmentManager(), false);
        });

        // true marks the first binding; onSpinClicked records the free spin in RewardPrefs only
        // under this flag.
        bindSpinState(true);
    }

    private void showPaidState() {
        spinButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.spin_selector));
        spinButton.setText(getString(R.string.reward_spin_wheel_spin));
        spinButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        gemsGroup.setVisibility(View.VISIBLE);
        gemsNoText.setText("30");
        // flagThree decides whether the cost label is rewritten; showFreeState checks the same
        // flag.
        if (appConfig.flagThree) {
            spinCostText.setText(getString(R.string.reward_spin_cost_30_gems));
            spinCostText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_wp_gem_small, 0);
        }
        startCountdown();
    }

    private void startCountdown() {
        // time left until the next free spin, 24 hours after the last claim
        long delta = DailyRewardSpinWheelDialog.this.rewardPrefs.getLastClaimTime() + 86400000L - System.currentTimeMillis();
        // A countdown that is already running keeps going, so rebinding after each paid spin does
        // not stack timers.
        if (countDownTimer != null) {
            return;
        }
        // No timer is started when one second or less remains, or when the time has already
        // passed.
        if (delta > 1000) {
            final CountDownTimer timer = new CountDownTimer(delta, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Example: 3,725,000 ms left gives 3725 s, so seconds 5, minutes 62 % 60 = 2
                    // and hours 1, shown as 01, 02, 05.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

                    descriptionText.setText(getString(
                            R.string.reward_spin_wheel_available_counter_template,
                            String.format(Locale.getDefault(), "%02d", hours),
                            String.format(Locale.getDefault(), "%02d", minutes),
                            String.format(Locale.getDefault(), "%02d", seconds)
                    ));
                }

                // The state is not rebound at zero; the free mode appears on the next
                // bindSpinState.
                public void onFinish() {
                }
            };
            countDownTimer = timer.start();
        }
    }

    /**
     * Raises the displayed number by one every 10 ms, value times, so a 75-gem prize ticks for
     * about 750 ms. GemCounterListener later overwrites the text with the real balance.
     */
    final void animateGemCounter(int value) {
        displayedGems = gemManager.getBalance();
        spinDisposable = Observable.interval(10L, TimeUnit.MILLISECONDS)
        .take(value)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext((Consumer<Long>) time -> {
            displayedGems++;
            String gems = "" + displayedGems;
            gemCounterText.setText(gems);
        })
        .doOnError((Consumer<Throwable>) Throwable::printStackTrace)
        .subscribe();
    }

    /**
     * Example: sectorOffset 4 and chainRotation 6 give 4 * 30 + 6 * 360 = 2280 degrees, animated
     * over 1.58 * 2280 ≈ 3602 ms. Later 2280 % 360 = 120 maps to index 4, a prize of 200.
     */
    private void startSpin() {
        // Both spin targets ignore clicks until the animation ends.
        spinLayout.setEnabled(false);
        wheelImage.setEnabled(false);
        // Counted across the parent's tabs for interstitial pacing in maybeShowInterstitial.
        RewardParentDialog.spinCount++;
        final int sectors = this.wheelValues.length;
        final int sectorOffset = DailyRewardSpinWheelDialog.this.random.nextInt(sectors);
        final int sectorSizeDegrees = 360 / sectors;
        final int chainRotation = this.random.nextInt(3) + 5;
        this.targetRotation = sectorOffset * sectorSizeDegrees + chainRotation * 360;
        this.currentRotation = this.currentRotation % 360;
        this.spinAnimator = ObjectAnimator.ofFloat(wheelImage, View.ROTATION, new float[] {this.currentRotation, this.targetRotation});
        this.spinAnimator.setDuration((long) (1.58 * this.targetRotation));
        this.spinAnimator.setInterpolator(new DecelerateInterpolator());
        this.spinAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Re-enables input, applies the prize from the final angle, then rebinds so the
                // button shows the updated free or paid state.
                spinLayout.setEnabled(true);
                wheelImage.setEnabled(true);
                onSpinFinished(targetRotation);
                refreshSpinState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Recorded before start so that the next spin can reduce it to the resting angle.
        this.currentRotation = this.targetRotation;
        this.spinAnimator.start();
    }

    /**
     * Shows free mode when either a daily free spin or a pending bonus spin exists, and paid mode
     * otherwise. Every call replaces the click listeners, each capturing this call's isInitial;
     * the wheel image is clickable only when flagFour is set.
     */
    private void bindSpinState(boolean isInitial) {
        freeSpinAvailable = rewardPrefs.isFreeAvailable();
        if (freeSpinAvailable || freeSpinPending) {
            showFreeState(freeSpinAvailable);
        } else {
            showPaidState();
        }
        spinLayout.setOnClickListener(v -> {
            onSpinClicked(isInitial);
        });
        if (appConfig.flagFour) {
            wheelImage.setOnClickListener(v -> {
                onSpinClicked(isInitial);
            });
        }
    }

    private void refreshSpinState() {
        bindSpinState(false);
    }

    /**
     * The parameter receives freeSpinAvailable: true shows the daily description, and false (only
     * a pending bonus spin) shows the one-time description. Cancelling the countdown stops its
     * ticks from overwriting the description and lets startCountdown create a new one later.
     */
    private void showFreeState(boolean initial) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        spinButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.free_spin_selector));
        spinButton.setText(getString(R.string.reward_spin_wheel_free_spin));
        spinButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
        int resId = initial ? R.string.reward_spin_wheel_description : R.string.reward_spin_wheel_free_once_description;
        descriptionText.setText(getString(resId));
        gemsGroup.setVisibility(View.GONE);
        if (appConfig.flagThree) {
            spinCostText.setText(getString(R.string.reward_spin_cost_free));
            spinCostText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Chooses the payment in priority order: daily free spin, then pending bonus spin, then 30
     * gems. With too few gems it shows a toast and returns before startSpin, so nothing is charged
     * or spun. A charge is applied and displayed before the animation starts.
     */
    private void onSpinClicked(boolean isInitial) {
        if (freeSpinAvailable) {
            if (isInitial) {
                rewardPrefs.clearClaims();
            }
        } else if (freeSpinPending) {
            freeSpinPending = false;
        } else {
            if (gemManager.getBalance() < 30) {
                Toast.makeText(getContext(), getString(R.string.reward_spin_wheel_not_enough_gems), Toast.LENGTH_LONG).show();
                return;
            }
            gemManager.changeBalance(-30, GemManager.SpentCreditsContentType.Fortune_Wheel_Buyin, false);
            gemCounterText.setText("" + gemManager.getBalance());
        }
        startSpin();
    }

    /**
     * Shows an interstitial on spins 1, 4, 7 and so on, counted from the parent's last onCreate,
     * and only when one has loaded.
     */
    final void maybeShowInterstitial() {
        if (RewardParentDialog.spinCount % 3 == 1)
        viewModel.showInterstitial();
    }

    /**
     * Flies ten gems: the layout's own wonGems image at delay 0 plus nine copies at 100 to 900 ms.
     * GemCounterListener keys on these exact delays (0 starts the counter, 900 pays out), so the
     * loop bound and step go together with it. Input stays disabled until the last gem lands.
     */
    private void animateGemBurst(int reward) {
        runningAnimators = new ArrayList<>();
        spinLayout.setEnabled(false);
        wheelImage.setEnabled(false);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) wonGemsImage.getLayoutParams();
        animateGemFly(wonGemsImage, 0, reward);
        for (int i = 1; i < 10; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.ic_gem_store);
            // Copies take the wonGems layout params, so every gem starts at the prize position.
            rewardLayout.addView(imageView, i, params);
            imageView.bringToFront();
            animateGemFly(imageView, i * 100, reward);
        }
    }

    private void subscribeAds() {
        viewModel
        .observeWheelAd()
        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
        .subscribe(event -> {
            displayAd(event);
        }, throwable -> {
        });
    }

    /**
     * Per gem, after the delay: an instant jitter of -20 to 19 px on each axis, a fade-in, then
     * 400 ms up to 1.2 scale and 400 ms back to 1. The set is added to runningAnimators, so
     * animateGemBurst must create the list first.
     */
    private void animateGemFly(View view, long delay, int reward) {
        AnimatorSet springAnimatorSet = new AnimatorSet();
        runningAnimators.add(springAnimatorSet);
        Random random = new Random();
        float gemRandomX = random.nextInt(40) - 20;
        float gemRandomY = random.nextInt(40) - 20;

        ObjectAnimator m1 = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat("translationX", gemRandomX),
            PropertyValuesHolder.ofFloat("translationY", gemRandomY)
        ).setDuration(0);
        m1.setStartDelay(delay);
        ObjectAnimator m2 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);

        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        ).setDuration(400);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat("scaleX", 1f),
            PropertyValuesHolder.ofFloat("scaleY", 1f)
        ).setDuration(400);

        springAnimatorSet.playSequentially(m1, m2, scaleUp, scaleDown);

        springAnimatorSet.addListener(new GemFlyListener(this, view, delay, reward));
        springAnimatorSet.start();
    }

    /**
     * Reduces the end angle to 0–359 and divides by 30 to get the sector, so 2280 gives 120 and
     * index 4. A 30 or a 0 checks the interstitial at once, while gem prizes check it after the
     * last gem lands; onRewardResult runs for every outcome.
     */
    private void onSpinFinished(float degrees) {
        final float mod = degrees % 360;
        final int index = (int) (mod / 30.0f);
        int reward = this.wheelValues[index];
        if (reward == 30) {
            freeSpinPending = true;
            maybeShowInterstitial();
        } else if (reward == 0) {
            maybeShowInterstitial();
        } else {
            animateGemBurst(reward);
        }
        onRewardResult(reward);
    }

    private void onRewardResult(int reward) {
    }
}
