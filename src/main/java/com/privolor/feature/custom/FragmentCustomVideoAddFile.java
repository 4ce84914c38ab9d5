package com.privolor.feature.custom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.BounceAnimations;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentCustomVideoAddFile extends BaseFragment implements TitleProvider {

    private boolean videoPicked;
    private String selectedVideoUri;
    private CustomMainViewModel viewModel;
    private View addVideoButton;
    private ViewGroup adContainer;

    private void launchVideoPicker() {
        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The request code 100 must match the one checked in onActivityResult. Failures such
            // as no app handling the intent are only printed.
            startActivityForResult(Intent.createChooser(intent, "Select Video"), 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPermissionsAndPick() {
        String[] permissionsRequired = null;
        // Each permission that is not yet granted is collected, and the picker opens right away
        // only when both are already granted.
        int permissionCheck1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            permissionsRequired = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
        }
        if (permissionsRequired != null && permissionsRequired.length > 0) {
            requestPermissions(permissionsRequired, 200);
        } else {
            //permission already granted, continue
            launchVideoPicker();
        }
    }

    private void displayAdmobNative(NativeAd ad) {

        NativeAdRenderer nativeAdRenderer = new NativeAdRenderer(getContext());
        View rootView = nativeAdRenderer.inflate(ad, R.layout.admob_native_big_custom_editor);
        // Clearing first means a later ad emission replaces the current ad instead of stacking
        // under it.
        adContainer.removeAllViews();
        adContainer.addView(rootView);
        // The redesigned layout keeps its own container visibility. Premium users get the
        // container hidden in either case, because that check runs last.
        if (!DetailLayoutConfig.fetch().flagE) {
            adContainer.setVisibility(View.VISIBLE);
        }

        if (AppPreferences.isPremiumPurchased(getContext())) {
            adContainer.setVisibility(View.GONE);
        }
        BounceAnimations.playBounce(rootView.findViewById(R.id.call_to_action));
    }

    private void displayNative(NativeAdHolder2 ad) {
        // Null or empty holders, and holders without an AdMob ad, leave the container unchanged.
        if (ad != null && !ad.isEmpty) {
            if (ad.hasAdMobAd()) {
                displayAdmobNative(ad.adMobAd);
            }
        }
    }

    @Override
    public int getLayoutId() {
        if (DetailLayoutConfig.fetch().flagE) {
            return R.layout.fragment_custom_video_add_file_redesign;
        }
        return R.layout.fragment_custom_video_add_file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the URI string is stored; opening the editor is deferred to onResume.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            videoPicked = true;
            selectedVideoUri = data.getDataString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read permission decides whether the picker opens, whatever the other results.
        if (requestCode == 200 && grantResults.length > 0 &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            launchVideoPicker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoPicked) {
            // The flag is cleared before opening, so a later resume does not open the editor a
            // second time.
            videoPicked = false;
            FragmentCustomVideoEditor.saveUriAndOpen(getContext(), selectedVideoUri);
        }

        // AutoDispose ties this subscription to the lifecycle, so a subscription made in onResume
        // is disposed at onPause and each resume subscribes anew. Errors are swallowed by the
        // empty handler.
        viewModel.getParallaxAdObservable().as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::displayNative, throwable -> {
                });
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
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        adContainer = (ViewGroup) rootView.findViewById(R.id.adContainer);

        addVideoButton = rootView.findViewById(R.id.customAddVideoButton);

        addVideoButton.setOnClickListener((view) -> {
            // Before Android M, permissions are granted at install time, so the picker opens
            // without a runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissionsAndPick();
            } else {
                //permission already granted, continue
                launchVideoPicker();
            }
        });
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }
}
