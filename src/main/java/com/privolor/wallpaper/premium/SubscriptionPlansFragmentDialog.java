/*
 * Shows the subscription offer, either as a dialog or embedded, with a hero area and buttons for
 * the weekly and monthly plans. onCreate takes the activity-scoped MainViewModel. onCreateView
 * inflates the layout and calls setupViews, which builds the image slider, hides both plan buttons
 * and fills them from the plans held in the view model. onActivityCreated then shows a live
 * wallpaper preview in place of the slider when a stored wallpaper is valid, or otherwise applies
 * the plain button styling, and in both cases reveals the buttons. onStart and onStop run the
 * slider's auto cycle and hide and restore the action bar.
 */
package com.privolor.wallpaper.premium;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.analytics.AnalyticsManager;
import com.privolor.app.ThemeFolderManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.List;

import org.joda.time.Period;

public class SubscriptionPlansFragmentDialog extends DialogFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AndroidXFragmentApplication.Callbacks {
    private RelativeLayout weeklyButton;
    private RelativeLayout oneMonthButton;
    private TextView trialDaysText;
    private TextView startTrialText;
    private TextView oneMonthText;
    private ViewGroup sliderParent;
    private SliderLayout slider;
    private CompositeDisposable subscriptionDisposable;
    private List<SkuDetails> plans;
    private MainViewModel viewModel;
    private ViewGroup previewOverlay;

    //slider methods
    private void setupSlider(View popupView) {
        // Both views are looked up first because updateSliderSize, called below, sets layout
        // params on slider.
        sliderParent = popupView.findViewById(R.id.subscription_plans_slider_parent);
        slider = popupView.findViewById(R.id.subscription_plans_slider);
        // Maps each slide's description to its drawable; the empty key gives a slide with no
        // description.
        HashMap<String, Integer> file_maps = new HashMap<>();
        file_maps.put("The butterfly", R.drawable.trial_image_1);
        file_maps.put("Owl in the Dark", R.drawable.trial_image_2);
        file_maps.put("Chess master", R.drawable.trial_image_3);
        file_maps.put("Live fishes", R.drawable.trial_image_4);
        file_maps.put("", R.drawable.trial_image_5);
        updateSliderSize();

        // HashMap iteration order is unspecified, so the slides may not appear in the order they
        // were put.
        for (String name : file_maps.keySet()) {
            BaseSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
            sliderView.description(name);
            sliderView.image(file_maps.get(name).intValue());
            sliderView.setScaleType(BaseSliderView.ScaleType.Fit);
            sliderView.setOnSliderClickListener(this);
            // The slider's own default is Picasso.with, which Picasso 2.71828 no longer has.
            sliderView.setPicasso(Picasso.get());

            slider.addSlider(sliderView);
        }
        // Slides change with a zoom-out transition, a centered bottom indicator and an animated
        // description, every 4000 ms once auto cycling starts in onStart.
        slider.setPresetTransformer(SliderLayout.Transformer.ZoomOut);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        slider.setCustomAnimation(new DescriptionAnimation());
        slider.setDuration(4000);
        slider.addOnPageChangeListener(this);
        sliderParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // END slider methods

    @Override
    public void exit() {

    }

    /**
     * Fetches the activity-scoped view model on first use. It is the same instance that onCreate
     * stores, so it is shared with the activity.
     */
    private MainViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        }
        return viewModel;
    }

    private void updateSliderSize() {
        //update slider size to be fixed params
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The slider becomes a square as wide as the screen; a screen 1080 px wide gives a 1080 by
        // 1080 slider.
        int width = metrics.widthPixels;
        int height = width; //height = get at aspect ratio 1
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        slider.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on first creation. After recreation, the child fragment manager restores any
        // preview fragment, so it is not added again. The buttons below are revealed in either
        // case.
        if (savedInstanceState == null) {
            String subscribeScreenWallpaper =
                    SubscriptionPrefs.getSubscribeScreenWallpaper(getContext());
            boolean isWallpaperAvailable = false;
            if (StringUtils.isNotEmpty(subscribeScreenWallpaper)) {
                // The stored name is appended to a fixed prefix; for example, "x" becomes
                // "com.privolor.livewallpaper.x".
                String subscribeWallpaperPackagename = "com.privolor.livewallpaper." + subscribeScreenWallpaper;
                // The preview is shown only when ThemeFolderManager accepts both the full package
                // name and the stored name. Otherwise the slider stays and the default styling
                // below applies.
                if (ThemeFolderManager.isThemeValid(getContext(),
                        subscribeWallpaperPackagename, subscribeScreenWallpaper)) {
                    showWallpaperPreview(subscribeWallpaperPackagename);
                    isWallpaperAvailable = true;
                }
            }
            if (!isWallpaperAvailable) {
                startTrialText.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.white));
                trialDaysText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                oneMonthText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                // setElevation exists only from API 21 onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    weeklyButton.setElevation(0);
                }
                weeklyButton.setBackgroundResource(R.drawable.background_trial_button_green);
                oneMonthButton.setBackgroundResource(R.drawable.background_trial_button_orange);
            }
        }
        weeklyButton.setVisibility(View.VISIBLE);
        oneMonthButton.setVisibility(View.VISIBLE);
    }

    private void showWallpaperPreview(String wallpaperPackageName) {
        // The slider and overlay are hidden even when a preview already exists, so they stay
        // hidden after the early return.
        sliderParent.setVisibility(View.GONE);
        previewOverlay.setVisibility(View.GONE);
        // The tag lookup keeps a second preview fragment from being added on top of one that is
        // already there.
        Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag("LibgdxWallpaperFragment");
        if (fragmentByTag != null) {
            return;
        }
        LibgdxWallpaperFragment libgdxWallpaperFragment
                = LibgdxWallpaperFragment.newInstance(wallpaperPackageName);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace puts the preview in the preview container under the same tag that the lookup
        // above checks.
        transaction.replace(R.id.subscription_plans_wallpaper_preview,
                libgdxWallpaperFragment,
                "LibgdxWallpaperFragment");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(getContext());
        // Stored here so onResume, onViewCreated and the plan setup can use it. The view model
        // belongs to the activity and outlives this fragment.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscription_plans,
                container,
                false);
        // In dialog mode the title bar is removed and the window background made transparent, so
        // only the inflated layout is drawn. requestFeature has to run before the dialog's content
        // is set, which DialogFragment does after this method returns.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setupViews(root);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscriptionDisposable != null) {
            subscriptionDisposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.showMainScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto cycling and the hidden action bar last only while the fragment is started; onStop
        // reverses both.
        slider.startAutoCycle();
        setActionBarVisible(false);
    }

    @Override
    public void onStop() {
        slider.stopAutoCycle();
        setActionBarVisible(true);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.showMainScreen();
    }

    private void setupViews(View popupView) {
        setupSlider(popupView);
        weeklyButton = popupView.findViewById(R.id.weeklyButton);
        // Both plan buttons start hidden, so they appear only once onActivityCreated has chosen
        // their styling.
        weeklyButton.setVisibility(View.GONE);
        oneMonthButton = popupView.findViewById(R.id.oneMonthButton);
        oneMonthButton.setVisibility(View.GONE);
        oneMonthText = popupView.findViewById(R.id.oneMonthMainText);
        trialDaysText = popupView.findViewById(R.id.trial_nr_of_days);
        startTrialText = popupView.findViewById(R.id.start_trial);
        startTrialText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "fonts/Roboto-Medium.ttf"));
        oneMonthText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "fonts/Roboto-Regular.ttf"));

        // The overlay starts hidden and is hidden again when a preview is shown.
        previewOverlay = popupView.findViewById(R.id.subscription_plans_preview_overlay);
        previewOverlay.setVisibility(View.GONE);
        loadPlans();
    }

    public void loadPlans() {
        // Reads the LiveData's current value once rather than observing it, so only plans already
        // loaded at this point set up the buttons. A null value leaves both buttons with their
        // layout text and no click listener.
        plans = getViewModel().getPurchasesLiveData().getValue();
        if (plans != null) {
            HashMap<String, SkuDetails> plansMap = new HashMap<>();

            for (SkuDetails sku : plans) {
                // Plans are keyed by their ISO 8601 subscription period, such as "P1W" or "P1M"; a
                // later plan with the same period replaces an earlier one.
                plansMap.put(sku.getSubscriptionPeriod(), sku);
            }
            setupPlanButtons(plansMap);
        }
    }

    private void setupWeeklyButton(SkuDetails weeklyPlan) {
        // A click logs the SKU under "subscription_purchase_started" and then posts a subscription
        // BuySkuEvent with the same SKU on the bus.
        weeklyButton.setOnClickListener(view -> {
            AnalyticsManager.logFirebaseEvent(getContext(),
                    "subscription_purchase_started",
                    weeklyPlan.getSku());

            BusUtils.getBus().post(new MainActivity.BuySkuEvent(weeklyPlan.getSku(),
                    MainActivity.BuySkuEvent.SkuType.SUBS));
        });

        try {
            // The free-trial period is in ISO 8601 form; "P3D" parses to 3 days and fills the
            // start-trial text with 3. The weekly line is then filled with the plan's price
            // string.
            Period period = Period.parse(weeklyPlan.getFreeTrialPeriod());
            int days = period.getDays();
            startTrialText.setText(String.format(getString(R.string.start_x_days_free_trial), days));
            TextView weeklySubscribe = weeklyButton.findViewById(R.id.trial_nr_of_days);
            weeklySubscribe.setText(String.format(getString(R.string.then_x_dollars_per_week), weeklyPlan.getPrice()));
        } catch (Exception e) {
            TextView trialDescription = weeklyButton.findViewById(R.id.trial_nr_of_days);
            trialDescription.setText(getString(R.string.three_days_trial));
        }
        SubscriptionPrefs.isTrialExhausted(getContext());

    }

    private void setupPlanButtons(HashMap<String, SkuDetails> plansMap) {
        if (plansMap.size() == 0) {
            return;
        }
        // A plan missing from the map leaves its button without a listener and with its layout
        // text, though onActivityCreated still shows that button.
        SkuDetails weeklyPlan = plansMap.get("P1W");
        SkuDetails monthPlan = plansMap.get("P1M");

        if (weeklyPlan != null) {
            setupWeeklyButton(weeklyPlan);
        }
        if (monthPlan != null) {
            setupMonthlyButton(monthPlan);
        }

    }

    private void setupMonthlyButton(SkuDetails monthlyPlan) {
        oneMonthButton.setOnClickListener(view -> {
            AnalyticsManager.logFirebaseEvent(getContext(),
                    "subscription_purchase_started",
                    monthlyPlan.getSku());
            BusUtils.getBus().post(new MainActivity.BuySkuEvent(monthlyPlan.getSku(),
                    MainActivity.BuySkuEvent.SkuType.SUBS));
        });
        // The monthly text is the one_month format filled with the plan's formatted price.
        oneMonthText.setText(String.format(getString(R.string.one_month), monthlyPlan.getPrice()));
    }

    private void setActionBarVisible(boolean isVisible) {
        // A dialog has its own window, so the host's action bar is left alone. A detached
        // fragment, or an activity without a support action bar, is also skipped. The cast assumes
        // the host is an AppCompatActivity.
        if (getShowsDialog()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (isVisible) {
            actionBar.show();
        }
        else {
            actionBar.hide();
        }
    }
}
