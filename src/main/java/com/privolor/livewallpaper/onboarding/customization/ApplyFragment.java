package com.privolor.livewallpaper.onboarding.customization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.StringUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

/**
 * Fragment showing a keyboard theme video preview, a native ad and a download button.
 */
public class ApplyFragment extends Fragment {

    /**
     * Set in onCreate and used by onViewCreated to log the screen view.
     */
    private AppEventsLogger logger;
    private CustomizationAdViewModel viewModel;
    private ViewGroup nativeAdContainer;
    private TextView downloadButton;

    /**
     * Taken from the child player in onViewCreated, which runs before onResume, so subscribeAds
     * always finds it set.
     */
    private Observable<ExoPlayerFragment.State> stateStream;

    /**
     * Disposable manager for rxJava.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    //region Lifecycle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires an AppCompatActivity host, as CustomizationActivity is; any other host
        // throws ClassCastException.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.onboard_set_keyboard));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        logger = AppEventsLogger.newLogger(getActivity());
        viewModel = ViewModelProviders.of(getActivity()).get(CustomizationAdViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apply, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the ad subscription while paused; getDisposables builds a new container on the next
        // resume.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on every resume because onPause disposed the previous subscription.
        subscribeAds();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Admob native ad is shown once finished loading
        nativeAdContainer = (ViewGroup) view.findViewById(R.id.fragment_apply_native_small);
        // Stays hidden until displayAd adds a view, so a missing or failed ad leaves no empty
        // space.
        nativeAdContainer.setVisibility(View.GONE);

        //Click on download button shows a dialog that redirects to GooglePlay
        downloadButton = (TextView) view.findViewById(R.id.fragment_apply_download);
        downloadButton.setOnClickListener(downloadClickListener);

        //Fragment with video preview
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        // Read from the player instance before the transaction commits, so the stream exists
        // before the player is attached.
        stateStream = playerFragment.getStateStream();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_apply_video, playerFragment, "ExoPlayerFragment");
        fragmentTransaction.commit();

        // adObserver removes itself on its first value, so this registration delivers at most one
        // callback.
        viewModel.getAdData().observe(ApplyFragment.this, adObserver);

        //Log "show_screen" event
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "Customization");
        logger.logEvent("Show_Screen", bundle);
    }
    //endregion

    //region Ad
    /**
     * Admob native ad is displayed only once video is ready to be displayed.
     */
    private void subscribeAds() {

        //ad already displayed
        if (hasAdContainerChildren()) {
            // An ad added on an earlier resume is kept, not replaced by a new one.
            return;
        }

        // Stream of non-empty ads
        Observable<NativeAdHolder2> admobStream = viewModel
                .getAdStream()
                .filter((Predicate<NativeAdHolder2>) adHolder -> !adHolder.isEmpty)
                .firstElement().toObservable();

        // Stream of video player states, filtered to first frame rendered or preview image shown
        Observable<ExoPlayerFragment.State> videoStateStream = stateStream.filter((Predicate<ExoPlayerFragment.State>) state ->
                ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state) || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state));

        //Combine the 2 streams into a stream that emits an ad once the video is ready.
        Disposable disposable =
                Observable.combineLatest(admobStream, videoStateStream, AdStateCombiner.INSTANCE)
                        .subscribe((Consumer<NativeAdHolder2>) this::displayAd, (Consumer<Throwable>) throwable -> {
                            // do nothing
                        });
        // Errors from either stream are ignored, so the container stays hidden. The subscription
        // ends with the next onPause.
        getDisposables().add(disposable);
    }

    /**
     * Check if a previous ad was shown or not.
     *
     * @return true if a previous ad was displayed.
     */
    private boolean hasAdContainerChildren() {
        // Null before onViewCreated, so nothing counts as displayed yet.
        if (nativeAdContainer == null) return false;
        return nativeAdContainer.getChildCount() > 0;
    }

    /**
     * Decides which type of ad to display based on the data and availability.
     *
     * @param ad object either containing an Admob ad or containing nothing.
     */
    private void displayAd(NativeAdHolder2 ad) {

        // Holders without an AdMob ad are ignored, leaving the container hidden.
        if (ad.isEmpty) return;

        if (ad.hasAdMobAd()) {
            displayAdmobNative(ad.adMobAd);
        }
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer admobView = new NativeAdRenderer(getContext());
        View adView = admobView.inflate(nativeAd, R.layout.admob_native_big);
        // Cleared first so the container holds exactly one ad; its child count then stops later
        // subscriptions.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        // Layouts without a call_to_action view are shown without animation.
        animateCallToAction(nativeAd, adView);
    }
    //endregion

    private io.reactivex.disposables.CompositeDisposable getDisposables() {
        // A new container replaces a missing one or one whose d() is true, such as one disposed in
        // onPause.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        return disposables;
    }

    private String getVideoPreviewUrl() {
        String shortname = OnboardingPrefs.getKeyboardThemeShortname(getContext());
        StringUtils.isEmpty(shortname);
        // Example: shortname "neon" gives the base URL followed by "videos/neon.mp4".
        return ServerUrls.getBaseUrl(getContext()) + "videos/" + shortname + ".mp4";
    }

    private String getImagePreviewUrl() {
        return "preview_img";
    }

    /**
     * Listener on download button, displays a dialog to redirect to GooglePlay
     */
    private final View.OnClickListener downloadClickListener = v -> {
        // The tag lookup stops repeated taps from stacking several copies of the dialog.
        if (getFragmentManager().findFragmentByTag("DownloadFromStoreDialog") == null) {
            new DownloadFromStoreDialog().show(getFragmentManager(), "DownloadFromStoreDialog");
        }
    };

    /**
     * Observes ad data and unsubscribes to prevent from further callback.
     */
    private final Observer<NativeAdHolder2> adObserver = adHolder -> viewModel.getAdData().removeObserver(this.adObserver);

    /**
     * Starts a bouncing animation on an ad's call to action button.
     *
     * @param nativeAd the holder object containing the ad.
     * @param adView   the view corresponding to the inflated ad layout.
     */
    private void animateCallToAction(NativeAd nativeAd, View adView) {
        View fbCallToAction = adView.findViewById(R.id.call_to_action);

        if (fbCallToAction != null) {
            BounceAnimations.playBounce(fbCallToAction);
        }
    }
}
