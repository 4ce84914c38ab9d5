/*
 * Editor for the ordered list of slideshow images, shown in a 3-column grid. setupRecycler reads
 * the Uri list from the arguments and puts a null entry at index 0. The same list object is given
 * to the adapter and changed in place by picks, deletions and drags. The create button allows at
 * most 10 real images. It then either goes straight to processing or asks the activity-scoped view
 * model, whose action LiveData triggers processing when it reports PROCESS_SLIDESHOW. Processing
 * posts a navigation request that carries the whole list, null entry included.
 */
package com.privolor.feature.custom;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.ad.AdManager;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.adapter.CustomSlideshowAdapter;
import com.privolor.ui.adapter.CustomSlideshowTouchCallback;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentCustomSlideshowEditor extends BaseFragment implements TitleProvider {
    private RecyclerView imageRecycler;
    private CustomSlideshowAdapter imageAdapter;
    private ArrayList<Uri> imageUris;
    private ItemTouchHelper itemTouchHelper;
    private Button createButton;

    CustomMainViewModel viewModel;
    /**
     * The adapter calls back here for add, delete and drag requests. Each one acts on imageUris or
     * on the shared ItemTouchHelper.
     */
    private CustomSlideshowAdapter.SlideshowListener adapterListener = new CustomSlideshowAdapter.SlideshowListener() {
        @Override
        public void onAddMore() {
            // Runtime storage permissions exist only from API 23, so older devices go straight to
            // the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermission();
            } else {
                pickImages();
            }
        }

        @Override
        public void onDeleteImage(int position) {
            if (imageUris != null && position>=0 && position <=imageUris.size()) {
                // The entry is removed from the list the adapter also holds, and then the list is
                // passed to setUris again.
                imageUris.remove(position);
                imageAdapter.setUris(imageUris);
            }
        }

        @Override
        public void onStartDrag(RecyclerView.ViewHolder holder) {
            // Starts a manual drag through the helper attached in setupRecycler.
            itemTouchHelper.startDrag(holder);
        }
    };

    @Override
    public int getLayoutId() {
        return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_slideshow_editor_redesign : R.layout.fragment_custom_slideshow_editor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                // New Uris are appended after the existing entries, so the null entry stays at
                // index 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data != null && data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int ind = 0; ind < clipData.getItemCount(); ind++) {
                        ClipData.Item item = clipData.getItemAt(ind);
                        Uri uri = item.getUri();
                        imageUris.add(uri);
                    }
                } else if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    imageUris.add(uri);
                }
                // setUris is called even when the picker returned nothing.
                imageAdapter.setUris(imageUris);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this.getActivity()).get(CustomMainViewModel.class);
        // The observer is tied to this fragment's lifecycle, so it stops receiving actions when
        // the fragment is destroyed.
        viewModel.getActionLiveData().observe(this, actionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        imageRecycler = rootView.findViewById(R.id.customSlideshowImagesRecycler);
        createButton = rootView.findViewById(R.id.customSlideshowCreateButton);
        createButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Subtracting 1 leaves out the null entry. Eleven images give a list of
                        // 12, and 11 > 10 shows the dialog; ten images proceed.
                        if ((imageUris.size() - 1) > 10) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.materialDialog);
                            builder.setMessage("Maximum 10 images are allowed.");
                            builder.setTitle(getString(R.string.warn_dialog));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // Ad-free users start at once. For everyone else, startProcessing runs
                            // only when actionObserver sees PROCESS_SLIDESHOW.
                            if (AdManager.isAdFreeEnabled(getContext())) {
                                startProcessing();
                            } else {
                                viewModel.processSlideshow();
                            }
                        }
                    }
                }
        );
        setupRecycler();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            if (grantResults.length>0 && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickImages();
            }
        }
    }

    /**
     * Null and every action other than PROCESS_SLIDESHOW are ignored.
     */
    private final Observer<CustomMainViewModel.UserAction> actionObserver = new Observer<CustomMainViewModel.UserAction>() {
        @Override
        public void onChanged(CustomMainViewModel.UserAction next) {
            if (next == null) {
                return;
            }
            switch (next) {
                case PROCESS_SLIDESHOW:
                    startProcessing();
                    break;
            }
        }
    };

    /**
     * Each string is parsed into a Uri, and the list is posted under the key that setupRecycler
     * reads, so it can open this editor from elsewhere.
     */
    public static void openWithImages(String ... imageSources) {
        ArrayList<Uri> srcList = new ArrayList<Uri>();
        for(String src: imageSources){
            srcList.add(Uri.parse(src));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("custom_slideshow_images_uri", srcList);
        NavigationRequest req = new NavigationRequest(Screen.CustomVideoSlideshowEditor);
        req.setBundle(bundle);
        BusUtils.getBus().post(req);
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    private void pickImages() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // EXTRA_ALLOW_MULTIPLE lets one pick return several images through ClipData. Request
            // code 100 matches onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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

    private void startProcessing() {
        Bundle bundle = new Bundle();
        // The list is passed as it stands, including the null entry at index 0 and the current
        // drag order.
        bundle.putParcelableArrayList("custom_slideshow_images_uri", imageUris);
        NavigationRequest req = new NavigationRequest(Screen.CustomSlideshowProcessing);
        req.setBundle(bundle);
        BusUtils.getBus().post(req);
    }

    private void requestStoragePermission() {
        // Only permissions that are not yet granted are requested under code 200. If both are
        // granted, the picker opens at once.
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

    private void setupRecycler() {
        // The key is shared with openWithImages and the add-images screen.
        imageUris = getArguments().getParcelableArrayList("custom_slideshow_images_uri");

        // A null placeholder goes first in the list.
        if (imageUris.isEmpty() || imageUris.get(0) != null) {
            // The check keeps the list from getting a second null entry. [a, b] becomes [null, a,
            // b], while [null, a] is left as it is.
            imageUris.add(0, null);
        }

        imageAdapter = new CustomSlideshowAdapter(getContext(), imageUris, adapterListener);

        // The callback is built on the adapter, so drags reorder the same list that imageUris
        // refers to.
        CustomSlideshowTouchCallback callback = new CustomSlideshowTouchCallback(imageAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(imageRecycler);
        imageRecycler.setAdapter(imageAdapter);

        // The grid has three columns, and setHasFixedSize tells the RecyclerView that content
        // changes do not alter its own size.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        imageRecycler.setHasFixedSize(true);
        imageRecycler.setLayoutManager(gridLayoutManager);
    }
}
