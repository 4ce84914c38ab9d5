/*
 * Home screen fragment that wires its buttons to navigation and analytics, shows a
 * server-configured icon, renders a native ad, and loops a shine animation over the daily-reward
 * button. Its ViewModels are activity-scoped. The config is requested in onCreate and rendered
 * from onResume, home ads are subscribed in onStart, and the keyboard and wallpaper reminder
 * results are observed in onResume. Each subscription is bound with AutoDispose to the lifecycle
 * event that matches the one it was made in, so it is made again on every start or resume. The
 * highlight loops only once both apply buttons have been clicked and the wizard config is enabled.
 * It is torn down with the view.
 */
package com.privolor.feature.home;

import static com.uber.autodispose.AutoDispose.autoDisposable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.feature.config.CustomWizardConfig;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.config.ShopVariantConfig;
import com.privolor.ftue.FirstFreeLwPrefs;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaper.onboarding.MainViewModel;
import com.privolor.livewallpaper.onboarding.customization.ForgotApplyKeyboardViewModel;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.premiumapp.PremiumAppDetailFragment;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.onboarding.wallpaper.ForgotApplyWallpaperViewModel;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.DisplayUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class HomeFragment extends BaseFragment implements MainPageFragment.IVisible {

    /**
     * Horizontal translation in pixels. Each sweep moves the highlight from -1000 to +1000, and at
     * rest it is parked at -1000.
     */
    private static final float ANIM_WIDTH = 1000f;

    private MainViewModel mainViewModel;
    private HomeAdViewModel homeViewModel;

    private ImageView iconView;

    private ViewGroup nativeAdContainer;
    private ImageView dailyRewardHighlight;
    private AnimatorSet highlightAnimator;
    private ForgotApplyWallpaperViewModel wallpaperViewModel;
    private ForgotApplyKeyboardViewModel keyboardViewModel;

    private AppEventsLogger appEventsLogger;

    /**
     * The click is recorded in prefs before updateHighlight, so whichever of the two apply buttons
     * is clicked second starts the highlight loop.
     */
    private View.OnClickListener applyKeyboardClickListener =
            view -> {
                ThemeActions.navigateTo(Screen.HomeApplyKeyboard);
                UiEvents.logFlurryEvent(UiEvents.btnClickApplyKeyboard);
                OnboardingPrefs.setHomeApplyKeyboardClicked(getContext());
                updateHighlight();
            };

    private View.OnClickListener newThemeClickListener =
            view -> {
                openNewTheme();
                UiEvents.logFlurryEvent(UiEvents.btnClickApplyWallpaper);
                OnboardingPrefs.setHomeApplyWallpaperClicked(getContext());
                updateHighlight();
            };

    private View.OnClickListener callerThemesClickListener =
            view -> {
                ThemeActions.navigateTo(Screen.CallerThemesGallery);
                UiEvents.logFlurryEvent(UiEvents.btnClickCallScreen);
            };

    private View.OnClickListener customizeClickListener =
            view -> ThemeActions.navigateTo(Screen.CustomWizardStart);
    /**
     * Opens the detail dialog and logs the click to both Facebook app events, with label
     * free_premium_keyboard, and Flurry.
     */
    private View.OnClickListener premiumAppClickListener =
            view -> {
                new PremiumAppDetailFragment().show(getChildFragmentManager(), "WallpaperDetailFragV2");
                Bundle params = new Bundle();
                params.putString("label", "free_premium_keyboard");
                appEventsLogger.logEvent("buttonClick", params);
                UiEvents.logFlurryEvent(UiEvents.btnClickPremiumApp);
            };

    /**
     * Opens the daily reward only when hosted by MainActivity, but the click is logged in every
     * case.
     */
    private View.OnClickListener dailyRewardClickListener =
            view -> {
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openDailyReward();
                UiEvents.logFlurryEvent(UiEvents.btnClickDailyReward);
            };

    /**
     * Empty holders are ignored, and only AdMob ads are rendered. Any other holder leaves the
     * container as it was.
     */
    private void displayAd(NativeAdHolder2 adHolder) {
        if (adHolder.isEmpty) return;
        if (adHolder.hasAdMobAd()) {
            displayAdmobNative(adHolder.adMobAd);
        }
    }

    /**
     * The container is cleared first, so repeated emissions replace the ad instead of stacking.
     * For premium users the ad is still inflated and added, but the container ends up GONE.
     */
    private void displayAdmobNative(NativeAd admobNativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(admobNativeAd, R.layout.admob_native_home);
        nativeAdContainer.removeAllViews();

        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        if (AppPreferences.isPremiumPurchased(getContext())) {
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Lifts the width limit because a successful remote load caps the width at 150dp.
     */
    private void showFallbackIcon() {
        iconView.setImageResource(R.drawable.artwork_fullversion);
        iconView.setMaxWidth(Integer.MAX_VALUE);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Cancelling makes LoopAnimatorListener mark itself cancelled before the set's end callback,
     * so the loop does not restart. The translation reset parks the highlight back at its start.
     * This does nothing when no set was ever built.
     */
    private void stopHighlightAnimation() {
        if (highlightAnimator == null) return;
        highlightAnimator.cancel();
        highlightAnimator.removeAllListeners();
        if (dailyRewardHighlight != null) {
            dailyRewardHighlight.setTranslationX(-ANIM_WIDTH);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appEventsLogger = AppEventsLogger.newLogger(getContext());
        // These ViewModels are shared with other fragments of the same activity. loadConfig is
        // requested on every creation of this fragment.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        mainViewModel.loadConfig();

        homeViewModel = ViewModelProviders.of(getActivity()).get(HomeAdViewModel.class);
        keyboardViewModel = ViewModelProviders.of(getActivity()).get(ForgotApplyKeyboardViewModel.class);
        wallpaperViewModel = ViewModelProviders.of(getActivity()).get(ForgotApplyWallpaperViewModel.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator is dropped so the next view builds a new set targeting its own highlight
        // ImageView instead of the destroyed one.
        stopHighlightAnimation();
        highlightAnimator = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the click prefs, which may have changed while the fragment was paused.
        updateHighlight();

        // Delivered on the main thread because loadIcon touches views. A config error shows the
        // bundled artwork.
        mainViewModel
                .getConfigSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .as(autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(response -> loadIcon(response), error -> showFallbackIcon());

        observeKeyboardResult();
        observeWallpaperResult();
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no scheduler switch here, so displayAd runs on whatever thread the loader's
        // stream emits on. Errors are swallowed, leaving the container untouched.
        homeViewModel
                .getHomeAds()
                .as(autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(adHolder -> displayAd(adHolder), e -> {});
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        iconView = view.findViewById(R.id.home_icon);
        nativeAdContainer = view.findViewById(R.id.home_native_ad);
        View applyKeyboardBtn = view.findViewById(R.id.home_apply_kb_btn);
        TextView applyNewThemeBtn = view.findViewById(R.id.home_apply_lw_btn);
        View callerThemesBtn = view.findViewById(R.id.home_callscreen_btn);
        View premiumAppBtn = view.findViewById(R.id.home_premiumapp_btn);
        View customBtn = view.findViewById(R.id.home_btn_custom_lw);
        View dailyRewardBtn = view.findViewById(R.id.home_daily_reward_btn);
        dailyRewardHighlight = view.findViewById(R.id.main_btn_daily_reward_highlight);
        // The same flag gates startHighlightAnimation. When it is off, the button keeps the
        // visibility set in the layout.
        if (CustomWizardConfig.load().enabled) dailyRewardBtn.setVisibility(View.VISIBLE);

        applyKeyboardBtn.setOnClickListener(applyKeyboardClickListener);
        applyNewThemeBtn.setOnClickListener(newThemeClickListener);
        callerThemesBtn.setOnClickListener(callerThemesClickListener);
        premiumAppBtn.setOnClickListener(premiumAppClickListener);
        dailyRewardBtn.setOnClickListener(dailyRewardClickListener);

        // The apply-keyboard button is hidden when the onboarding split flag is set.
        applyKeyboardBtn.setVisibility(
                OnboardingSplitConfig.fetch().firstFlag ? View.GONE : View.VISIBLE);
        premiumAppBtn.setVisibility(View.GONE);

        // The bottom padding equals the app bar height, and clipToPadding is false, so content can
        // still draw into the padded area behind the bar.
        boolean lwShopToTransparentStyle = ShopVariantConfig.load().enabled;
        if (lwShopToTransparentStyle) {
            ViewGroup parent = view.findViewById(R.id.home_parent);
            parent.setBackgroundResource(R.color.background_color_lw);
            parent.setClipToPadding(false);
            parent.setPadding(
                    0,
                    0,
                    0,
                    (int) getResources().getDimension(R.dimen.appbar_bottom_height));
        }

        customBtn.setVisibility(View.GONE);

        // Clearing the drawable only on a fresh creation makes loadIcon's hasBitmap check fail, so
        // the remote icon gets loaded.
        if (savedInstanceState == null) iconView.setImageDrawable(null);
        UiEvents.logFlurryEvent(UiEvents.screenHome);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onVisible() {
        UiEvents.logFlurryEvent(UiEvents.screenHome);
    }

    /**
     * Both prefs must be set. For example, keyboard clicked and wallpaper not clicked stops and
     * parks the animation.
     */
    private void updateHighlight() {
        boolean shouldAnimate =
                OnboardingPrefs.isHomeApplyKeyboardClicked(getContext())
                        && OnboardingPrefs.isHomeApplyWallpaperClicked(getContext());

        if (shouldAnimate) startHighlightAnimation();
        else stopHighlightAnimation();
    }

    /**
     * Each loop is two 600 ms sweeps from -1000 to +1000, then a 2000 ms step from -1000 to -1000
     * that acts as a pause, for 3200 ms per loop.
     */
    private void startHighlightAnimation() {
        if (!CustomWizardConfig.load().enabled) return;

        // The set is built once per view and reused; later calls only re-attach the listener and
        // restart it.
        if (highlightAnimator == null) {
            dailyRewardHighlight.setImageResource(R.drawable.overlay_hint);
            dailyRewardHighlight.setTranslationX(-ANIM_WIDTH);
            ObjectAnimator showNew =
                    ObjectAnimator.ofFloat(
                            dailyRewardHighlight, View.TRANSLATION_X, -ANIM_WIDTH, ANIM_WIDTH);
            showNew.setDuration(600);
            showNew.setRepeatMode(ValueAnimator.RESTART);

            ObjectAnimator showOldToNew =
                    ObjectAnimator.ofFloat(
                            dailyRewardHighlight, View.TRANSLATION_X, -ANIM_WIDTH, ANIM_WIDTH);
            showOldToNew.setDuration(600);
            showOldToNew.setRepeatMode(ValueAnimator.RESTART);

            ObjectAnimator waitBetweenLoops =
                    ObjectAnimator.ofFloat(
                            dailyRewardHighlight, View.TRANSLATION_X, -ANIM_WIDTH, -ANIM_WIDTH);
            waitBetweenLoops.setDuration(2000);
            waitBetweenLoops.setRepeatMode(ValueAnimator.RESTART);

            highlightAnimator = new AnimatorSet();
            highlightAnimator.playSequentially(showNew, showOldToNew, waitBetweenLoops);
        }
        // Old listeners are removed first because each resume or click calls this. Stacked
        // listeners would each restart the set on end. A previous listener may also already be
        // flagged cancelled.
        highlightAnimator.removeAllListeners();
        highlightAnimator.addListener(new HomeFragment.LoopAnimatorListener(highlightAnimator));
        highlightAnimator.start();
    }

    private void openNewTheme() {
        // Prefers the paired wallpaper and falls back to the first free wallpaper. If both are
        // empty, nothing opens.
        String shortname = OnboardingPrefs.getPairedWallpaperShortname(getContext());
        if (StringUtils.isEmpty(shortname)) {
            shortname = FirstFreeLwPrefs.getFirstFreeLw(getContext());
        }
        if (StringUtils.isNotEmpty(shortname)) {
            List<AppAttrib> packs;
            int idx;
            // The position of the shortname in the new-theme list is passed to the detail screen.
            // It stays 0 when the list is null or has no match.
            packs = ReadTopNewJson.GetInstance().newTheme;
            idx = 0;
            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    if (shortname.equals(packs.get(i).shortname)) {
                        idx = i;
                        break;
                    }
                }
            }
            ThemeActions.openThemeDetailScreen(
                    getContext(), shortname, BaseDetailFragment.DetailSource.NEW, idx, "new", false);
        }
    }

    /**
     * Keeps any bitmap already shown and hides the icon while loading. For example, an icon value
     * of a.png requests base URL + images/a.png. On success the width is capped at 150dp, and on
     * failure the fallback artwork is shown.
     */
    private void loadIcon(final ConfigResponse config) {
        if (iconView == null) return;
        if (hasBitmap(iconView)) return; // a bitmap is already shown - do not override it
        iconView.setVisibility(View.GONE);
        if (config != null && !StringUtils.isEmpty(config.icon)) {
            final Context context = getContext();
            if (context == null) return; // fragment is detached, the image cannot be loaded

            String url = ServerUrls.getBaseUrl(context) + "images/" + config.icon;
            Picasso.get()
                    .load(url)
                    .into(
                            iconView,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    iconView.setMaxWidth(Math.round(DisplayUtils.dpToPx(150f, context)));
                                    iconView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    showFallbackIcon();
                                }
                            });
        } else {
            showFallbackIcon();
        }
    }

    /**
     * WALLPAPER_DETAIL records the set-wallpaper click and opens the paired or free theme. EXIT
     * finishes the activity. Other results and errors are ignored.
     */
    private void observeWallpaperResult() {
        wallpaperViewModel
                .observeResults()
                .as(autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        result -> {
                            if (ForgotApplyWallpaperViewModel.Result.WALLPAPER_DETAIL.equals(result)) {
                                OnboardingPrefs.setSetWallpaperClicked(getContext());
                                openNewTheme();
                            } else if (ForgotApplyWallpaperViewModel.Result.EXIT.equals(result)) {
                                getActivity().finish();
                            }
                        },
                        e -> {});
    }

    /**
     * Any non-null drawable counts, such as a vector or color drawable, except a BitmapDrawable
     * whose bitmap is null.
     */
    private boolean hasBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        boolean hasDrawable = drawable != null;
        if (hasDrawable && drawable instanceof BitmapDrawable) {
            hasDrawable = ((BitmapDrawable) drawable).getBitmap() != null;
        }
        return hasDrawable;
    }

    /**
     * KEYBOARD_DETAIL goes to the apply-keyboard screen, EXIT finishes the activity, and anything
     * else is ignored.
     */
    private void observeKeyboardResult() {
        keyboardViewModel
                .getResultStream()
                .as(autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        result -> {
                            if (ForgotApplyKeyboardViewModel.Result.KEYBOARD_DETAIL.equals(result)) {
                                ThemeActions.navigateTo(Screen.HomeApplyKeyboard);
                            } else if (ForgotApplyKeyboardViewModel.Result.EXIT.equals(result)) {
                                getActivity().finish();
                            }
                        },
                        e -> {});
    }

    /**
     * Loops the set by starting it again each time it ends. The flag is needed because cancelling
     * a running AnimatorSet also calls onAnimationEnd, which would otherwise restart it.
     */
    private static class LoopAnimatorListener extends AnimatorListenerAdapter {

        private AnimatorSet animatorSet;
        boolean cancelled = false;

        public LoopAnimatorListener(AnimatorSet animatorSet) {
            this.animatorSet = animatorSet;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            // The listener removes itself so a later start on the same set cannot trigger this
            // stale, cancelled listener.
            animatorSet.removeListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) animatorSet.start();
        }
    }
}
