/*
 * Shows the subscription offer screen: a square, auto-cycling image slider above weekly, monthly
 * and yearly plan buttons, either as a dialog or embedded in the activity. onCreate takes the
 * activity-scoped MainViewModel. onCreateView inflates the layout and calls bindViews, which wires
 * the slider, text views and fonts and then calls loadProducts, which reads the billing products
 * once and fills in each plan by its subscription period. Tapping a plan posts a BuySkuEvent on
 * the shared bus instead of starting the purchase here. When embedded, onStart hides and onStop
 * restores the support action bar.
 */
package com.privolor.wallpaper.premium;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.utils.BusUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.joda.time.Period;

public class TrialFragmentDialog extends DialogFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {


    /**
     * Assigned in bindViews and used again in onStop, so onStop relies on onCreateView having run.
     */
    private SliderLayout slider;

    RelativeLayout weeklyLayout;
    RelativeLayout oneMonthLayout;
    RelativeLayout oneYearLayout;
    TextView weekPriceText;
    TextView oneMonthText;
    TextView oneYearText;
    TextView startTrialText;
    TextView unlimitedText;
    TextView getAccessText;
    /**
     * Last product list read from the view model; null until loadProducts runs, or when the view
     * model holds no value yet.
     */
    List<SkuDetails> products;

    MainViewModel viewModel;

    /**
     * Refreshed from SubscriptionPrefs only inside setupWeeklyPlan, so it stays false when no
     * weekly product is present.
     */
    boolean notEntitledToTrial = false;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Makes the slider a square whose side is the display width in pixels, e.g. 1080 x 1080 on a
     * screen 1080 pixels wide. Because it uses LinearLayout.LayoutParams, the slider's parent in
     * the layout must be a LinearLayout.
     */
    private void setupSliderSize(){

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int h = metrics.widthPixels;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(h,h);
        slider.setLayoutParams(params);
    }

    public void bindViews(View v) {

        slider = (SliderLayout) v.findViewById(R.id.slider);


        // Maps each slide caption to its drawable, and the empty key gives the last image no
        // caption. Since this is a HashMap, slides are added in hash order, not in the order
        // written here, and a repeated caption would replace the earlier image.
        HashMap<String,Integer> imageids = new HashMap<String,Integer>();

        imageids.put("The butterfly",R.drawable.trial_image_1);
        imageids.put("Owl in the Dark",R.drawable.trial_image_2);
        imageids.put("Chess master",R.drawable.trial_image_3);
        imageids.put("Live fishes",R.drawable.trial_image_4);
        imageids.put("",R.drawable.trial_image_5);

        setupSliderSize();


        for(String name : imageids.keySet()){

            TextSliderView textSliderView = new TextSliderView(getContext());

            textSliderView
                    .description(name)
                    .image(imageids.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);
            // The slider's own default is Picasso.with, which Picasso 2.71828 no longer has.
            textSliderView.setPicasso(Picasso.get());

            slider.addSlider(textSliderView);

        }

        slider.setPresetTransformer(SliderLayout.Transformer.ZoomOut);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new DescriptionAnimation());
        slider.setDuration(4000);
        slider.addOnPageChangeListener(this);

        weeklyLayout = v.findViewById(R.id.weeklyButton);
        oneMonthLayout = v.findViewById(R.id.oneMonthButton);
        oneYearLayout = v.findViewById(R.id.oneYearButton);
        weekPriceText = v.findViewById(R.id.oneWeekPrice);
        oneMonthText = v.findViewById(R.id.oneMonthMainText);
        oneYearText = v.findViewById(R.id.oneYearMainText);
        unlimitedText = v.findViewById(R.id.unlimited);
        getAccessText = v.findViewById(R.id.get_acces);
        startTrialText = v.findViewById(R.id.start_trial);

        // Each call loads the font file from assets again. The text views must already have been
        // found above, or these calls fail on null.
        startTrialText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        oneMonthText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        oneYearText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
        unlimitedText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
        getAccessText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));



        // Must come after all views are bound, since setupPlans writes into the plan layouts and
        // text views.
        loadProducts();

    }

    public void loadProducts(){

        // Reads only the current LiveData value and does not observe it, so products that arrive
        // after the view is built do not appear until the view is created again.
        products = viewModel.getPurchasesLiveData().getValue();

        if (products != null){
            // index the products by their billing period (P1W, P1M, P1Y)
            HashMap<String, SkuDetails> skuMap = new HashMap<>();
            for (SkuDetails d : products){
                // When two products share a period, the later one in the list replaces the earlier
                // one.
                skuMap.put(d.getSubscriptionPeriod(), d);
            }
             setupPlans(skuMap);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the fragment sees the product list the activity holds. The
        // fragment lifecycle runs onCreate before onCreateView, which depends on this field.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater
                .inflate(R.layout.trial_layout_dialog_fragment, container, false);
        // Only in dialog mode: requestFeature must be called before the dialog's content is set,
        // which has not happened yet while the view is being created. The transparent background
        // lets the layout's own shape show through.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        bindViews(view);
        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.showMainScreen();
    }

    @Override
    public void onStart(){
        super.onStart();
        //hide action bar
        toggleActionBar(false);
    }

    @Override
    public void onStop(){
        // Stops the slider's automatic paging while the screen is not visible, and
        // toggleActionBar(true) undoes the hide done in onStart.
        slider.stopAutoCycle();
        toggleActionBar(true);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.showMainScreen();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }



    /**
     * Wires the weekly button to post a subscription purchase for this SKU, then fills in its
     * trial and price text. The button switches to a paid-week look when the user has already had
     * a trial.
     */
    private void setupWeeklyPlan(final SkuDetails info) {
        weeklyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusUtils.getBus().post(new MainActivity.BuySkuEvent(info.getSku(), MainActivity.BuySkuEvent.SkuType.SUBS));
            }
        });

        try {
            // Parses the free-trial period as an ISO-8601 period with Joda, e.g. "P3D" gives 3 and
            // shows "3 " plus the days_trial string. Only the days field is read, so weeks or
            // months in the period are not shown. Any exception falls back to the fixed
            // three_days_trial string.
            Period p = Period.parse(info.getFreeTrialPeriod());
            TextView v = weeklyLayout.findViewById(R.id.trial_nr_of_days);
            StringBuilder sb = new StringBuilder().append(p.getDays()).append(" ").append(getString(R.string.days_trial));
            v.setText(sb.toString());
        }catch (Exception e ){
            ((TextView)weeklyLayout.findViewById(R.id.trial_nr_of_days)).setText(getString(R.string.three_days_trial));
        }

        // Read fresh each time the plans are set up, so a trial used since the last showing takes
        // effect the next time the view is created.
        notEntitledToTrial = SubscriptionPrefs.isTrialExhausted(getContext());

        // For a user past the trial, the button gets the orange background and the one_week title,
        // the separate price line is hidden, and the trial-days line is reused to show the price.
        if (notEntitledToTrial){
            weeklyLayout.setBackground(getResources().getDrawable(R.drawable.background_trial_button_orange));
            startTrialText.setText(getString(R.string.one_week));
            weekPriceText.setVisibility(View.GONE);
            ((TextView)weeklyLayout.findViewById(R.id.trial_nr_of_days)).setText(info.getPrice());

        }
        else{
            // Builds, for example, "(then $1.99/week)" from the store's formatted price. This
            // wording is hard-coded here and does not come from string resources.
            weekPriceText.setText(new StringBuilder().append("(then ").append(info.getPrice()).append("/week)").toString());
        }

    }

    private void setupYearlyPlan(final SkuDetails info) {
        oneYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusUtils.getBus().post(new MainActivity.BuySkuEvent(info.getSku(), MainActivity.BuySkuEvent.SkuType.SUBS));
            }
        });

        // Label text is the one_year string, a space, then the formatted price.
        StringBuilder sb = new StringBuilder()
                .append(getString(R.string.one_year)).append(" ").append(info.getPrice());

        oneYearText.setText(sb.toString());
    }

    private void setupPlans(HashMap<String, SkuDetails> products) {

        // With no products, nothing is set up. A period missing below likewise leaves its button
        // with the layout's default text and no click listener.
        if (products.size() == 0){
            return;
        }
        // Keys are the subscription periods indexed in loadProducts. Only one week, one month and
        // one year are looked up, and products with any other period are ignored.
        SkuDetails weeklyPlan = products.get("P1W");
        SkuDetails monthlyPlan = products.get("P1M");
        SkuDetails yearlyPlan = products.get("P1Y");

        if (weeklyPlan != null){
            setupWeeklyPlan(weeklyPlan);
        }

        if (monthlyPlan != null){
            setupMonthlyPlan(monthlyPlan);
        }

        if (yearlyPlan != null){
            setupYearlyPlan(yearlyPlan);
        }
    }

    /**
     * Same pattern as the yearly plan: a click posts a SUBS purchase event for this SKU, and the
     * label is the one_month string, a space and the price.
     */
    private void setupMonthlyPlan(final SkuDetails info) {
        oneMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusUtils.getBus().post(new MainActivity.BuySkuEvent(info.getSku(), MainActivity.BuySkuEvent.SkuType.SUBS));
            }
        });

        StringBuilder sb = new StringBuilder()
                .append(getString(R.string.one_month)).append(" ").append(info.getPrice());

        oneMonthText.setText(sb.toString());
    }


    /**
     * Acts only when the fragment is embedded, since a dialog has its own window and the
     * activity's bar is left alone. It also returns when the fragment is detached or the activity
     * has no support action bar. The cast requires the host to be an AppCompatActivity.
     */
    private void toggleActionBar(boolean visible){

        if (getShowsDialog()){
            return;
        }

        if (getActivity() == null){
            return;
        }

        ActionBar supportActionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (supportActionbar == null){
            return;
        }
        if (visible){
            supportActionbar.show();
        }else{
            supportActionbar.hide();
        }
    }
}
