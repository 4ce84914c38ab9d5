/*
 * Crops and rotates one picked image, then saves the crop as a custom image theme. openEditor
 * copies the source into a fixed customLWImage.png, derives a short name from the file name, and
 * navigates here with both in the arguments. onViewCreated decodes that copy, folds its EXIF
 * orientation into the first rotation angle and sets up a fixed crop frame with the screen's
 * proportions. Rotating and saving run on the io scheduler and are tracked in disposables. A save
 * rewrites the copy if it was rotated, crops to cropped_image.jpg, registers it under the short
 * name, and posts bus events that return to the main pager's local tab.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.InitialPosition;
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.shape.CropIwaRectShape;
import com.privolor.helper.EventLogger;
import com.privolor.helper.ReleasableList;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BitmapUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;
import com.privolor.utils.ScreenUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class FragmentCustomImageEdit extends BaseFragment {


    private ImageView backButton;
    private TextView skipButton;
    private CropIwaView cropView;

    private TextView rotateButton;
    private TextView filtersButton;
    private TextView saveButton;
    private View loadingView;

    // edited values
    private Uri imageUri;

    // provided arguments

    private String imagePath;
    /**
     * Key the theme is saved under; onImageSaved also builds the package tag from it.
     */
    private String shortName;

    // queued navigation actions

    private ReleasableList navigator;

    // arguments

    static String PATH_ARG = "custom_added_image_path";
    static String SHORT_NAME_ARG = "custom_added_image_shortname";

    // edit state
    private float rotation = 90f;
    /**
     * True once a rotation has succeeded, which tells saveImage the in-memory bitmap differs from
     * the file and must be written back first.
     */
    private boolean cropReady = false;
    /**
     * Decoded working copy. decodeFile returns null for an undecodable file; then rotating does
     * nothing and saving skips the rewrite.
     */
    private Bitmap bitmap = null;
    /**
     * Cleared in onDestroyView so pending results do not reach views that are gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void openEditor(Context context, String imagePath) {
        // A null context does nothing, and an empty path only shows a toast.
        if (context == null) return;

        if (StringUtils.isEmpty(imagePath)) {
            Toast.makeText(context, "Image not found", Toast.LENGTH_SHORT).show();
            return;
        }

        File savingFolder = ImageUtils.getCustomImagesDir(true);

        // Takes the text after the last slash, so a path ending in a.jpg gives a.jpg, and a path
        // with no slash is used whole. A name already taken by a saved theme gets the current
        // millisecond time appended.
        String shortName = imagePath.substring(imagePath.lastIndexOf("/") + 1);

        if (BitmapUtils.hasCustomImageTheme(context, shortName)) {
            shortName += System.currentTimeMillis();
        }

        //noinspection ConstantConditions
        File file = new File(savingFolder, "customLWImage.png");

        // Every edit writes to the same file name, so the previous working copy is deleted before
        // the new copy is made.
        if (file.exists()) {
            file.delete();
        }

        ImageUtils.copyFileFromPath(imagePath, file.getAbsolutePath());

        Bundle bundle = new Bundle();
        bundle.putString(PATH_ARG, file.getAbsolutePath());
        bundle.putString(SHORT_NAME_ARG, shortName);

        NavigationRequest request = new NavigationRequest(Screen.CustomImageEdit);
        request.setBundle(bundle);

        BusUtils.getBus().post(request);
    }

    private void setupCropView() {
        // The crop frame is fixed in shape and uses the screen size pair as its aspect ratio, so
        // the saved crop matches the screen's proportions.
        Pair<Integer, Integer> screenSize = ScreenUtils.getScreenSize(requireActivity());

        // rectangular shape and style
        CropIwaOverlayConfig configurator = cropView.configureOverlay();

        configurator.setDynamicCrop(false);
        configurator.setCropShape(new CropIwaRectShape(cropView.configureOverlay()));
        configurator.setAspectRatio(new com.steelkiwi.cropiwa.AspectRatio(screenSize.first, screenSize.second));
        configurator.setShouldDrawGrid(false);
        configurator.apply();

        // pinch, zoom and move
        com.steelkiwi.cropiwa.config.CropIwaImageViewConfig configurator2 = cropView.configureImage();

        configurator2.setMinScale(0.1f);
        configurator2.setMaxScale(3f);
        configurator2.setScale(0.011f);

        configurator2.setImageInitialPosition(InitialPosition.CENTER_INSIDE);

        configurator2.setTranslationEnabled(true);
        configurator2.setScaleEnabled(true);

        // Loads the image from the file URI rather than from bitmap; the in-memory bitmap only
        // reaches the crop view after a rotation.
        cropView.setImageUri(imageUri);
    }

    /**
     * Rotate image
     */

    private void rotateImage() {
        // Without a bitmap the tap does nothing. The loader is hidden on success or error. On
        // success the rotated bitmap replaces the old one in the view and rotation drops back to
        // 90.
        if (bitmap != null) {
            loadingView.setVisibility(View.VISIBLE);
            disposables.add(Observable.fromCallable(() -> BitmapUtils.rotate(bitmap, rotation))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(() -> loadingView.setVisibility(View.GONE))
                    .subscribe(rotatedBitmap -> {
                        if (rotatedBitmap != null) {
                            bitmap = rotatedBitmap;
                            cropView.setImage(bitmap);
                            cropReady = true;
                            rotation = 90f;
                        }
                    }, Throwable::printStackTrace));
        }
    }


    private void saveImage() {
        // Without a rotation, or without a bitmap, the file already matches what the crop view
        // shows, so the crop starts at once.
        if (!cropReady || bitmap == null) {
            loadingView.setVisibility(View.VISIBLE);
            cropAndSave();
            return;
        }

        loadingView.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        // The rotated bitmap is written back over the working copy first. doOnTerminate also runs
        // on error, so cropping still starts and the save button comes back even if that write
        // failed.
        disposables.add(Observable.fromCallable(() -> BitmapUtils.saveToFile(bitmap, imagePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    cropAndSave();
                    saveButton.setEnabled(true);
                })
                .subscribe(path -> cropView.setImageUri(Uri.fromFile(new File(path))), Throwable::printStackTrace));
    }

    private void setupClickListeners() {

        backButton.setOnClickListener(v -> requireActivity().onBackPressed());

        // Skip hands the unedited working copy to the filters screen, ignoring any rotation or
        // crop.
        skipButton.setOnClickListener(v -> openFilters(imagePath));

        saveButton.setOnClickListener(v -> saveImage());

        rotateButton.setOnClickListener(v -> rotateImage());

        // The filters button runs the same save as the save button.
        filtersButton.setOnClickListener(v -> saveImage());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_image_edit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigator = new ReleasableList();
        // Without arguments imagePath stays null, and onViewCreated closes the screen.
        if (getArguments() != null) {
            imagePath = getArguments().getString(PATH_ARG);
            shortName = getArguments().getString(SHORT_NAME_ARG);
        }
    }

    @Override
    public void onDestroyView() {
        // Calling clear rather than dispose keeps the container usable, so a recreated view can
        // add new work.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases any requests left in navigator.
        if (navigator != null) navigator.releaseAll();
        // The crop view keeps its image, rotation, pan and zoom across pause and resume; it is set
        // up once in onViewCreated.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // views

        backButton = view.findViewById(R.id.back);
        skipButton = view.findViewById(R.id.skip);
        cropView = view.findViewById(R.id.image_preview);

        rotateButton = view.findViewById(R.id.rotate);
        filtersButton = view.findViewById(R.id.filters);
        saveButton = view.findViewById(R.id.save);
        loadingView = view.findViewById(R.id.loadingView);

        // parameters

        if (imagePath == null) {
            onFileUnreadable();
            return;
        }

        File file = new File(imagePath);
        if (!file.exists()) {
            onFileUnreadable();
            return;
        }

        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        imageUri = Uri.fromFile(file);

        // remember orientation fix
        try {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // If orientationToDegrees returns 90, the first tap rotates by 180, covering the EXIF
            // turn plus one quarter turn, and later taps rotate by 90. If reading EXIF fails,
            // rotation stays at 90.
            rotation = BitmapUtils.orientationToDegrees(orientation) + 90;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // cropView

        setupCropView();

        // clicks

        setupClickListeners();
    }

    private void onImageSaved() {
        // The package tag is custom_image_ plus the short name, e.g. custom_image_a.jpg. Bus posts
        // go through runOnUiThread in a fixed order: tag event, main pager, local tab, then action
        // options titled with the tag. The analytics event is logged even when the fragment is
        // detached and no posts are made.
        String packageName = "custom_image_" + shortName;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                EventLogger.logCtProcessing("image", "finished");
                BusUtils.getBus().post(new ApkStatusListener.PackageTagEvent(packageName));
                BusUtils.getBus().post(Screen.MainPager);
                BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
                BusUtils.getBus().post(BaseActivity.ActionOptions.builder()
                        .setTitle(packageName)
                        .setEnabled(true)
                        .build());
            });
        }

        UiEvents.logFlurryEvent(UiEvents.clwSuccess);
    }

    private void cropAndSave() {
        // Output goes to one fixed JPEG at quality 100, overwriting the previous crop.
        File outFile = new File(ImageUtils.getCustomImagesDir(true), "cropped_image.jpg");
        String path = outFile.getPath();

        com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder outputUriBuilder = new com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder(Uri.fromFile(outFile));
        outputUriBuilder.setCompressFormat(Bitmap.CompressFormat.JPEG);
        outputUriBuilder.setQuality(100);
        cropView.crop(outputUriBuilder.build());

        // When the crop file is written, it is registered as a theme under shortName. The loader
        // is hidden and the save button enabled whichever way that goes, and only success moves on
        // to onImageSaved.
        cropView.setCropSaveCompleteListener(uri -> {
            boolean saved = BitmapUtils.saveCustomImageTheme(requireContext(), path, shortName);
            loadingView.setVisibility(View.GONE);
            saveButton.setEnabled(true);

            if (saved) {
                onImageSaved();
            } else {
                Toast.makeText(requireContext(), "Saving image failed", Toast.LENGTH_LONG).show();
            }
        });

        // A crop error is only logged; the user sees nothing beyond the loader disappearing.
        cropView.setErrorListener(e -> {
            e.printStackTrace();
            loadingView.setVisibility(View.GONE);
            saveButton.setEnabled(true);
        });
    }

    private void onFileUnreadable() {
        // Called before the crop view is set up, so the screen closes with nothing loaded.
        Toast.makeText(requireContext(), "The file could not be read", Toast.LENGTH_LONG).show();
        requireActivity().onBackPressed();
    }

    private void openFilters(String path) {
        Bundle bundle = new Bundle();
        // The filters screen gets the given path and the short name, and the request is released
        // as soon as it is queued.
        bundle.putString(FragmentCustomImageFilters.editedImagePathKey, path);
        bundle.putString(FragmentCustomImageFilters.editedImageShortNameKey, shortName);

        NavigationRequest request = new NavigationRequest(Screen.CustomImageFilters);
        request.setBundle(bundle);
        navigator.add(request);

        if (navigator != null) {
            navigator.releaseAll();
        }
    }
}
