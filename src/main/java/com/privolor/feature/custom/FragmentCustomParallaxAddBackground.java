/*
 * Lets the user pick one background image from the gallery for a parallax wallpaper and hands it
 * to the parallax editor. On Android 6.0 and later, a tap first asks for storage permissions, then
 * opens the picker. The chosen image is passed through ImageUtils.resizeImage with a 2048 by 2048
 * bound into the custom images directory, and a navigation request to CustomParallaxEditor
 * carrying its Uri is queued, then released in onResume. A native ad from the view model's video
 * ad stream fills the ad container, and the custom images directory is deleted when the fragment
 * is destroyed.
 */
package com.privolor.feature.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.helper.ReleasableList;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentCustomParallaxAddBackground extends BaseFragment implements TitleProvider {

    private View addBackgroundButton;
    /**
     * Holds navigation requests made in onActivityResult until onResume releases them.
     */
    private ReleasableList navigator;
    private ViewGroup adContainer;
    private CustomMainViewModel viewModel;

    /**
     * Request code 100 ties the result to onActivityResult. Google Photos is targeted only when
     * AppHelper reports it enabled. If the picker fails to start, the error is printed and the tap
     * does nothing.
     */
    private void openGalleryPicker() {
        try {
            Intent imagePicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (AppHelper.isGooglePhotosEnabled(getContext())) {
                imagePicker.setPackage("com.google.android.apps.photos");
            }
            startActivityForResult(imagePicker, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks only for the storage permissions not yet granted, under request code 200, and opens the
     * picker at once when both are already granted. For example, with read granted and write not,
     * only write is requested; the picker then opens because read is still granted.
     */
    private void requestStoragePermissions() {
        String write = "android.permission.WRITE_EXTERNAL_STORAGE";
        String read = "android.permission.READ_EXTERNAL_STORAGE";

        int hasWritePermission = ContextCompat.checkSelfPermission(getActivity(), write);
        int hasReadPermission = ContextCompat.checkSelfPermission(getActivity(), read);

        List<String> permissions = new ArrayList<>();

        if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
            permissions.add(write);
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED)
            permissions.add(read);

        String[] requestPermissions = null;

        if (!permissions.isEmpty())
            requestPermissions = permissions.toArray(new String[permissions.size()]);

        if (requestPermissions != null && requestPermissions.length > 0)
            requestPermissions(requestPermissions, 200);
        else
            openGalleryPicker();
    }

    @Override
    public int getLayoutId() {
        // flagE picks the redesigned layout, and displayAdmobNative reads it again before showing
        // the ad slot.
        return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_parallax_add_background_redesign : R.layout.fragment_custom_parallax_add_background;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Proceeds only on a successful pick that carries a data Uri. Any exception inside,
            // such as a null path from getFilePath, is reported through CrashReporter and queues
            // no navigation.
            if (resultCode == Activity.RESULT_OK && requestCode == 100 && data != null && data.getData() != null) {

                // Recorded first so that a crash during copying carries the source Uri.
                FirebaseCrashlytics.getInstance().setCustomKey("parallax_background_path", data.getData().toString());

                File storageDir = ImageUtils.getCustomImagesDir(true);
                String path = ImageUtils.getFilePath(getActivity(), data.getData());
                // Keeps the text after the last slash, so /sdcard/DCIM/beach.jpg gives beach.jpg.
                // A path without a slash is used whole, since lastIndexOf returns -1 and substring
                // then starts at 0.
                String name = path.substring(path.lastIndexOf("/") + 1);
                File customImage = new File(storageDir, name);
                // If a file of the same name is already in the directory, it is reused as is
                // without resizing again.
                if (!customImage.exists()) {
                    ImageUtils.resizeImage(path, customImage.getAbsolutePath(), 2048, 2048, false, null);
                }

                // The editor receives a list of Uris under custom_parallax_images_uri; here the
                // list holds one entry.
                final ArrayList<Uri> customImages = new ArrayList<>();

                customImages.add(Uri.fromFile(customImage));

                Bundle args = new Bundle();
                args.putParcelableArrayList("custom_parallax_images_uri", customImages);
                NavigationRequest nextDestination = new NavigationRequest(Screen.CustomParallaxEditor);
                nextDestination.setBundle(args);

                // Queued rather than navigated at once; onResume releases it.
                navigator.add(nextDestination);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigator = new ReleasableList();
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes every copied background when the fragment goes away. A SecurityException is
            // ignored so destruction still proceeds.
            ImageUtils.deleteRecursively(ImageUtils.getCustomImagesDir(false));
        } catch (SecurityException ignored) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the picker when read permission is granted, whatever the other results.
        if (requestCode == 200 && grantResults.length > 0
                && ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            openGalleryPicker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases the requests queued by onActivityResult, which arrives before onResume.
        navigator.releaseAll();
        viewModel.getVideoAdObservable()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(nativeAdHolder -> displayNative(nativeAdHolder), e -> { });
    }

    /**
     * Replaces any earlier ad and shows the slot only for the older layout. It then hides the slot
     * for premium users and starts a bounce on the ad's call-to-action view.
     */
    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(nativeAd, R.layout.admob_native_big_custom_editor);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        if (!DetailLayoutConfig.fetch().flagE)
            adContainer.setVisibility(View.VISIBLE);

        if (AppPreferences.isPremiumPurchased(getContext()))
            adContainer.setVisibility(View.GONE);

        BounceAnimations.playBounce(adView.findViewById(R.id.call_to_action));
    }

    /**
     * Holders that are null, empty or lack an AdMob ad leave the container untouched.
     */
    private void displayNative(NativeAdHolder2 nativeAdHolder) {
        if (nativeAdHolder != null && !nativeAdHolder.isEmpty && nativeAdHolder.hasAdMobAd()) {
            displayAdmobNative(nativeAdHolder.adMobAd);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adContainer = view.findViewById(R.id.adContainer);
        addBackgroundButton = view.findViewById(R.id.customParallaxAddBackgroundButton);
        addBackgroundButton.setOnClickListener(v -> {
            // Runtime permissions exist from Android 6.0 (API 23); older versions open the picker
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermissions();
            } else {
                openGalleryPicker();
            }
        });
    }
}
