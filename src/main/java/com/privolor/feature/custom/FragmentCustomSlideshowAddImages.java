/*
 * First screen of the custom slideshow flow: it gets images from a picker and queues navigation to
 * the slideshow editor. On API 23 and above, the add button first collects the storage permissions
 * that are still missing and requests them under code 200; otherwise it opens the picker under
 * code 100. The picker result is turned into a Uri list and added to navigator, and onResume
 * releases it. onResume also subscribes to the view model's ad stream and renders AdMob native ads
 * into adContainer.
 */
package com.privolor.feature.custom;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.privolor.helper.ReleasableList;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentCustomSlideshowAddImages extends BaseFragment implements TitleProvider {
    private View addButton;
    private ViewGroup adContainer;



    private CustomMainViewModel viewModel;
    private ReleasableList navigator;

    private void pickImages() {
        try {
            // Request code 100 must match the check in onActivityResult. A failure to launch, such
            // as having no picker app, is only logged.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            if (AppHelper.isGooglePhotosEnabled(getContext())) {
                intent.setPackage("com.google.android.apps.photos");
            }
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestStoragePermission() {
        // Only permissions that are not yet granted are requested. If both are granted, the picker
        // opens at once.
        int res = ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res2 = ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] reqPerms = null;
        List<String> permList = new ArrayList<String>();

        if (res != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (res2 != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!permList.isEmpty()) {
            reqPerms = new String[permList.size()];
            reqPerms = permList.toArray(reqPerms);
        }

        if (reqPerms != null && reqPerms.length > 0) {
            this.requestPermissions(
                    reqPerms,
                    200);
        } else {
            // Fall back
            pickImages();
        }
    }

    private void displayAdmobNative(NativeAd result) {
        NativeAdRenderer ad = new NativeAdRenderer(getContext());
        View adView = ad.inflate(result, R.layout.admob_native_big_custom_editor);

        // Any earlier ad is removed first, so only one ad is ever shown in the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // In the redesign layout the container's visibility is left alone. The premium check comes
        // after this one, so premium users never see the ad.
        if (!DetailLayoutConfig.fetch().flagE) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (AppPreferences.isPremiumPurchased(getContext())) {
            adContainer.setVisibility(View.GONE);
        }
        //Bouncing animation
        BounceAnimations.playBounce(adView.findViewById(R.id.call_to_action));
    }

    private void displayNative(NativeAdHolder2 adHolder) {
        // Null or empty holders are ignored, and only AdMob ads are rendered.
        if (adHolder == null || adHolder.isEmpty) {
            return;
        }
        if (adHolder.hasAdMobAd()) {
            displayAdmobNative(adHolder.adMobAd);
        }
    }

    @Override
    public int getLayoutId() {
        return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_slideshow_add_images_redesign : R.layout.fragment_custom_slideshow_add_images;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // A multiple selection arrives as ClipData, one Uri per item, so three picked
                // images give three entries. A single pick arrives through getData.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data!=null && data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int ind = 0; ind < clipData.getItemCount(); ind++) {
                        ClipData.Item item = clipData.getItemAt(ind);
                        Uri uri = item.getUri();
                        uris.add(uri);
                    }
                } else if (data!=null && data.getData() != null) {
                    Uri uri = data.getData();
                    uris.add(uri);
                }
                // Nothing is queued when no image came back.
                if (uris.size()>0) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("custom_slideshow_images_uri", uris);
                    NavigationRequest req = new NavigationRequest(Screen.CustomVideoSlideshowEditor);
                    req.setBundle(bundle);
                    // The request is added rather than posted. Android calls onActivityResult
                    // before onResume, which then releases it.
                    navigator.add(req);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created here, before onResume first releases it.
        navigator = new ReleasableList();
        viewModel = ViewModelProviders.of(this.getActivity()).get(CustomMainViewModel.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // Read permission decides, whatever the other results.
            if (grantResults.length>0 && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickImages();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (navigator != null) {
            navigator.releaseAll();
        }
        // AutoDispose ends the subscription at the matching lifecycle event, which is onPause for
        // one made in onResume, so each resume subscribes again. Errors are swallowed.
        viewModel.getSlideshowAdObservable().as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(this::displayNative, e -> {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adContainer =  view.findViewById(R.id.adContainer);
        addButton = view.findViewById(R.id.customSlideshowAddImagesButton);
        addButton.setOnClickListener(v -> {
            // Runtime storage permissions exist only from API 23, so older devices go straight to
            // the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermission();
            } else {
                pickImages();
            }
        });
    }

    @Override
    public String provideTitle(Context context) {
        // Empty title for this screen.
        return "";
    }

}
