/*
 * Shows a dialog-capable screen that previews the premium app with a video and offers a download
 * button. When the view is created, the premium package from KeyboardLauncher becomes a shortname.
 * Its .mp4 file under the server's videos path feeds a child ExoPlayerFragment, and a screen-view
 * event is logged. The download button sends the user to the Play Store listing through
 * KeyboardLauncher, and the fragment is on the event bus only while resumed.
 */
package com.privolor.livewallpaper.onboarding.premiumapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

public class PremiumAppDetailFragment extends DialogFragment {

    private String shortname;
    private String videoFileName;
    private TextView downloadButton;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private AppEventsLogger eventLogger;
    private ViewGroup nativeAdContainer;

    /**
     * getContext() is read at click time, so the listener can be created with the fragment before
     * it is attached.
     */
    private final View.OnClickListener downloadClickListener = v -> KeyboardLauncher.openPremiumAppStore(getContext());

    private void refreshAdVisibility()
    {
        if (hasNativeAdChildren()) {
        }
    }

    private boolean hasNativeAdChildren() {
        // Before onViewCreated finds the container it is still null, which counts as having no ad
        // children.
        if (this.nativeAdContainer == null) {
            return false;
        }
        return this.nativeAdContainer.getChildCount() > 0;
    }

    private void loadVideoName()
    {
        String packageName = KeyboardLauncher.getPremiumAppPackage(getActivity());
        if (StringUtils.isEmpty(packageName)) return;

        this.shortname = AppInstallUtils.shortnameFromPackage(packageName);
        // For example, a shortname of "neon" gives "neon.mp4", which getVideoPreviewUrl appends
        // after the base URL's videos/ path.
        this.videoFileName = this.shortname + ".mp4";
    }

    private String getVideoPreviewUrl()
    {
        return ServerUrls.getBaseUrl(getContext()) + "videos/" + this.videoFileName;
    }

    private String getImagePreviewUrl()
    {
        return "wallpaper";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The logger is made here because onViewCreated, which runs later, logs with it.
        eventLogger = AppEventsLogger.newLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premiumapp, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so bus events reach this fragment only between
        // resume and pause.
        BusUtils.unregister(this);
        if (this.disposables != null) {
            this.disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusUtils.register(this);
        refreshAdVisibility();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before getVideoPreviewUrl below, which reads the file name it sets.
        loadVideoName();

        nativeAdContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        nativeAdContainer.setVisibility(View.GONE);

        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);

        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        exoPlayerFragment.getStateStream();

        FragmentTransaction fragmentManager = getChildFragmentManager().beginTransaction();
        // replace removes any fragment already in the video container, so a recreated view does
        // not stack a second player.
        fragmentManager.replace(R.id.wallpaper_detail_video, exoPlayerFragment, "ExoPlayerFragment");
        fragmentManager.commit();

        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper");
        eventLogger.logEvent("Show_Screen", params);
    }

}
