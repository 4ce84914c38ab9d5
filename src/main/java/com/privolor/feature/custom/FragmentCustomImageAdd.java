/*
 * Lets the user pick one gallery image and passes it to the editor, with a native ad shown below.
 * On Android 6.0 and up the add button first asks for storage read and write permissions. It then
 * launches an ACTION_PICK intent with request code 100, pinned to Google Photos when
 * AppHelper.isGooglePhotosEnabled says so. onActivityResult only records the picked path; the
 * editor opens on the next onResume. Each resume subscribes to the shared view model's parallax ad
 * stream, and AutoDispose ends that subscription at the matching pause, so subscriptions do not
 * pile up.
 */
package com.privolor.feature.custom;

import android.Manifest;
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

import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentCustomImageAdd extends BaseFragment implements TitleProvider {

    private View customAddButton;
    private ViewGroup adContainer;
    private CustomMainViewModel viewModel;
    /**
     * The path and flag are set in onActivityResult and consumed once in onResume.
     */
    private String pickedImagePath;
    private boolean hasPickedImage;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_image_add;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only request 100 is handled; a cancelled pick or a result without a data URI leaves the
        // earlier state untouched.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                        hasPickedImage = true;
                        Uri selectedImage = imageReturnedIntent.getData();
                        pickedImagePath = ImageUtils.getFilePath(getActivity(), selectedImage);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this fragment shares the view model instance with the
        // activity and any other fragment using the same scope.
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so a later resume does not reopen the editor; an empty path
        // makes openEditor show a toast instead.
        if (hasPickedImage) {
            hasPickedImage = false;
            FragmentCustomImageEdit.openEditor(getContext(), pickedImagePath);
        }

        // Errors from the ad stream are ignored.
        viewModel.getParallaxAdObservable()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::displayNative, e -> {
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adContainer = view.findViewById(R.id.adContainer);
        customAddButton = view.findViewById(R.id.customAddVideoButton);
        view.findViewById(R.id.loadingView);
        customAddButton.setOnClickListener(v -> {
            // Runtime permissions exist only from Android 6.0; older versions granted them at
            // install, so the picker launches directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissionsAndPick();
            } else {
                launchPicker();
            }
        });
    }

    private void checkPermissionsAndPick() {
        // Only permissions not yet granted are requested, with code 200; when none are missing the
        // picker opens at once.
        int hasWritePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        String[] permissionArr = null;

        if (!permissions.isEmpty()) {
            permissionArr = permissions.toArray(new String[permissions.size()]);
        }

        if (permissionArr != null && permissionArr.length > 0) {
            requestPermissions(permissionArr, 200);
        } else {
            //Permissions have been granted already, proceed
            launchPicker();
        }
    }

    /**
     * Just start the image picker intent
     */

    private void launchPicker() {
        // If starting the intent throws, for example when no app can handle it, the error is
        // printed and the tap has no effect.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (AppHelper.isGooglePhotosEnabled(getContext())) {
                intent.setPackage("com.google.android.apps.photos");
            }
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults means the request was interrupted, so nothing happens.
        switch (requestCode) {
            case 200:
                // Read permission decides. If it is denied, nothing further happens.
                if (grantResults.length > 0
                        && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //User accepted, we can launch the image picker!
                    launchPicker();
                }
        }
    }

    private void displayNative(NativeAdHolder2 adHolder) {
        // Null, empty or non-AdMob holders are skipped, leaving whatever ad the container already
        // shows.
        if (adHolder != null && !adHolder.isEmpty && adHolder.hasAdMobAd()) displayAdmobNative(adHolder.adMobAd);
    }

    private void displayAdmobNative(NativeAd adMobAd) {
        // The container is emptied first so only one ad is displayed, and the call-to-action
        // button gets a bounce animation.
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(adMobAd, R.layout.admob_native_big_custom_editor);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        BounceAnimations.playBounce(adView.findViewById(R.id.call_to_action));
    }
}
