/*
 * Lets the user apply a filter to an image file, frame it with a fixed, screen-shaped crop and
 * save it as a custom image theme. onCreate reads the file path and short name from the arguments.
 * onViewCreated decodes the file once into originalBitmap and wires up the crop view, the filter
 * strip and the buttons. Each filter pick runs on an io thread against originalBitmap and shows
 * the result in the crop view. Saving writes the current bitmap through BitmapUtils.saveToFile
 * with the source path, reloads the crop view and crops over the same Uri; only when that crop is
 * written is the theme saved and the local tab opened.
 */
package com.privolor.feature.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.InitialPosition;
import com.steelkiwi.cropiwa.shape.CropIwaRectShape;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BitmapUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ScreenUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.File;

public class FragmentCustomImageFilters extends BaseFragment implements FilterAdapter.OnFilterSelectedListener {

    /**
     * Argument keys read in onCreate. A null or empty path makes onViewCreated show an error and
     * go back.
     */
    static String editedImagePathKey = "custom_edited_image_path";
    static String editedImageShortNameKey = "custom_edited_image_shortname";
    /**
     * Set only when the file exists. The crop view loads from it, and setupCropCallbacks writes
     * the crop output back to it.
     */
    private Uri imageUri;
    private String imagePath;
    private String imageShortName;
    private CropIwaView cropView;
    private RecyclerView filtersRecyclerView;
    private TextView saveButton;
    private TextView skipButton;
    private ImageView backButton;
    /**
     * Decoded once from imagePath and never recycled here. Every filter starts from it, so picks
     * do not stack on each other.
     */
    private Bitmap originalBitmap = null;
    /**
     * Holds the latest filter output. It is recycled once a newer filter result is shown, unless a
     * save is running.
     */
    private Bitmap editedBitmap;
    private View loadingView;
    /**
     * Holds the save and filter pipelines so onDestroyView can drop their pending main-thread
     * callbacks.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Switches to the UI thread, then posts four bus events in order: a tag event named
     * custom_image_ plus the short name, the main pager screen, a switch to the local tab, and
     * action options titled with that name. For example, the short name sunset gives
     * custom_image_sunset. With no activity attached, nothing is posted.
     */
    private void openLocalTab() {
        String name = "custom_image_" + imageShortName;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                EventLogger.logCtProcessing("image", "finished");
                BusUtils.getBus().post(new ApkStatusListener.PackageTagEvent(name));
                BusUtils.getBus().post(Screen.MainPager);
                BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
                BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
                builder.setTitle(name);
                builder.setEnabled(true);
                BusUtils.getBus().post(builder.build());
            });

        }
    }

    /**
     * Builds a horizontal strip whose adapter reports taps back through onFilterSelected on this
     * fragment.
     */
    private void setupFilters() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        filtersRecyclerView.setLayoutManager(linearLayoutManager);
        FilterAdapter filterAdapter = new FilterAdapter(requireContext(), this);
        filtersRecyclerView.setAdapter(filterAdapter);
    }

    private void setupCropper() {

        // Screen width and height become the crop frame's aspect ratio. For example, 1080 by 1920
        // gives a 9:16 frame, and the user cannot resize it because dynamic crop is off.
        final Pair<Integer, Integer> dims = ScreenUtils.getScreenSize(requireActivity());

        cropView.configureOverlay().setDynamicCrop(false);
        cropView.configureOverlay().setCropShape(new CropIwaRectShape(cropView.configureOverlay()));
        cropView.configureOverlay().setAspectRatio(new com.steelkiwi.cropiwa.AspectRatio(dims.first, dims.second));
        cropView.configureOverlay().setShouldDrawGrid(false);

        // Commits the overlay settings made above before the image is configured.
        cropView.configureOverlay().apply();

        // The user can zoom between 0.1x and 3x and drag the image, which starts centered inside
        // the frame.
        cropView.configureImage().setMinScale(0.1f);
        cropView.configureImage().setMaxScale(3f);
        cropView.configureImage().setScale(0.011f);
        cropView.configureImage().setImageInitialPosition(InitialPosition.CENTER_INSIDE);
        cropView.configureImage().setTranslationEnabled(true);
        cropView.configureImage().setScaleEnabled(true);

        cropView.setImageUri(imageUri);
    }

    /**
     * Shows a toast, then leaves the screen through the activity's back handling.
     */
    private void showFileError() {
        Toast.makeText(requireContext(), "The file could not be read", Toast.LENGTH_LONG).show();
        requireActivity().onBackPressed();
    }

    /**
     * Writes editedBitmap on an io thread, or originalBitmap when no filter was picked. On the
     * main thread, the success handler reloads the crop view from imageUri, then doOnTerminate
     * starts the crop and re-enables save. doOnTerminate also runs on error, so a failed write
     * still goes on to the crop.
     */
    private void saveImage() {
        disposables.add(Observable.fromCallable(() -> {
            Bitmap bitmapToUse = editedBitmap != null ? editedBitmap : originalBitmap;
            return BitmapUtils.saveToFile(bitmapToUse, imagePath);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    // Runs after the success handler has reloaded the image, and also after an
                    // error.
                    setupCropCallbacks();
                    saveButton.setEnabled(true);
                }).subscribe((Consumer<String>) savedPath -> {
                    cropView.setImageUri(imageUri);
                },
                Throwable::printStackTrace)
        );
    }

    private void setupClickListeners() {

        backButton.setOnClickListener(v -> requireActivity().onBackPressed());

        skipButton.setOnClickListener(v -> openLocalTab());

        // A disabled save button marks a save as running, and onFilterSelected checks it before
        // recycling a bitmap.
        saveButton.setOnClickListener(v -> {
            loadingView.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
            saveImage();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_image_filters;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both stay null without arguments, and onViewCreated treats that as a file error.
            imagePath = getArguments().getString(editedImagePathKey);
            imageShortName = getArguments().getString(editedImageShortNameKey);
        }
    }

    @Override
    public void onDestroyView() {
        // Disposes pending save and filter work so their main-thread callbacks do not touch views
        // that are gone.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        backButton = view.findViewById(R.id.back);
        skipButton = view.findViewById(R.id.skip);
        cropView = view.findViewById(R.id.image_preview);
        filtersRecyclerView = view.findViewById(R.id.filters_recyclerview);
        saveButton = view.findViewById(R.id.save);
        loadingView = view.findViewById(R.id.loadingView);

        if (imagePath != null && !imagePath.isEmpty()) {

            final File file = new File(imagePath);
            if (file.exists()) {
                // Decoded at full size. If decoding fails, decodeFile returns null and
                // onFilterSelected then does nothing.
                originalBitmap = BitmapFactory.decodeFile(imagePath);
                imageUri = Uri.fromFile(file);
            } else {
                showFileError();
            }

            setupCropper();
            setupFilters();
            setupClickListeners();
        } else {
            showFileError();
        }

    }

    /**
     * Crops over imageUri as JPEG at quality 100, so the source file itself becomes the cropped
     * image before the listener saves the theme.
     */
    private void setupCropCallbacks() {

        com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder saveConfigBuilder = new com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder(imageUri);
        saveConfigBuilder.setCompressFormat(Bitmap.CompressFormat.JPEG);
        saveConfigBuilder.setQuality(100);
        cropView.crop(saveConfigBuilder.build());

        // After the crop is written, the loading view and save button are reset whatever the
        // outcome. Only a successful saveCustomImageTheme moves on to the local tab.
        cropView.setCropSaveCompleteListener(uri -> {
            boolean success = BitmapUtils.saveCustomImageTheme(requireContext(), imagePath, imageShortName);
            loadingView.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            if (success) openLocalTab();
            else
                Toast.makeText(requireContext(), "Saving image failed", Toast.LENGTH_LONG).show();

        });
        cropView.setErrorListener(e -> {
            e.printStackTrace();
            loadingView.setVisibility(View.GONE);
            saveButton.setEnabled(true);
        });
    }

    @Override
    public void onFilterSelected(int filterIndex) {
        // Skipped when decoding failed. Each filter is applied to originalBitmap, so picks never
        // compound, and the loading view stays up while the work runs.
        if (originalBitmap != null) {
            disposables.add(Observable.fromCallable(() -> BitmapUtils.applyFilter(filterIndex, originalBitmap))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((Consumer<Disposable>) disposable -> loadingView.setVisibility(View.VISIBLE))
                    .doOnTerminate(() -> loadingView.setVisibility(View.GONE))
                    .subscribe((Consumer<Bitmap>) filteredBitmap -> {
                        Bitmap previousBitmap = editedBitmap;
                        editedBitmap = filteredBitmap;
                        cropView.setImage(editedBitmap);
                        // The isRecycled check avoids recycling the same bitmap twice. While a save
                        // runs the save button is disabled and the previous bitmap is left to GC.
                        // Filter 0 returns originalBitmap itself, which is never recycled.
                        if (previousBitmap != null && previousBitmap != filteredBitmap
                                && previousBitmap != originalBitmap && !previousBitmap.isRecycled()
                                && saveButton.isEnabled()) {
                            previousBitmap.recycle();
                        }
                    }, Throwable::printStackTrace));

        }
    }
}
