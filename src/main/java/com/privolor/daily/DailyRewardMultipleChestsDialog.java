/*
 * Runs a full-screen chest-picking reward screen hosted inside a RewardParentDialog. The chest
 * grid's adapter reports each outcome through ChestListener, and those callbacks count opened
 * chests, credit gems, start wallpaper downloads and finally record the claim. Picking a chest
 * asks the user to watch a rewarded video. The reward is only flagged by a LiveData observer and
 * is turned into a chest request in onResume. Shared fields (dailyRewardAvailable, chestsOpened,
 * chestsClaimed, selectedChest) decide whether back, close, the reward tab or destruction leave at
 * once, ask for confirmation, or record a partial claim.
 */
package com.privolor.daily;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.RewardedAdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.data.AppAttrib;
import com.privolor.feature.config.DailyRewardDialogConfig;
import com.privolor.feature.shop.UnlockWithVideoViewModel;
import com.privolor.feature.shop.variants.ShopVariant3Fragment;
import com.privolor.ftue.FtueStepStore;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperApplyHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.activity.RewardedAdViewModel;
import com.privolor.ui.ThemeActions;
import com.privolor.utils.BusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DailyRewardMultipleChestsDialog extends DialogFragment implements RewardChestAdapter.ChestListener {
    private TextView titleText, subtitleText, gemInventoryAmount, rewardTab;
    private RecyclerView chestsList;
    private RewardChestAdapter chestAdapter;
    private ViewGroup adContainer;
    private View closeButton;
    private GemManager gemManager;
    /**
     * Read once from RewardPrefs in onViewCreated. When false, chestsClaimed is also set so that
     * no exit path asks for confirmation.
     */
    private boolean dailyRewardAvailable;
    private MainViewModel mainViewModel;
    private RewardedAdViewModel activityViewModel;
    private RewardViewModel dailyRewardViewModel;
    private RewardedAdManager rewardedAdManager;
    private boolean rewardedVideoCompleted = false;
    /**
     * Incremented by every outcome callback (gems, empty, wallpaper), so it equals the number of
     * chests revealed since the view was created.
     */
    private int chestsOpened;
    private boolean chestsClaimed = false;
    /**
     * -1 until onChestSelected stores the tapped position, which onRewardedVideoCompleted then
     * requests.
     */
    private int selectedChest = -1;

    /**
     * Only sets a flag; the chest is requested later in onResume, once the dialog is in the
     * foreground again.
     */
    private final Observer<RewardItem> rewardObserver = reward -> rewardedVideoCompleted = true;

    private void displayAd(NativeAdHolder2 adData) {
        if (adData==null || adData.isEmpty || !isAdded() || getContext()==null) {
            return;
        }

        if (adData.hasAdMobAd()) {
            displayAdmobNative(adData.adMobAd);
        }
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        // Uses the chest-screen ad layout, then replaces whatever the container held before.
        View adView = new NativeAdRenderer(getContext()).inflate(nativeAd,
                R.layout.admob_native_daily_reward_multiple_chests);

        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showRemainingChestsDialog() {
        // The count is clamped so the message never shows zero or a negative number. For example,
        // 1 opened gives 2 remaining, and 4 opened gives 1.
        int remainingChests = 3 - chestsOpened;

        if (remainingChests<=0) {
            remainingChests = 1;
        }

        ThemeActions.showConfirmDialog(getContext(),
                getString(R.string.drmc_dialog_chests_remaining_title, remainingChests),
                getString(R.string.drmc_dialog_chests_remaining_message),
                getString(R.string.drmc_dialog_chests_remaining_pos),
                (dialog, which) -> {
                    if (dialog!=null) { dialog.dismiss(); }

                    // Confirming leaving records the claim exactly as onDestroy and claimChest do:
                    // reset the flag, post the DailyReward bus event, refresh the main view model,
                    // then close the parent.
                    chestsClaimed = true;
                    RewardPrefs.getInstance(getContext()).resetClaim();
                    BusUtils.getBus().post(ShopVariant3Fragment.ClaimedRewardType.DailyReward);
                    mainViewModel.updateDailyReward();

                    if (getParentFragment()!=null) {
                        ((RewardParentDialog)getParentFragment()).dismissDialog();
                    }
                },
                getString(R.string.drmc_dialog_chests_remaining_neg),
                (dialog, which) -> {
                    if (dialog!=null) { dialog.dismiss(); }
                }
        );
    }

    private void showRewardedChestDialog() {
        ThemeActions.showConfirmDialog(getContext(),
                null,
                getString(R.string.drmc_dialog_rewarded_chest_message),
                getString(R.string.drmc_dialog_rewarded_chest_pos),
                (dialog, which) -> {
                    if (dialog!=null) { dialog.dismiss(); }

                    // watching video
                    if (rewardedAdManager.isLoaded()) {
                        rewardedAdManager.show(getActivity());
                    }
                },
                null,
                (dialog, which) -> {
                    if (dialog!=null) { dialog.dismiss(); }
                }
        );
    }

    private void onRewardedVideoCompleted() {
        // Asks the adapter to open the chest tapped before the video. This depends on
        // selectedChest still holding that position.
        chestAdapter.requestChest(selectedChest);
    }

    // -----------------------------------------------------
    // Fragment lifecycle
    // -----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = requireActivity();
        mainViewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
        activityViewModel = ViewModelProviders.of(activity).get(RewardedAdViewModel.class);
        dailyRewardViewModel = ViewModelProviders.of(activity).get(RewardViewModel.class);

        // Creates the fragment-scoped view model without keeping a reference to it.
        ViewModelProviders.of(this).get(UnlockWithVideoViewModel.class);

        rewardedAdManager = activityViewModel.getChestAd();
        // Observed with this fragment as owner, so a reward is delivered only while the fragment
        // is at least started. A reward that arrives while it is stopped is delivered on restart,
        // before onResume runs.
        rewardedAdManager.getRewardLiveData().observe(this, rewardObserver);
        rewardedAdManager.loadAd();

        gemManager = GemManager.getInstance(activity);

        // Sets the full-screen theme that onCreateDialog reads through getTheme().
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back is intercepted only while today's reward is available, unclaimed, and 1 or 2 chests
        // have been opened. At 0 opened or at 3 or more opened, the dialog closes normally.
        return new Dialog(requireActivity(), this.getTheme()){
            @Override
            public void onBackPressed() {
                if (dailyRewardAvailable && !chestsClaimed && chestsOpened>0 && chestsOpened<3) {
                    showRemainingChestsDialog();
                    return;
                }

                super.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            // The window may be null, so each window call is guarded.
            if (getDialog().getWindow()!=null) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // The chest layout is chosen by DailyRewardDialogConfig, so any layout it returns must
        // contain every view id looked up in onViewCreated.
        int layoutId = DailyRewardDialogConfig.fetch().chestLayoutId;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same condition as the back handler: if the dialog goes away after opening some
        // but not all of the first three chests without confirming, today's reward is still
        // recorded as claimed.
        if (dailyRewardAvailable && !chestsClaimed && chestsOpened>0 && chestsOpened<3) {
            chestsClaimed = true;
            RewardPrefs.getInstance(getContext()).resetClaim();
            BusUtils.getBus().post(ShopVariant3Fragment.ClaimedRewardType.DailyReward);
            mainViewModel.updateDailyReward();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // chestAdapter is null when no view was ever created.
        if (chestAdapter!=null) {
            chestAdapter.cancelAnimations();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before acting, so one reward produces only one chest request.
        if (rewardedVideoCompleted) {
            rewardedVideoCompleted = false;
            onRewardedVideoCompleted();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        loadAd();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText = view.findViewById(R.id.title);
        subtitleText = view.findViewById(R.id.subtitle);
        chestsList = view.findViewById(R.id.chests);
        adContainer = view.findViewById(R.id.adView);
        closeButton = view.findViewById(R.id.close);
        gemInventoryAmount = view.findViewById(R.id.txtGemInventoryAmount);
        rewardTab = view.findViewById(R.id.rewardTab1);

        // Reset on every view creation, so a recreated view starts counting from zero.
        chestsOpened = 0;
        gemInventoryAmount.setText(gemManager.getBalance()+"");

        // The reward tab switches to the wheel directly only when the chests are already claimed
        // or none has been opened. Otherwise it first asks whether to leave the remaining chests.
        rewardTab.setOnClickListener(tab -> {
            RewardParentDialog parentFragment = (RewardParentDialog) getParentFragment();

            if (chestsClaimed) {
                if (parentFragment!=null) {
                    parentFragment.showWheel();
                }
            } else {
                if (chestsOpened==0) {
                    if (parentFragment != null) {
                        parentFragment.showWheel();
                    }
                } else {
                    showRemainingChestsDialog();
                }
            }
        });

        dailyRewardAvailable = RewardPrefs.getInstance(getContext()).isNeverClaimed();
        if (dailyRewardAvailable) {
            AnalyticsEvent.logWithActionAndLabel("Daily_Reward_Multiple_Chests",
                    "Show_Daily_Reward_Dialog", null);
        } else {
            chestsClaimed = true;
            showClaimedMessage();
            AnalyticsEvent.logWithActionAndLabel("Daily_Reward_Multiple_Chests",
                    "Show_Come_Back_Tomorrow", null);
        }

        // A theme is picked only when the reward is available. It may still be null if picking
        // fails or finds nothing.
        AppAttrib themeItem = dailyRewardAvailable ? pickRandomTheme() : null;
        chestAdapter = new RewardChestAdapter(requireContext(), this, dailyRewardAvailable, themeItem);
        // Three columns, so the first three chests fill one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 3);
        chestsList.setAdapter(chestAdapter);
        chestsList.setLayoutManager(gridLayoutManager);

        // Uses the same rule as the reward tab, but the direct action dismisses the parent instead
        // of switching to the wheel.
        closeButton.setOnClickListener(buttonClose -> {
            RewardParentDialog parentFragment = (RewardParentDialog)getParentFragment();

            if (chestsClaimed) {
                if (parentFragment != null) {
                    parentFragment.dismissDialog();
                }
            } else {
                if (chestsOpened == 0) {
                    if (parentFragment != null) {
                        parentFragment.dismissDialog();
                    }
                } else {
                    showRemainingChestsDialog();
                }
            }
        });

        // Tapping the balance closes the reward dialog and opens the shop from the activity's
        // fragment manager.
        gemInventoryAmount.setOnClickListener(i -> {
            if (getParentFragment()!=null) {
                ((RewardParentDialog)getParentFragment()).dismissDialog();
            }

            FragmentManager manager = requireActivity().getSupportFragmentManager();
            ThemeActions.openShop(manager, false);

        });

        // This subscription ends at onDestroyView, while the one made in onStart ends at onStop;
        // displayAdmobNative keeps only the newest ad view.
        loadAd();
    }

    private void claimChest(int gems) {
        AnalyticsEvent.logWithActionAndLabel("Daily_Reward_Multiple_Chests",
                "Click_Claim_Reward", null);

        RewardPrefs.getInstance(getContext()).resetClaim();
        BusUtils.getBus().post(ShopVariant3Fragment.ClaimedRewardType.DailyReward);

        // The gem hint is queued only when exactly six chests have been opened and gems were won.
        // For example, six chests totalling 40 gems store 40 as the pending amount and as the
        // hint's message argument.
        if (chestsOpened==6 && gems>0) {
            FtueStepStore.getInstance().setPendingGemAmount(getContext(), gems);
            Hint msg = Hint.ReceivedRewardGems;
            msg.withMessageArg(gems);
            FtueStepStore.getInstance().setPendingHint(getContext(), msg);
            BusUtils.getBus().post(Hint.ReceivedRewardGems);

            HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);
        }

        mainViewModel.updateDailyReward();
    }

    // -----------------------------------------------------
    // ChestListener callback
    // -----------------------------------------------------

    @Override
    public void onGemsWon(int gems) {
        chestsOpened++;
        // The third argument false selects a variant of changeBalance distinct from the
        // two-argument call used elsewhere; the balance text is re-read right after.
        gemManager.changeBalance(gems, GemManager.EarnedCreditsContentType.Daily_Reward, false);
        gemInventoryAmount.setText(gemManager.getBalance()+"");
    }

    @Override
    public void onEmpty() {
        chestsOpened++;
    }

    @Override
    public void onWallpaperWon(@NonNull AppAttrib theme) {
        chestsOpened++;

        // The package name is built from the short name: a short name of "abc" gives
        // "com.privolor.livewallpaper.abc".
        String packageName = "com.privolor.livewallpaper." + theme.shortname;
        WallpaperApplyHelper.downloadWallpaper(getContext(), packageName);
    }

    @Override
    public void onChestsFinished(int totalGems, @NonNull String wallpaperName) {
        // Set before claimChest so every exit path treats the screen as claimed from here on.
        chestsClaimed = true;
        claimChest(totalGems);
        // The adapter signals a no-wallpaper result with the name "nothing", compared
        // case-insensitively; any other name is shown in the win message.
        if (wallpaperName.toLowerCase().equals("nothing")){
            subtitleText.setText(getString(R.string.daily_reward_you_lose));
        }else
            subtitleText.setText(getString(R.string.daily_reward_you_win,wallpaperName));
        subtitleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.daily_chests_dialog_subtitle_claimed));
    }

    @Override
    public void onChestSelected(int position) {
        // The position is kept until the rewarded video finishes, because the chest is requested
        // only then.
        selectedChest = position;
        showRewardedChestDialog();
    }

    private void loadAd() {
        dailyRewardViewModel.observeChestAd()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::displayAd, throwable -> {});
    }

    private AppAttrib pickRandomTheme() {
        try {
            // lets pick in top 20 where price is > 30
            ArrayList<AppAttrib> top10 = new ArrayList<>();
            // subList(0, 20) throws when fewer than 20 themes exist; the catch below turns that
            // into null, so no theme is offered.
            List<AppAttrib> themes = ReadTopNewJson.GetInstance().newTheme.subList(0, 20);
            for (AppAttrib item : themes) {
                if (item.price > 30)
                    top10.add(item);
            }

            // find the ones that are not installed
            ArrayList<AppAttrib> uninstalledList = InstalledWallpaperRepository.getInstance().
                    filterUninstalledAttribs(getContext(), top10);

            // lets pick one randomly
            if (uninstalledList.size() > 0) {
                Random random = new Random();
                // Each uninstalled candidate is equally likely; for example, with 4 candidates
                // nextInt(4) picks index 0 to 3.
                return uninstalledList.get(random.nextInt(uninstalledList.size()));
            }
        } catch (Exception e){
            // eat up the exception
            return null;
        }

        return null;
    }

    /**
     * Used only when the reward was already claimed earlier; it replaces the title and subtitle
     * and recolours the subtitle.
     */
    private void showClaimedMessage() {
        titleText.setText(getString(R.string.daily_multiple_chests_claimed_title));
        subtitleText.setText(getString(R.string.daily_multiple_chests_claimed_subtitle));
        subtitleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.daily_chests_dialog_subtitle_claimed));
    }
}
