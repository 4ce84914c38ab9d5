/*
 * Shows the detail page for one theme item, building on a base detail fragment that supplies
 * appAttrib, the price views, the purchase helpers and the split configs. It works out what price
 * or lock to show from subscription, premium and reward state. It loads a native ad through an
 * activity-scoped view model and renders it as a Facebook or AdMob layout, optionally tinting the
 * call-to-action with a palette taken from the preview image. Purchases go through a StoreItem
 * whose callbacks open a gem unlock dialog or a shop or get-gems screen. When a full-screen ad is
 * shown first, the next UI step is queued in actionsAfterResume and runs in onResume once the user
 * comes back.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.formats.NativeAd;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.CallbackPayload;
import com.privolor.DeepLinkManager;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.AdManager;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.feature.Config;
import com.privolor.feature.ImageQualityFilter;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.config.SingleFlagConfig;
import com.privolor.feature.config.DetailActionConfig;
import com.privolor.feature.config.FeatureFlagsConfig;
import com.privolor.feature.config.ScreenFlagConfig;
import com.privolor.feature.detail.ReportContentActivity;
import com.privolor.feature.detail.NativeAdViewModel;
import com.privolor.feature.detail.PicassoBitmapSource;
import com.privolor.feature.detail.PaletteHelper;
import com.privolor.feature.invite.InviteHelper;
import com.privolor.ftue.FtueOverlayView;
import com.privolor.ftue.Hint;
import com.privolor.ftue.FtueStepStore;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.iap.StoreItem;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.cards.LandscapeBannerAdData;
import com.privolor.ui.view.DownloadThemeDialogWithAd;
import com.privolor.utils.ImageHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.DisplayUtils;
import com.privolor.utils.StringUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * onViewCreated creates the deferred-action list, and the ad click, purchase and keyboard paths
 * append to it, so those paths depend on the view having been created first.
 */
public class DetailFragment extends BaseDetailFragment {

    private static final String TAG = "DetailFragment";


    /**
     * Because this is false, setUpPairedKeyboard only hides the keyboard container and never wires
     * the try button, and that listener is the only way onKeyboardButtonClick is reached.
     */
    private static final boolean SHOW_PAIRED_KEYBOARD = false;
    private View adView;

    private ImageView imgIcon;
    private CardView cardIcon;
    private TextView mKeyboardAvailableText;

    private View mKeyboardAvailableContainer;
    private FrameLayout nativeAdContainer;
    private ImageView menu;
    /**
     * Copied from split12.flagL in onCreate; when true, requestAds also fetches a preview palette
     * and displayAdmobNative tints the call-to-action button with it.
     */
    private boolean usePreviewColorForCallToAction;
    /**
     * Set as a side effect inside the zip in requestAds, so it is filled before displayNative runs
     * for that ad; it stays null while the palette flag is off.
     */
    private androidx.palette.graphics.Palette previewPalette;
    /**
     * True from onPause until the end of the next onResume, so onResume can tell a return from the
     * background apart from the first resume.
     */
    private boolean isPaused;
    /**
     * Steps to run after the user returns from a full-screen ad: created in onViewCreated,
     * appended where an ad is shown, and drained and cleared by runActionsScheduledAfterResume.
     */
    private List<Completable> actionsAfterResume;


    private MainViewModel mainViewModel;

    /**
     * Premium buyers always get the white layout; everyone else gets the layout id chosen by
     * DetailActionConfig.
     */
    @Override
    public int getLayoutId() {
        if (AppPreferences.isPremiumPurchased(getContext()))
            return R.layout.fragment_detail_white;

        return DetailActionConfig.fetch().layoutId;

    }



    /**
     * Runs after the base setup and returns early when the view is gone, because every price, gem
     * and icon view touched here lives in that view.
     */
    @Override
    protected void setUpRatingView() {
        super.setUpRatingView();

        if(getView()==null) return;

        setUpPairedKeyboard();

        Context context = getContext();

        String unlockedShortname = RewardUtils.getUnlockedShortname(getContext());

        // True when any of four cases holds: a subscription is allowed, premium was bought,
        // ThemeFolderManager finds the theme valid, or the theme matches the shortname unlocked by
        // a reward (checked only when that shortname is non-empty). Any of these hides the price.
        boolean needPayment =
                SubscriptionPrefs.isAllowSubscription(context) ||
                AppPreferences.isPremiumPurchased(context) ||
                ThemeFolderManager.isShortnameThemeValid(context, appAttrib.shortname) ||
                (StringUtils.isNotEmpty(unlockedShortname) && appAttrib.shortname.equals(unlockedShortname));

        if (needPayment) {
            hidePrice();
        } else {
            // A zero price shows Unlocked or Free without the gem icon; a positive price shows
            // Purchased once bought, and otherwise the gem count.
            boolean free = appAttrib.price == 0;

            if (free) {
                priceGem.setVisibility(View.GONE);
                if (purchaseTransaction.isUnlocked())
                    priceText.setText(getString(R.string.unlocked));
                else
                    priceText.setText(getString(R.string.free));
            }
            else {
                if (purchaseTransaction.isPurchased()) {
                    priceText.setText(getString(R.string.purchased));
                    priceGem.setVisibility(View.GONE);
                } else {
                    priceText.setText(String.valueOf(appAttrib.price));
                }
            }

            // The discount split applies only while it is hidden and RewardUtils reports a
            // discount: level 2 replaces the price with the video lock, and level 1 shows the
            // original price struck through next to the reduced one.
            if (split34Discount.hidden && RewardUtils.isDiscountAvailable(context)) {
                if(split34Discount.level == 2) {
                    hidePrice();
                    showLockedWithVideoIcon();
                } else if(split34Discount.level == 1) {
                    // Keeps a quarter of the price, truncated: 100 gives 100 - 75 = 25, and 30
                    // gives 30 - 22.5 = 7.5, shown as 7. showCanPurchaseDialog and
                    // getPurchaseTransaction use the same formula, so the label matches the amount
                    // charged.
                    priceTextDiscounted.setText(String.valueOf(
                            (int) (appAttrib.price - appAttrib.price * 0.75F)));
                    priceStrikethrough.setVisibility(View.VISIBLE);
                    priceTextDiscounted.setVisibility(View.VISIBLE);
                }
            } else {
                priceStrikethrough.setVisibility(View.GONE);
                priceTextDiscounted.setVisibility(View.GONE);
            }

            if (appAttrib.isImage())
                hidePrice();

            // An item priced exactly 30 is shown like a level-2 discount, with no price and the
            // video lock icon instead.
            if (appAttrib.price == 30) {
                hidePrice();
                showLockedWithVideoIcon();
            }
        }

        // Both price views end up hidden at this point on every path, whatever the branches above
        // set.
        priceGem.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);

        // Non-premium items drop the price, and they also show the video lock unless the user
        // bought premium.
        if (appAttrib.isPremium()) {
            icPremium.setVisibility(View.VISIBLE);
        } else {
            icPremium.setVisibility(View.GONE);
            hidePrice();

            if (!AppPreferences.isPremiumPurchased(context)) {
                showLockedWithVideoIcon();
            }


        }

        // Logs the deep-link detail event only when this theme's shortname equals the last
        // deep-linked one held by DeepLinkManager.
        if (appAttrib != null && appAttrib.shortname.equals(DeepLinkManager.lastDeepLink)) {
            DeepLinkManager.logDeepLinkEvent(getContext(),
                    "Deep_Linked_LW_DetailViewed", appAttrib.shortname);
        }

        // Re-checks the gem hint now that the item is bound; it does anything only when this is
        // the current page.
        doTryShowPoorPeopleHint();
    }

    /**
     * Uses the same two checks that open needPayment, but through requireContext, so it throws if
     * it is called while the fragment is detached.
     */
    private boolean isPremiumUser() {
        return SubscriptionPrefs.isAllowSubscription(requireContext()) ||
                AppPreferences.isPremiumPurchased(requireContext());
    }

    /**
     * Looks the keyboard views up on the fragment view, so getView must be non-null, which
     * setUpRatingView checks before calling this.
     */
    private void setUpPairedKeyboard() {

        mKeyboardAvailableContainer = getView().findViewById(R.id.containerKeyboardAvailable);
        mKeyboardAvailableText = getView().findViewById(R.id.txtKeyboardAvailable);
        mKeyboardAvailableContainer.setVisibility(View.GONE);

        if (SHOW_PAIRED_KEYBOARD) {
            mKeyboardAvailableContainer.findViewById(R.id.btnTryKeyboard)
                    .setOnClickListener(this::onKeyboardButtonClick);
        }
    }

    /**
     * If ads are not disabled and the try-keyboard ad is loaded, shows that ad and queues the
     * preview for onResume, so the dialog opens after the ad closes instead of behind it;
     * otherwise the preview opens at once. The Try_Keyboard analytics event is logged in both
     * cases.
     */
    private void onKeyboardButtonClick(View clicked) {

        if (!AdManager.isAdFreeEnabled(getContext())
                && AdManager.tryKeyboardManager != null
                && AdManager.tryKeyboardManager.hasLoadedAd()) {

            Completable action = Completable.fromAction(new io.reactivex.functions.Action() {
                @Override
                public void run() {
                    showKeyboardPreview(appAttrib);
                }
            });
            actionsAfterResume.add(action);
            AdManager.tryKeyboardManager.showLoadedAd();
        } else {
            showKeyboardPreview(appAttrib);
        }

        Bundle params = new Bundle();
        params.putString("fb_content_type", "Button_Click");
        params.putDouble("valueToSum", 1);
        AnalyticsEvent.logWithParams("Try_Keyboard", params);
    }


    /**
     * Falls back to the no-preview dialog when the item is null or has no paired keyboard value;
     * both dialogs are shown on getFragmentManager under the same tag.
     */
    private void showKeyboardPreview(AppAttrib selectedApp) {
        DialogFragment dialog;

        if (selectedApp == null || selectedApp.paired_keyboard == null
                || selectedApp.paired_keyboard.isEmpty()) {
            dialog = KeyboardPreviewDialogFragment.newInstanceNoPreview();
        } else {
            dialog = KeyboardPreviewDialogFragment.newInstance(selectedApp);
        }

        dialog.show(getFragmentManager(), "KeyboardPreviewDialog");
    }

    /**
     * Activity-scoped and created in onCreate, so detail pages in the same activity share one
     * instance; requestAds does nothing while it is null.
     */
    private NativeAdViewModel detailAdsViewModel;


    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the screen only when the current page comes back from a pause; the first display is
        // logged by setCurrent.
        if (isCurrentDetail && isPaused) {
            UiEvents.logFlurryEvent(UiEvents.screenDetail);
        }

        // Queued post-ad steps run before the ad slot is refreshed below.
        runActionsScheduledAfterResume();

        // Once three or more ad clicks are recorded and SingleFlagConfig is on, the native slot is
        // emptied and made invisible instead of being reloaded; requestAds repeats the same check
        // for its other callers.
        if (SingleFlagConfig.load().enabled
                && AppPreferences.getAdsTotalClickCount(getContext()) >= 3) {
            if (nativeAdContainer != null) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            requestAds();
        }

        isPaused = false;
    }

    /**
     * Subscribes to the queued steps in order; the list is cleared when all of them complete or
     * when one throws, which drops the steps after the failing one.
     */
    private void runActionsScheduledAfterResume() {
        if (actionsAfterResume != null && actionsAfterResume.size() > 0) {

            Completable.concat(actionsAfterResume).subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() {
                    actionsAfterResume.clear();
                }
            }, new io.reactivex.functions.Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    actionsAfterResume.clear();
                }
            });
        }
    }

    /**
     * Asks for the small ad variant when this page is not the current one. The result is handled
     * on the main thread and disposed through AutoDispose at the lifecycle event matching the
     * subscribe point, which is onPause when called from onResume.
     */
    private void requestAds() {

        if (SingleFlagConfig.load().enabled
                && AppPreferences.getAdsTotalClickCount(getContext()) >= 3) return;

        if (null == detailAdsViewModel) return;

        boolean showSmall = !isCurrentDetail;

        io.reactivex.Observable<NativeAdHolder2> n = detailAdsViewModel.loadAd(showSmall);

        // The zip passes the ad holder through unchanged and stores the palette on the side, so
        // nothing is displayed until both arrive; since the palette Single emits once, only the
        // first ad emitted is paired.
        if (usePreviewColorForCallToAction) {
            n = n.zipWith(extractPaletteFromPreview().toObservable(),
                    new io.reactivex.functions.BiFunction<NativeAdHolder2, androidx.palette.graphics.Palette, NativeAdHolder2>() {
                        @Override
                        public NativeAdHolder2 apply(NativeAdHolder2 holder, androidx.palette.graphics.Palette palette) {
                            previewPalette = palette;
                            return holder;
                        }
                    });
        }

        n.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new io.reactivex.functions.Consumer<NativeAdHolder2>() {
                    @Override
                    public void accept(NativeAdHolder2 holder) {
                        displayNative(holder);

                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });

    }



    /**
     * Empty holders are skipped, and the Facebook ad is checked before the AdMob one.
     */
    private void displayNative(NativeAdHolder2 holder) {
        if (holder.isEmpty)
            return;

        if (holder.hasFacebookAd()) {
            displayFacebookNative(holder.facebookAd, nativeAdContainer);
        } else if (holder.hasAdMobAd()) {
            displayAdmobNative(holder.adMobAd);
        }
    }


    /**
     * A true setCurrentDetailFragment argument marks this page current as soon as its view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().getBoolean("setCurrentDetailFragment", false))
            setCurrent(true);

        TextView txtTryKeyboard = view.findViewById(R.id.detail_video_text_earn_gems);
        // Fills the try-keyboard label with the keyboard reward gem amount from GemManager.
        String tryKeyboardText = getString(R.string.try_keyboard_earn_50,
                GemManager.getKeyboardRewardGems(getContext()));
        txtTryKeyboard.setText(tryKeyboardText);

        actionsAfterResume = new ArrayList<Completable>();

        nativeAdContainer = view.findViewById(R.id.detail_video_native_small);
        menu = view.findViewById(R.id.menu);
        menu.setOnClickListener(v -> showDialogMenu(v));


        boolean redesigned = OnboardingSplitConfig.fetch().sixthFlag;
        View btnBack = view.findViewById(R.id.detail_btn_back);
        // The back button is optional in these layouts; when present, it posts a screen change
        // event to the bus instead of changing fragments itself.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> navigateUp());

        }
    }

    private void navigateUp() {
        BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
    }


    /**
     * Loads the preview image through PicassoBitmapSource on the main thread, then flat-maps the
     * bitmap into a palette from PaletteHelper, passing a fixed fallback color.
     */
    private Single<androidx.palette.graphics.Palette> extractPaletteFromPreview() {

        Picasso picasso = Picasso.get();
        return Single.create(new PicassoBitmapSource(picasso, getPreviewImageUrl()))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((Bitmap bitmap) -> PaletteHelper.generatePalette(bitmap,
                        Color.parseColor("#42a847")));
    }


    /**
     * The base class updates the current flag first; then the postponed video reward is handled,
     * the gem hint is rechecked, and the screen view is logged only when the page becomes current.
     */
    @Override
    public void setCurrent(boolean isCurrentFragment) {
        super.setCurrent(isCurrentFragment);

        doPostponeVideoReward();

        doTryShowPoorPeopleHint();

        if (isCurrentFragment) {
            UiEvents.logFlurryEvent(UiEvents.screenDetail);
        }
    }

    /**
     * Shows the gem-inventory hint at most once, tracked by a flag in the ftue_detail preferences.
     * It needs the current page, onboarding at or past Finished_Ftue, and a balance below the
     * price: a balance of 20 against a price of 50 shows it, and 50 against 50 does not. The flag
     * is written before the bus post.
     */
    private void doTryShowPoorPeopleHint() {
        if (isCurrentDetail && getContext() != null && appAttrib != null) {
            if (GemManager.getInstance(getContext()).getBalance() < appAttrib.price
                    && FtueStepStore.getInstance().getCurrentStep(getContext()).ordinal()
                        >= Hint.Finished_Ftue.ordinal()) {
                if (!getContext().getSharedPreferences("ftue_detail", Context.MODE_PRIVATE)
                            .getBoolean("poor_people_ftue_shown", false)) {
                    getContext().getSharedPreferences("ftue_detail", Context.MODE_PRIVATE)
                            .edit().putBoolean("poor_people_ftue_shown", true)
                            .apply();

                    BusUtils.getBus().post(Hint.ClickGemInventory);
                }
            }
        }
    }

    /**
     * The layout used by setUpAd when the in-layout Facebook ad finishes loading.
     */
    private LandscapeBannerAdData.FacebookNativeLayout nativeAdLayoutFacebookImage =
            new LandscapeBannerAdData.FacebookNativeLayout(R.layout.facebookad_detail);

    /**
     * With native-on-top enabled, waits for the ad container's layout and posts the container on
     * the bus so another component can place the ad. With in-layout enabled, loads a Facebook
     * native ad and inflates and renders it into the container in onAdLoaded. With neither flag
     * on, no ad is set up here.
     */
    @Override
    protected void setUpAd() {
        final FrameLayout adViewContainer = getView().findViewById(R.id.adContainer);

        if (Config.DETAIL_AD_NATIVE_ON_TOP.isEnabled()) {
            com.privolor.di.ViewLayoutHelper.doOnLayout(adViewContainer, new Runnable() {
                @Override
                public void run() {
                    BusUtils.getBus().post(new BaseDetailFragment.AdLayedOut(adViewContainer));
                }
            });
        } else if (Config.DETAIL_AD_NATIVE_IN_LAYOUT.isEnabled()) {

            final com.facebook.ads.NativeAd nativeAd =
                    new com.facebook.ads.NativeAd(getContext(), "YOUR_FACEBOOK_PLACEMENT_ID");
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    adView = nativeAdLayoutFacebookImage.inflate(nativeAd, adViewContainer);
                    new FacebookAds("", null)
                            .renderNativeAd(adView, nativeAd, FacebookAds.Resize.ListItemNew);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            nativeAd.loadAd();
        }
    }

    private boolean mHintShown;

    @Override
    protected void setUpHint() {
        mHintShown = false;
        // After 100 ms, posts a payload whose callback reports whether another hint is pending;
        // only if none is pending and no wiggle has run since this call does it ask the carousel
        // to wiggle, and mHintShown keeps that to one wiggle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BusUtils.getBus().post(new CallbackPayload(DetailFragment.this, new FinishCallback<Boolean>() {
                    @Override
                    public void finish(Boolean hintOnDeck) {
                        if (!hintOnDeck && !mHintShown) {
                            mHintShown = true;
                            BusUtils.getBus().post(new DetailCarouselFragment.WigglePager(false));
                        }
                    }
                }));
            }
        }, 100);
    }

    /**
     * Overrides the base step with an empty body, so this page sets up no video reward at this
     * point.
     */
    @Override
    protected void setUpVideoReward() {

    }

    /**
     * Compares enum ordinals, so the result depends on Finished_Ftue's position in the Hint
     * declaration order.
     */
    public static boolean canShowHint(Context context) {
        return FtueStepStore.getInstance().getCurrentStep(context).ordinal()
                >= Hint.Finished_Ftue.ordinal();
    }

    public static void onHint() {
        FtueOverlayView.logTutorialCompletion(Hint.DetailSlide, false);
    }


    /**
     * Every item click returns true, so the menu consumes the click even for ids not handled here.
     */
    private void showDialogMenu(View rootView) {
        PopupMenu popup = new PopupMenu(requireContext(), rootView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.theme_detail_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener((MenuItem item) -> {
            switch (item.getItemId()) {
                case R.id.action_report_content:
                    onReportContent();
                    break;

                case R.id.action_share:
                    onShare();
                    break;
            }
            return true;
        });
    }

    /**
     * Maps a placeholder value through the invite-code provider, then opens the share flow on the
     * main thread; the subscription is disposed on pause, so no share starts after the user
     * leaves.
     */
    private void onShare() {


        io.reactivex.Observable.just(true)
                .map(InviteHelper.inviteCodeProvider(getContext()))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
                        .from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String invCode) {
                        InviteHelper.shareInvite(getActivity(), invCode, getString(R.string.appinv_invite_text));
                    }
                });
    }

    /**
     * Allows a report only when more than 1 * 60 * 60 * 1000 = 3,600,000 ms have passed since the
     * stored time; a report 30 minutes ago leaves 1,800,000 ms, so the toast appears instead. This
     * method only reads that time and never writes it.
     */
    private void onReportContent() {
        long lastContactMillis = AppPreferences.getLastReportedContentMillis(requireContext());
        boolean canRate = (System.currentTimeMillis() - lastContactMillis) > (long)(1 * 60 * 60) * 1000;

        if (canRate) {
            Intent intent = new Intent(requireActivity(), ReportContentActivity.class);
            intent.putExtra("extra_key_shortname", appAttrib.shortname);
            startActivity(intent);
        } else {
            Toast.makeText(requireContext(),
                    getString(R.string.wait_one_hour_to_report_content), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores events with an empty shortname and events for any theme other than this page's
     * package name, so only the matching page shows its apply button.
     */
    @Subscribe
    public void onReceiveDownloadComplete(DownloadThemeDialogWithAd.ThemeDownloadedEvent e) {
        if(StringUtils.isEmpty(e.shortName)) return;

        final String downloaded = e.shortName;

        if(!getThemePackageName().equals(downloaded)) return;

        showApplyButtonForShortname(e.shortName);
    }

    /**
     * Passes the event's shortname to showApplyButtonForShortname only when the dismissed dialog
     * reports a completed download.
     */
    @Subscribe
    public void onDialogDismissed(DownloadThemeDialogWithAd.DialogDismissedEvent event) {
        if (event.downloaded) {
            showApplyButtonForShortname(event.shortName);
        }
    }

    /**
     * Uses the same possibly discounted price as the label. Confirming subtracts that many gems
     * (only when it is above zero) and finishes the callback with true; cancelling finishes it
     * with false.
     */
    private void showCanPurchaseDialog(final FinishCallback<Boolean> callback)
    {
        int totalPrice = appAttrib.price;

        if (split34Discount.hidden && split34Discount.level == 1 && RewardUtils.isDiscountAvailable(getContext())) {
            totalPrice = (int) (appAttrib.price - appAttrib.price * 0.75F);
        }

        final int finalTotalPrice = totalPrice;
        ThemeActions.showUnlockWithGemsDialog(getContext(), appAttrib.title, totalPrice,
                new Runnable() {
                    @Override
                    public void run() {

                        if (finalTotalPrice > 0) {
                            GemManager.getInstance(getContext()).changeBalance(-finalTotalPrice, GemManager.SpentCreditsContentType.livewallpaper, appAttrib.shortname);
                        }
                        callback.finish(true);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        callback.finish(false);
                    }
                },
                FeatureFlagsConfig.load().compact);
    }

    /**
     * Builds the StoreItem the base fragment uses for this theme, capturing the discounted price.
     * doAskForPurchase returns true when it takes over the flow, and in that case any loaded
     * interstitial plays first and the unlock dialog is queued for onResume.
     */
    @Override
    protected StoreItem getPurchaseTransaction() {
        int totalPrice = appAttrib.price;

        if (split34Discount.hidden && split34Discount.level == 1
                && RewardUtils.isDiscountAvailable(getContext())) {
            totalPrice = (int) (appAttrib.price - appAttrib.price * 0.75F);
        }

        final int finalTotalPrice = totalPrice;

        StoreItem transaction =
                new StoreItem(getContext(), getAppPrice(), appAttrib.shortname) {
                    @Override
                    public boolean doAskForPurchase(final FinishCallback<Boolean> callback) {

                        // With gem gating on, a price of 50 and a balance of 40, gemsSufficient is
                        // false and the method returns false; with a balance of 50 it returns
                        // true. A price of 0 never counts as sufficient, and with gating off the
                        // method always returns true.
                        boolean gemsSufficient = finalTotalPrice > 0
                                && GemManager.getInstance(DetailFragment.this.getContext()).getBalance() >= finalTotalPrice;

                        boolean purchaseRequired
                                = !Config.IAP_REQUIRE_GEMS_TO_DOWNLOAD_THEME.isEnabled()
                                        || gemsSufficient;

                        if (purchaseRequired) {
                            if (AdManager.getInstance().hasInterstitialLoaded()) {
                                //show ad
                                Completable action = Completable.fromAction(new io.reactivex.functions.Action() {
                                    @Override
                                    public void run() {
                                        showCanPurchaseDialog(callback);
                                    }
                                });
                                actionsAfterResume.add(action);
                                AdManager.getInstance().showLoadedInterstitial();
                            } else {
                                showCanPurchaseDialog(callback);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }

                    // Any loaded interstitial plays first, and the shop opens with the price after
                    // resume; without one, ScreenFlagConfig decides between the get-gems dialog
                    // and the shop.
                    @Override
                    public void doOnFailPurchase() {
                        if (AdManager.getInstance().hasInterstitialLoaded()) {
                            //show ad
                            Completable action = Completable.fromAction(new io.reactivex.functions.Action() {
                                @Override
                                public void run() {
                                    ThemeActions.showShopFragmentWithTab(DetailFragment.this.getChildFragmentManager(), finalTotalPrice);
                                }
                            });
                            actionsAfterResume.add(action);
                            AdManager.getInstance().showLoadedInterstitial();
                        } else {
                            if (ScreenFlagConfig.load().shown)
                                ThemeActions.showGetGemsDialog(DetailFragment.this.getContext(), finalTotalPrice);
                            else
                                ThemeActions.showShopFragmentWithTab(DetailFragment.this.getChildFragmentManager(), finalTotalPrice);
                        }
                    }
                };
        return transaction;
    }

    /**
     * Creates the shared ad view model and the AdMob renderer before any view exists, and reads
     * the palette flag from split12 after the base onCreate has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailAdsViewModel = ViewModelProviders.of(getActivity())
                .get(NativeAdViewModel.class);

        admobNativePresenter = new NativeAdRenderer(getContext());

        usePreviewColorForCallToAction = split12.flagL;
    }

    private NativeAdRenderer admobNativePresenter;


    /**
     * Returns the base price unchanged; the discounted amount lives only in the label and purchase
     * code.
     */
    @Override
    protected int getAppPrice() {
        int price = super.getAppPrice();
        return price;
    }

    /**
     * Inflates the ad with the split12 layout and replaces whatever the slot held; premium buyers
     * get the view, but it stays invisible. The tint applies only with the palette flag on, a
     * loaded palette and a dominant swatch, choosing the first of the vibrant, dark vibrant and
     * dominant swatches.
     */
    private void displayAdmobNative(NativeAd nativeAd) {

        View nativeAdView = admobNativePresenter.inflate(nativeAd,
                split12.layoutId);

        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView);

        if(AppPreferences.isPremiumPurchased(getContext()))
            nativeAdContainer.setVisibility(View.INVISIBLE);

        boolean redesigned = OnboardingSplitConfig.fetch().sixthFlag;
        View callToAction = nativeAdView.findViewById(R.id.call_to_action);

        // try and match call-to-action button color to theme colors
        if (usePreviewColorForCallToAction && callToAction != null) {

            if(previewPalette != null) {

                if (previewPalette.getDominantSwatch() != null) {

                    androidx.palette.graphics.Palette.Swatch book = previewPalette.getVibrantSwatch();
                    if (book == null)
                        book = previewPalette.getDarkVibrantSwatch();
                    if (book == null)
                        book = previewPalette.getDominantSwatch();

                    int color;
                    if (book != null) {
                        color = book.getRgb();
                    } else {
                        color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.detail_native_cta);
                    }

                    StateListDrawable selectedState = new StateListDrawable();
                    PaintDrawable normalDrawable = new PaintDrawable(color);
                    normalDrawable.setCornerRadius(DisplayUtils.dpToPx(30, getContext()));
                    // An empty state set matches every state, so the single rounded 30dp drawable
                    // is used whether or not the button is pressed.
                    selectedState.addState(new int[]{}, normalDrawable);
                    callToAction.setBackground(selectedState);

                }
            }
        }
    }

    /**
     * Inflates the Facebook layout into the slot and fills the call-to-action, advertiser name and
     * social context from the ad. It then registers the icon, title and button as click targets
     * with a new MediaView and bounces the button.
     */
    private void displayFacebookNative(com.facebook.ads.NativeAd facebookNative,
        ViewGroup rootView) {

        RelativeLayout adView =
                (RelativeLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.facebookad_detail_native, rootView, false);

        rootView.removeAllViews();
        rootView.addView(adView);

        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_appicon);
        // The SDK downloads and displays the icon into nativeAdIcon on registration below.

        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);

        TextView nativeAdCallToAction =
                (TextView) adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdCallToAction.setText(facebookNative.getAdCallToAction());
        nativeAdTitle.setText(facebookNative.getAdvertiserName());
        nativeAdSocialContext.setText(facebookNative.getAdSocialContext());

        String msg =
                "adTitle " + facebookNative.getAdvertiserName() + " social " + facebookNative.getAdSocialContext()
                        + " body " + facebookNative.getAdBodyText();
        nativeAdCallToAction.setTextColor(Color.parseColor("#ffffff"));
        nativeAdCallToAction.setGravity(Gravity.CENTER);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdIcon);
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the icon, title and CTA button to listen for clicks.
        facebookNative.registerViewForInteraction(adView, new com.facebook.ads.MediaView(getContext()), nativeAdIcon, clickableViews);

        BounceAnimations.playBounce(nativeAdCallToAction);
    }


    /**
     * Returns quietly when the card, image, item or icon name is missing, so layouts without an
     * icon card still work. The URL is the image directory plus the icon name with the
     * list-quality suffix, and a failed load hides the card again.
     */
    private void setUpIcon() {
        imgIcon = (ImageView) getView().findViewById(R.id.imgIcon);
        cardIcon = (CardView) getView().findViewById(R.id.cardIcon);

        if(cardIcon == null) return;
        if(imgIcon == null) return;
        if(appAttrib == null) return;
        if(appAttrib.icon == null) return;

        cardIcon.setVisibility(View.VISIBLE);


        String iconUrl = ImageHelper.getImageDirectory(getContext())
                + ImageQualityFilter.withQualitySuffix(appAttrib.icon,
                ImageQualityFilter.ImageContext.List, getContext());

        Picasso
            .get()
            .load(iconUrl)
            .into(imgIcon, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception ex) {
                    cardIcon.setVisibility(View.GONE);
                }});
    }
}
