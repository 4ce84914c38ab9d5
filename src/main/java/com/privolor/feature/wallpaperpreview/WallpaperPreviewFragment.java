/*
 * Hosts a LibGDX preview child fragment above a bottom sheet with two horizontal effect lists, one
 * for backgrounds and one for touch effects. A tap on a row goes through overlaySelectListener or
 * touchSelectListener. Depending on the effect, the listener starts a resource download, opens an
 * unlock prompt, or marks the row selected and pushes the effect to the preview. A pending effect
 * name and pending indices are shared between those listeners and the reward, unlock-dialog and
 * download callbacks, which later re-run the listener for the remembered index. Apply may first
 * charge gems or a video, then writes the two selected names into VfxConfig and posts an
 * ActionOptions event on the bus. Stream subscriptions are made in onResume and bound to the
 * lifecycle with AutoDispose.
 */
package com.privolor.feature.wallpaperpreview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.RewardedAdManager;
import com.privolor.app.ThemeFileUtils;
import com.privolor.data.AppAttrib;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.libgdx.EffectCatalog;
import com.privolor.feature.libgdx.EffectSpec;
import com.privolor.feature.libgdx.LibgdxPreviewFragment;
import com.privolor.feature.libgdx.VfxConfig;
import com.privolor.feature.shop.UnlockWithVideoDialog;
import com.privolor.feature.shop.UnlockWithVideoViewModel;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ActiveTab;
import com.privolor.feature.state.components.WallpaperApplyResult;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaper.helper.DownloadState;
import com.privolor.livewallpaper.helper.WallpaperDownloads;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.Screen;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * In this fragment we display a LibGDX fragment with one Touch-effect and one background VFX.
 * There is also a button, "Apply", which saves the selection to VfxConfig
 * and then requests the live wallpaper to be applied.
 */
public class WallpaperPreviewFragment extends BaseFragment {
    /**
     * Length in milliseconds of both rotations of the notch arrow.
     */
    private final int bottomMenuAnimationDuration = 100;
    private String shortName = "";
    private AppAttrib appAttrib;
    private boolean isAutoCreated;
    private View notchArrow;
    private BottomSheetBehavior bottomSheet;
    /**
     * Each list is built in catalog order, so a row's position matches its index in EffectCatalog.
     * Blank EMPTY rows are added after the real ones.
     */
    private List<EffectItem> overlayEffects = new ArrayList<>(), touchEffects = new ArrayList<>();
    private VfxAdapter overlayAdapter, touchAdapter;
    private RotateAnimation expandAnimation, collapseAnimation;
    private RecyclerView overlayList, touchList;
    private View hintBackground;
    private ImageView hintImage;
    private AnimationDrawable hintAnimation;
    /**
     * These are indices into EffectCatalog.backgroundEffects and touchEffects. restoreSelection
     * may replace them before the lists are built, so the restored rows show as selected.
     */
    private int selectedOverlayIndex = 0, selectedTouchLeftIndex = 0; // initial selection
    /**
     * These hold the row that is waiting for a download or an unlock. resetLockedEffects treats 0
     * as "nothing pending" and resets the index to 0 after using it.
     */
    private int pendingOverlayIndex = 0, pendingTouchIndex = 0;
    private MainViewModel mainViewModel;
    private RewardedAdViewModel sharedViewModel;
    private UnlockWithVideoViewModel unlockViewModel;
    private Disposable hintTimer;
    /**
     * Set only when the preview child is created, which happens when there is no saved state. If
     * it stays null, onResume skips the renderer touch subscription.
     */
    private Observable<MotionEvent> rendererEvents;
    /**
     * While this is true, startEffectDownload only shows a toast. It is cleared when the download
     * reports an error or completes.
     */
    private boolean downloadInProgress;
    private com.privolor.helper.EventLogger wallpaperHelper;
    /**
     * Set by rewardListener and read in onResume. There it is cleared before the reward is
     * processed, so one reward is handled once.
     */
    private boolean rewardGranted = false;
    private RewardedAdManager rewardedAdManager;
    private final AndroidLifecycleScopeProvider lifecycleScope = AndroidLifecycleScopeProvider.from(this);
    /**
     * Time of the last progress toast, used to show at most one every 2500 ms.
     */
    private long lastToastTime;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_wallpaper_preview;
    }

    /**
     * Rotates the notch arrow: a collapsed sheet runs 0 to 180 degrees, an expanded sheet runs 180
     * to 359.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                notchArrow.startAnimation(expandAnimation);
            else if (newState == BottomSheetBehavior.STATE_EXPANDED)
                notchArrow.startAnimation(collapseAnimation);
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * The equality check runs before clamping. An index past the catalog, such as one of the two
     * EMPTY rows at the end of overlayEffects, becomes 0 and still goes through even when 0 is
     * already selected.
     */
    private final Consumer<Integer> overlaySelectListener = lastIndex -> {
        if (lastIndex == selectedOverlayIndex)
            return;

        if (lastIndex < 0)
            lastIndex = 0;
        if (lastIndex >= EffectCatalog.backgroundEffects.length)
            lastIndex = 0;

        EffectSpec effect = EffectCatalog.backgroundEffects[lastIndex];
        Context context = requireContext();
        // A missing package starts the shared VFX download instead of applying the effect. The
        // index is saved so downloadStateListener can call this listener again when the download
        // completes.
        boolean ready = WallpaperDownloads.hasPackage(context, effect.folder);
        if (!ready) {
            pendingOverlayIndex = lastIndex;
            startEffectDownload(context);
            return;
        }

        // For a locked effect, the name and index are saved first. The unlock paths in
        // registerUnlockWithVideoObserver and onRewardedVideoCompleted read them later to unlock
        // and reselect this row.
        boolean premium = com.privolor.config.prefs.AppPreferences.isPremiumPurchased(getContext());
        if (! premium) {
            boolean locked = VfxLockManager.isLocked(context, effect);
            if (locked) {
                pendingVfxName = effect.name;
                pendingOverlayIndex = lastIndex;
                showUnlockWithVideoPrompt();

                wallpaperHelper.logVfxClickLocked(effect.name);
                return;
            }
        }

        // lastIndex has already been clamped below the catalog length, so the shared EMPTY rows
        // are only ever set to unselected here.
        for (int i = 0; i < overlayEffects.size(); ++i) {
            EffectItem eff = overlayEffects.get(i);
            if ((i == lastIndex) != eff.selected)
                eff.selected = (i == lastIndex);
        }
        overlayAdapter.notifyDataSetChanged();
        selectedOverlayIndex = lastIndex;

        // The background effect replaces the current one in the preview through
        // setBackgroundEffect.
        applyLibgdxEffect(effect);
    };

    /**
     * Follows the same steps as overlaySelectListener, with touchEffects having one EMPTY row. It
     * differs only in calling addEffect and in offering the swipe hint for any index above 0.
     */
    private final Consumer<Integer> touchSelectListener = lastIndex -> {
        if (lastIndex == selectedTouchLeftIndex)
            return;

        if (lastIndex < 0)
            lastIndex = 0;
        if (lastIndex >= EffectCatalog.touchEffects.length)
            lastIndex = 0;

        EffectSpec effect = EffectCatalog.touchEffects[lastIndex];
        Context context = requireContext();
        boolean ready = WallpaperDownloads.hasPackage(context, effect.folder);
        if (!ready) {
            pendingTouchIndex = lastIndex;
            startEffectDownload(context);
            return;
        }

        boolean premium = com.privolor.config.prefs.AppPreferences.isPremiumPurchased(getContext());
        if (! premium) {
            boolean locked = VfxLockManager.isLocked(context, effect);
            if (locked) {
                pendingVfxName = effect.name;
                pendingTouchIndex = lastIndex;
                showUnlockWithVideoPrompt();

                wallpaperHelper.logVfxClickLocked(effect.name);
                return;
            }
        }

        for (int i = 0 ;i < touchEffects.size(); ++i) {
            EffectItem eff = touchEffects.get(i);
            if ((i == lastIndex) != eff.selected)
                eff.selected = (i == lastIndex);
        }
        touchAdapter.notifyDataSetChanged();
        selectedTouchLeftIndex = lastIndex;
        showLibgdxEffect(effect);
        if (lastIndex > 0)
            maybeShowSwipeHint();
    };

    /**
     * Stores without a WallpaperApplyResult are left untouched. Any store that has one is marked
     * consumed whether it succeeded or not, so the hasConsumed filter in onResume drops it if the
     * stream delivers it again.
     */
    private final Consumer<ComponentStore> applyStateListener = componentStore -> {
        if (!componentStore.has(WallpaperApplyResult.class)) {
            return;
        }

        if (componentStore.<WallpaperApplyResult>get(WallpaperApplyResult.class).succeeded) {
            mainViewModel.navigateTo(Screen.MainPager);
            mainViewModel.emitScreenState(ComponentStore.of(ActiveTab.appliedTab()));
        }
        componentStore.markConsumed();
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first two view models are scoped to the activity and shared with it. unlockViewModel
        // is scoped to this fragment.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        sharedViewModel = ViewModelProviders.of(getActivity()).get(RewardedAdViewModel.class);
        unlockViewModel = ViewModelProviders.of(this).get(UnlockWithVideoViewModel.class);
        wallpaperHelper = new com.privolor.helper.EventLogger(getContext());

        // The ad starts loading here, so it may already report isLoaded when the user presses the
        // positive button of the unlock dialog. rewardListener only sets a flag, and the reward
        // itself is handled in onResume.
        rewardedAdManager = sharedViewModel.getUnlockVfxAd();
        rewardedAdManager.getRewardLiveData().observe(this, rewardListener);
        rewardedAdManager.loadAd();

        // When there are no arguments, isAutoCreated stays false.
        if (getArguments() != null)
            isAutoCreated = getArguments().getBoolean("arg_wallpaper_is_autocreated", false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * AutoDispose disposes these subscriptions at the lifecycle event matching onResume, which is
     * onPause. Subscribing again on each resume therefore does not stack listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerUnlockWithVideoObserver();
        overlayAdapter.getClickSubject().as(AutoDispose.autoDisposable(lifecycleScope)).subscribe(overlaySelectListener, errorListener);
        touchAdapter.getClickSubject().as(AutoDispose.autoDisposable(lifecycleScope)).subscribe(touchSelectListener, errorListener);
        mainViewModel.getScreenStateStream()
                .filter((Predicate<ComponentStore>) componentStore -> !componentStore.hasConsumed())
                .as(AutoDispose.autoDisposable(lifecycleScope))
                .subscribe(applyStateListener, errorListener);

        if (rendererEvents != null)
            rendererEvents.observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(lifecycleScope))
                    .subscribe(rendererTouchListener, errorListener);

        // This handles a reward flagged by rewardListener while the fragment was away.
        if (rewardGranted) {
            rewardGranted = false;
            onRewardedVideoCompleted();
        }
        UiEvents.logFlurryEvent(UiEvents.screenEffects);
    }

    /**
     * The preview child is created only on a first creation. restoreSelection runs here, before
     * setupLists, so buildEffectLists marks the restored indices as selected.
     */
    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            LibgdxPreviewFragment libgdxFragment =
                    LibgdxPreviewFragment.newInstance(getWallpaperPackageName(), isAutoCreated);
            rendererEvents = libgdxFragment.getTouchEvents();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Both applyLibgdxEffect and showLibgdxEffect look up the child by this tag.
            transaction.replace(R.id.wp_preview_renderer, libgdxFragment, "LibgdxPreviewFragment");
            transaction.commit();
            restoreSelection();
        }

        View bottomMenu = rootView.findViewById(R.id.bottom_sheet_vfx_list);
        View bottomMenuShowButton = rootView.findViewById(R.id.bs_vfx_btn_show);
        TextView applyButton = rootView.findViewById(R.id.wp_preview_apply);
        View backButton = rootView.findViewById(R.id.wp_preview_back);
        notchArrow = rootView.findViewById(R.id.bs_vfx_notch_arrow);
        hintImage = (ImageView) rootView.findViewById(R.id.wp_preview_hint);
        hintBackground = rootView.findViewById(R.id.wp_preview_hint_bg);
        hintBackground.setVisibility(View.GONE);

        bottomSheet = BottomSheetBehavior.from(bottomMenu);
        // The sheet starts expanded, and sheetCallback drives the arrow from then on.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.setBottomSheetCallback(sheetCallback);
        bottomMenuShowButton.setOnClickListener(v -> {
            toggleBottomSheet();
        });

        applyButton.setOnClickListener(v -> {
            onApplyClicked();
        });
        backButton.setOnClickListener(v -> {
            navigateUp();
        });
        // For auto-created themes this replaces the Apply listener. The copy has to run first,
        // because applySelectionToLibgdx writes into the downloadedThemes folder that the copy
        // fills. onApplyClicked still runs if the copy fails.
        if (isAutoCreated) {
            applyButton.setText("Save & Apply");
            applyButton.setOnClickListener(v -> {
                copyThemeAndFinish();
                onApplyClicked();
            });
        }

        // Both rotations turn around the view centre. fillAfter keeps the arrow at its final
        // angle.
        expandAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(bottomMenuAnimationDuration);
        expandAnimation.setFillAfter(true);
        collapseAnimation = new RotateAnimation(180.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(bottomMenuAnimationDuration);
        collapseAnimation.setFillAfter(true);

        setupLists(rootView);
        hideParticleViews(rootView);

        // askForPayment uses shortName and appAttrib. If the lookup finds nothing, appAttrib is
        // null and askForPayment retries it.
        shortName = AppInstallUtils.getShortName(getWallpaperPackageName());
        appAttrib = ReadTopNewJson.GetInstance().getAppAttribByShortname(shortName);

        wallpaperHelper.logScreenEffectsShown(shortName);
    }

    /**
     * Hides five buttons from the layout. None of them gets a listener in this class.
     */
    private void hideParticleViews(View rootView) {
        View btnApplyBg = rootView.findViewById(R.id.wp_preview_next_particle_bg);
        View btnApplyWidget = rootView.findViewById(R.id.wp_preview_next_particle_touch);
        View btnDownloadBg = rootView.findViewById(R.id.wp_preview_load_bg_particle);
        View btnDownloadWidget = rootView.findViewById(R.id.wp_preview_load_touch_particle);
        View btnDeleteDir = rootView.findViewById(R.id.wp_preview_delete_vfx_dir);

        btnDownloadBg.setVisibility(View.GONE);
        btnDownloadWidget.setVisibility(View.GONE);
        btnApplyBg.setVisibility(View.GONE);
        btnApplyWidget.setVisibility(View.GONE);
        btnDeleteDir.setVisibility(View.GONE);
    }

    /**
     * The lists are filled before the adapters are created. Each adapter holds the same list that
     * the select listeners change, so notifyDataSetChanged shows those changes.
     */
    private void setupLists(View rootView) {
        overlayList = (RecyclerView) rootView.findViewById(R.id.bs_vfx_overlay_list);
        touchList = (RecyclerView) rootView.findViewById(R.id.bs_vfx_touch_list);

        buildEffectLists();
        Context context = getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);

        overlayList.setLayoutManager(layoutManager);
        touchList.setLayoutManager(layoutManager2);

        overlayAdapter = new VfxAdapter(context, overlayEffects);
        touchAdapter = new VfxAdapter(context, touchEffects);

        overlayList.setAdapter(overlayAdapter);
        touchList.setAdapter(touchAdapter);
    }

    /**
     * A copy failure is logged and swallowed, and the steps after it are skipped so the source
     * folder is kept.
     */
    private void copyThemeAndFinish() {
        /**
         * copy the autocreated theme files to downloadedThemes
         */
        String packageName = getWallpaperPackageName();
        // Source and destination are the per-package folders under autocreatedThemes and
        // downloadedThemes.
        File from = ThemeFileUtils.getFilesSubdir(requireContext(), "autocreatedThemes//" + packageName);
        File to = ThemeFileUtils.getFilesSubdir(requireContext(), "downloadedThemes//" + packageName);
        try {
            ImageUtils.copyDirectory(from, to);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashReporter.logException(e);
            } catch (Exception ignored) {}
            return;
        }
        // After a successful copy, the installed-wallpaper repository is refreshed and a
        // PackageRemovedEvent for this package is posted. Only then is the autocreated folder
        // deleted.
        com.privolor.app.InstalledWallpaperRepository.getInstance().refreshInstalled("added new theme ");
        BusUtils.getBus().post(new ApkStatusListener.PackageRemovedEvent(packageName));

        // delete autocreatedTheme dir
        com.privolor.app.ThemeFolderManager.getInstance().deleteThemeFolder(requireContext(), packageName,
                shortName, "autocreatedThemes/");
    }

    /**
     * Locked flags are read once, here. Later unlocks change them directly in resetLockedEffects.
     * With N background effects, overlayEffects ends up with N+2 rows, where rows N and N+1 are
     * the shared EMPTY instance.
     */
    private void buildEffectLists() {
        Context context = getContext();
        int i = -1;
        for (EffectSpec effect : EffectCatalog.backgroundEffects) {
            ++i;
            EffectItem e = new EffectItem();
            e.effect = effect;
            e.selected = (selectedOverlayIndex == i);
            e.locked = VfxLockManager.isLocked(context, effect);
            overlayEffects.add(e);
        }
        overlayEffects.addAll(Collections.nCopies(2, EffectItem.EMPTY));

        i = -1;
        for (EffectSpec effect : EffectCatalog.touchEffects) {
            ++i;
            EffectItem e = new EffectItem();
            e.effect = effect;
            e.selected = (selectedTouchLeftIndex == i);
            e.locked = VfxLockManager.isLocked(context, effect);
            touchEffects.add(e);
        }

		touchEffects.addAll(Collections.nCopies(1, EffectItem.EMPTY));
    }

    /**
     * Saves the selected background and touch effects to the VfxConfig
     * of the downloaded theme, where libgdx reads them.
     */
    private void applySelectionToLibgdx() {
        // The current selection indices are used directly as catalog indices.
        EffectSpec effect1 = EffectCatalog.backgroundEffects[selectedOverlayIndex];
        EffectSpec effect2 = EffectCatalog.touchEffects[selectedTouchLeftIndex];
        VfxConfig vfxSettings = new VfxConfig();
        vfxSettings.path = effect1.name;
        vfxSettings.alternatePath = effect2.name;
        vfxSettings.save(getDownloadedThemePath());
    }

    private String getDownloadedThemePath() {
        File destFile = ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/");
        return new File(destFile, getWallpaperPackageName()).getAbsolutePath();
    }

    /**
     * try to apply the wallpaper or ask for payment
     */
    private void onApplyClicked() {
        // With fifthFlag off, apply goes straight through. With it on, the short name must be in
        // the purchased list, or payment is asked for first.
        if (OnboardingSplitConfig.fetch().fifthFlag) {
            // This holds the short name, which is what the purchased list stores.
            String packageName = AppInstallUtils.getShortName(getWallpaperPackageName());
            if (OnboardingPrefs.getPurchasedWlpShortnames(requireContext()).contains(packageName)) {
                applyAndFinish();
            } else {
                askForPayment();
            }
        } else {
            applyAndFinish();
        }
    }

    /**
     * Saves the selection, logs both effect names, then posts ActionOptions on the bus with the
     * package name as title and isAutoCreated as the visible flag.
     */
    private void applyAndFinish() {
        applySelectionToLibgdx();
        wallpaperHelper.logVfxClickApply(
            EffectCatalog.backgroundEffects[selectedOverlayIndex].name,
            EffectCatalog.touchEffects[selectedTouchLeftIndex].name);

        BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
        builder.setTitle(getWallpaperPackageName());
        builder.setVisible(isAutoCreated);
        BusUtils.getBus().post(builder.build());
    }

    /**
     * Reads from the autocreated folder for auto-created themes. applySelectionToLibgdx, however,
     * always saves under downloadedThemes.
     */
    private String getThemePath() {
        String themeType = isAutoCreated ? "autocreatedThemes/" : "downloadedThemes/";
        File destFile = ThemeFileUtils.getFilesSubdir(getContext(), themeType);
        return new File(destFile, getWallpaperPackageName()).getAbsolutePath();
    }

    /**
     * Each index is replaced only when the config holds that path, otherwise it keeps its current
     * value.
     */
    private void restoreSelection() {
        VfxConfig config = VfxConfig.load(getThemePath());
        if (config.hasPath()) {
            selectedOverlayIndex = EffectCatalog.backgroundIndex(config.path);
        }
        if (config.hasAlternatePath()) {
            selectedTouchLeftIndex = EffectCatalog.touchIndex(config.alternatePath);
        }
    }

    /**
     * The dialog goes into the child fragment manager under the same tag that
     * showUnlockWithVideoDialog uses.
     */
    private void showUnlockWithVideoPrompt() {
        UnlockWithVideoDialog dialog = UnlockWithVideoDialog.newInstanceWithLayout(
                R.layout.dialog_unlock_with_video_split24,
                R.string.vfx_watch_video_to_unlock,
                false);
        dialog.show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }


    /**
     * Callers check that hintAnimation is non-null before this runs. Disposing the timer stops a
     * scheduled stop from running a second time.
     */
    private void stopHintAnimation() {
        hintAnimation.stop();
        hintImage.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);
        if (hintTimer != null && !hintTimer.isDisposed())
            hintTimer.dispose();
    }

    /**
     * A non-empty value makes onRewardedVideoCompleted unlock this effect. Otherwise the reward
     * buys the wallpaper.
     */
    private String pendingVfxName;
    /**
     * Checks in order. A matching rewarded short name, or an image item, is recorded as purchased
     * and applied. Otherwise appAttrib is looked up again if needed and its price picks the
     * dialog. If no item is found at all, the event is logged and the wallpaper is applied anyway.
     */
    private void askForPayment() {
        String rewardShortname = RewardUtils.getRewardedShortname(getContext());
        if (StringUtils.isNotEmpty(rewardShortname) && shortName.equals(rewardShortname)) {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), shortName);
            applyAndFinish();
            return;
        }

        if (appAttrib == null) {
            shortName = AppInstallUtils.getShortName(getWallpaperPackageName());
            appAttrib = ReadTopNewJson.GetInstance().getAppAttribByShortname(shortName);
        }
        if (appAttrib != null) {
            if (appAttrib.isImage()) {
                OnboardingPrefs.addPurchasedWlpShortname(requireContext(), shortName);
                applyAndFinish();
                return;
            }
            // A price of exactly 30 opens the video dialog. Any other price, including 0, opens
            // the gem dialog.
            if (appAttrib.price == 30) {
                showUnlockWithVideoDialog();
            } else {
                showCanPurchaseDialog();
            }
            return;
        }

        // just apply if the appAttrib item is not found
        CrashReporter.log("WallpaperPreviewFrag", "askForPayment() appAttrib not found: "+shortName+" from "+getWallpaperPackageName());
        applyAndFinish();
    }

    private void navigateUp() {
        BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
    }

    /**
     * Any state other than expanded, including dragging or settling, leads to expanding the sheet.
     */
    private void toggleBottomSheet() {
        boolean menuVisible = (BottomSheetBehavior.STATE_EXPANDED == bottomSheet.getState());
        if (menuVisible)
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The running check stops a second tap from restarting the hint. The run lasts five times one
     * cycle: a 700 ms cycle gives a 3500 ms delay on the computation scheduler, after which the
     * stop runs back on the main thread.
     */
    private void playSwipeHintAnimation() {
        if (hintAnimation != null && hintAnimation.isRunning())
            return;

        Context context = getContext();
        hintImage.setBackgroundResource(R.drawable.animation_swipe_hint);
        hintImage.setVisibility(View.VISIBLE);
        hintBackground.setVisibility(View.VISIBLE);
        hintAnimation = (AnimationDrawable) hintImage.getBackground();

        // 5 times
        int duration = AppHelper.getAnimationDuration(hintAnimation) * 5;
        hintAnimation.start();
        hintTimer = Completable.complete()
                .delay(duration, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    stopHintAnimation();
                    // Only a normal end marks the hint complete, so maybeShowSwipeHint skips it
                    // from then on. An error only stops it, and so does a touch through
                    // rendererTouchListener.
                    com.privolor.config.prefs.AppPreferences.setVfxTouchHintComplete(context, true);
                }, throwable -> stopHintAnimation());
    }

    /**
     * Executing pending transactions makes the child committed in onViewCreated findable. If the
     * tag does not resolve to a LibgdxPreviewFragment, the effect is silently dropped.
     */
    private void applyLibgdxEffect(EffectSpec effect) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag("LibgdxPreviewFragment");
        if (fragment instanceof LibgdxPreviewFragment) {
            ((LibgdxPreviewFragment) fragment).setBackgroundEffect(effect);
        }
    }

    /**
     * Same lookup as applyLibgdxEffect, but the touch effect is passed to addEffect.
     */
    private void showLibgdxEffect(EffectSpec effect) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag("LibgdxPreviewFragment");
        if (fragment instanceof LibgdxPreviewFragment) {
            ((LibgdxPreviewFragment) fragment).addEffect(effect);
        }
    }

    /**
     * Any touch on the renderer ends a running hint without marking it complete.
     */
    private final Consumer<MotionEvent> rendererTouchListener = motionEvent -> {
        if (hintAnimation != null && hintAnimation.isRunning())
            stopHintAnimation();
    };
    private void maybeShowSwipeHint() {
        boolean skipHint = com.privolor.config.prefs.AppPreferences.isVfxTouchHintComplete(getContext());
        if (!skipHint)
            playSwipeHintAnimation();
    }

    /**
     * the listener flags a completed rewarded video; onRewardedVideoCompleted
     * then resets the lock of the last selected effect
     */
    private Observer<RewardItem> rewardListener = rewardItem -> rewardGranted = true;
    /**
     * Called from onResume after a reward. An empty pendingVfxName means the video paid for the
     * wallpaper itself, so it is recorded as purchased and applied.
     */
    private void onRewardedVideoCompleted() {
        if (StringUtils.isNotEmpty(pendingVfxName)) {
            resetLockedEffects(pendingVfxName);
            wallpaperHelper.logVfxUnlocked(pendingVfxName);
        } else {
            OnboardingPrefs.addPurchasedWlpShortname(requireContext(), shortName);
            applyAndFinish();
        }
    }

    /**
     * The stored unlock must come first. The listener re-run below calls VfxLockManager.isLocked
     * again and would reopen the prompt if the stored flag were still true. Each index above 0 is
     * unlocked in the list, refreshed, reselected and reset to 0. Exceptions from the re-run are
     * ignored.
     */
    private void resetLockedEffects(String pendingVfxName) {
        VfxLockManager.unlock(getContext(), pendingVfxName);
        if (pendingOverlayIndex > 0) {
            overlayEffects.get(pendingOverlayIndex).locked = false;
            overlayAdapter.notifyItemChanged(pendingOverlayIndex);
            try {
                overlaySelectListener.accept(pendingOverlayIndex);
            } catch (Exception ignored) {
            }
            pendingOverlayIndex = 0;
        }
        if (pendingTouchIndex > 0) {
            touchEffects.get(pendingTouchIndex).locked = false;
            touchAdapter.notifyItemChanged(pendingTouchIndex);
            try {
                touchSelectListener.accept(pendingTouchIndex);
            } catch (Exception ignored) {
            }
            pendingTouchIndex = 0;
        }
    }

    /**
     * Returns "" when there are no arguments or the key is absent. The Bundle default covers a
     * stored null.
     */
    private String getWallpaperPackageName() {
        if (getArguments() == null)
            return "";

        if (!getArguments().containsKey("arg_wallpaper_packagename"))
            return "";

        return getArguments().getString("arg_wallpaper_packagename", "");
    }

    /**
     * Errors from every subscription that uses this listener are dropped.
     */
    private final Consumer<Throwable> errorListener = throwable -> {};
    /**
     * States that arrive while the fragment is not resumed are ignored. On completion both
     * listeners re-run with their pending indices. A listener whose pending index equals its
     * current selection returns at once, so pendingOverlayIndex 3 with the overlay at 0 selects
     * row 3.
     */
    private final Consumer<DownloadState> downloadStateListener = downloadState -> {
        if (! getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        final Context context = getContext();
        if (downloadState.isError()) {
            Toast.makeText(context, "Error downloading resources. Please try again.", Toast.LENGTH_LONG).show();
            downloadInProgress = false;
        }
        if (downloadState.isComplete()) {
            Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
            downloadInProgress = false;
            overlaySelectListener.accept(pendingOverlayIndex);
            touchSelectListener.accept(pendingTouchIndex);
        }
        // Progress toasts are throttled. With the last toast at 1000 ms, a 50% update at 3000 ms
        // is dropped and one at 3600 ms is shown.
        if (downloadState.isInProgress() && downloadState.progress > 0) {
            String progressToast = "Download progress " + downloadState.progress +"%";
            if (System.currentTimeMillis() - lastToastTime > 2500) {
                Toast.makeText(context, progressToast, Toast.LENGTH_SHORT).show();
                lastToastTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * A tap during a download only shows a toast. The caller has already stored its pending index,
     * though, so the most recent tap is the one re-run on completion.
     */
    private void startEffectDownload(Context context) {
        if (downloadInProgress) {
            Toast.makeText(context, "Download in progress", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "Downloading effects resources...", Toast.LENGTH_SHORT).show();
        downloadInProgress = true;
        WallpaperDownloads.downloadVfx(context)
            .subscribe(downloadStateListener, throwable -> {});
    }

    /**
     * handle the buttons of the "watch a video to unlock the effect" dialog
     */
    private void registerUnlockWithVideoObserver() {
        // On the positive button, a loaded ad is shown and its reward arrives through
        // rewardListener. If no ad is loaded, the pending effect is unlocked at once. On skip-ad,
        // gems are spent only when a pending effect exists and the balance covers spendCooldown,
        // and nothing happens otherwise.
        unlockViewModel.getResults()
                .subscribeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (UnlockWithVideoViewModel.Result.BUTTON_POSITIVE.equals(result)) {
                        if (rewardedAdManager.isLoaded())
                            rewardedAdManager.show(getActivity());
                        else {
                            resetLockedEffects(pendingVfxName);
                        }
                    } else if (UnlockWithVideoViewModel.Result.BUTTON_SKIP_AD.equals(result)) {
                        if (StringUtils.isNotEmpty(pendingVfxName)) {
                            GemManager gemManager = GemManager.getInstance(getContext());
                            boolean canUnlock = gemManager.getBalance() >= GemManager.spendCooldown;
                            if (canUnlock) {
                                gemManager.changeBalance(-GemManager.spendCooldown, GemManager.SpentCreditsContentType.Vfx_Unlock);
                                resetLockedEffects(pendingVfxName);
                            }
                        }
                    }
                }, throwable -> {});
    }

    /**
     * Positive: if the balance covers the price, any price above 0 is deducted (balance 50 and
     * price 40 leave 10), then the wallpaper is recorded and applied. If not, a not-enough-gems
     * dialog offers the shop. The negative button does nothing.
     */
    private void showCanPurchaseDialog() {
        com.privolor.ui.ThemeActions.showUnlockWithGemsDialog(getContext(), appAttrib.title, appAttrib.price,
                () -> { // positive
                    if (GemManager.getInstance(getContext()).getBalance() >= appAttrib.price) {
                        if (appAttrib.price > 0)
                            GemManager.getInstance(getContext())
                                    .changeBalance(-appAttrib.price, GemManager.SpentCreditsContentType.livewallpaper, appAttrib.shortname);
                        OnboardingPrefs.addPurchasedWlpShortname(requireContext(), shortName);
                        applyAndFinish();
                    } else {
                        com.privolor.ui.ThemeActions.showNotEnoughGemsDialog(requireContext(), appAttrib.price, () -> {
                            com.privolor.ui.ThemeActions.openShop(getChildFragmentManager());
                        });
                    }
                }, () -> {});
    }

    /**
     * The dialog is built from the wallpaper title. A completed video reaches
     * onRewardedVideoCompleted, which records the purchase when pendingVfxName is empty.
     */
    private void showUnlockWithVideoDialog() {
        UnlockWithVideoDialog dialog = UnlockWithVideoDialog.newInstanceForShortname(appAttrib.title);
        dialog.show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }
}
