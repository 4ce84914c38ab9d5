/*
 * Runs the start screen of the custom wizard as an MVI loop. onViewCreated hands two merged
 * PublishSubjects to WizardViewModel.processIntents, and the state stream, subscribed on each
 * resume, fills a four-column grid. Storage permission is asked for first, and a denial shows a
 * request card whose button can escalate to the system settings page. Adapter events either push a
 * new LoadIntent or navigate: images open a type chooser, videos open the video editor, and menu
 * entries post creator screens on the event bus. Autocreated wallpapers can be deleted, or
 * imported into the downloaded themes.
 */
package com.privolor.feature.custom.wizard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.ThemeFileUtils;
import com.privolor.app.ThemeFolderManager;
import com.privolor.caller.CallerPermissions;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.custom.CustomMainViewModel;
import com.privolor.feature.custom.FragmentCustomVideoEditor;
import com.privolor.feature.custom.autocreated.AutocreatedAdapter;
import com.privolor.feature.custom.autocreated.AutocreatedWallpaperService;
import com.privolor.helper.EventLogger;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.state.Store;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomWizardStartFragment extends BaseFragment
        implements Store<WizardIntent, WizardState>, TitleProvider, MainPageFragment.IVisible,
                                                    AutocreatedAdapter.WallpaperActionListener {

    private WizardViewModel wizardViewModel;
    private CustomMainViewModel mainViewModel;

    private View requestCard;
    protected View requestAgainButton;
    private RecyclerView mediaList;
    private WizardListAdapter adapter;

    private EventLogger tracker;

    /**
     * Set when a permission result comes back denied. onResume consumes it to reveal the request
     * card, because the result is delivered before the fragment resumes.
     */
    private boolean permissionDenied;
    /**
     * Set only by the request-again button, so a permanent denial opens app settings only after
     * the user asks again, never on the automatic first request.
     */
    private boolean pendingSettingsRedirect;

    /**
     * selectionSubject carries the collapsed load that onResume emits, and resultSubject carries
     * loads from expanding a category. Neither replays, so values pushed before the view model
     * subscribes are lost.
     */
    private PublishSubject<WizardIntent.LoadIntent> selectionSubject = PublishSubject.create();
    private PublishSubject<WizardIntent> resultSubject = PublishSubject.create();

    /**
     * Guards loadGalleryMedia within this instance; the preference check inside that method covers
     * later instances and launches.
     */
    private boolean loadingMedia = false;

    private Observable<WizardIntent.LoadIntent> selectionStream() {
        return selectionSubject;
    }

    private Observable<WizardIntent> resultStream() {
        return resultSubject;
    }

    /**
     * Opens the system application-details page for the package named here, where storage
     * permission can still be granted once the in-app prompt no longer appears. Request code 1343
     * identifies this launch.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.privolor.livewallpaperpro", null);
        intent.setData(uri);
        startActivityForResult(intent, 1343);
    }

    /**
     * Each of the four creator openers follows one pattern: log the option with place clw_screen,
     * then post the target Screen on the event bus for its listener to navigate.
     */
    private void openImageCreator() {
        EventLogger.logCtOptionClickWithPlace("image", "clw_screen");
        BusUtils.getBus().post(Screen.CustomImageAdd);
    }

    private void openParallaxCreator() {
        EventLogger.logCtOptionClickWithPlace("parallax", "clw_screen");
        BusUtils.getBus().post(Screen.CustomParallaxAddBackground);
    }

    private void openSlideshowCreator() {
        EventLogger.logCtOptionClickWithPlace("slideshow", "clw_screen");
        BusUtils.getBus().post(Screen.CustomVideoSlideshowAddImages);
    }

    private void openVideoCreator() {
        EventLogger.logCtOptionClickWithPlace("video", "clw_screen");
        BusUtils.getBus().post(Screen.CustomVideoAddFile);
    }


    /**
     * Builds a four-column vertical grid in which the adapter decides each position's span: an
     * item with span 4 fills a row, while span 1 items sit four across. The list stays GONE until
     * onItemsLoaded receives a non-empty state.
     */
    private void setupGrid() {
        Context context = getContext();
        adapter = new WizardListAdapter(context, new ArrayList<>(), this);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4, RecyclerView.VERTICAL,
                                                                false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });
        mediaList.setLayoutManager(layoutManager);
        mediaList.setAdapter(adapter);
        mediaList.setVisibility(View.GONE);
    }

    /**
     * Queries the camera folder through MediaStore once and hands the paths to
     * autocreateWallpapers. The query runs on the io scheduler and delivers on the main thread,
     * and the subscription is disposed at ON_DESTROY. Errors are only printed, and because
     * loadingMedia stays true afterwards, this instance does not query again.
     */
    private void loadGalleryMedia() {
        if (loadingMedia) return; // load only once
        if (AppPreferences.isAlreadyAutocreatedWlps(getContext())) return;
        loadingMedia = true;
        String cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
        // The selection compares BUCKET_ID with the hashCode of the lowercased camera path,
        // written as a decimal string.
        String bucketId = String.valueOf(cameraDir.toLowerCase().hashCode());
        // Rows come back ordered by _ID descending, so the highest id comes first.
        Observable.fromCallable(() -> ImageUtils.getAllMediaPaths(getContext(), MediaStore.Files.FileColumns._ID + " DESC", MediaStore.Files.FileColumns.BUCKET_ID + " = ?", new String[]{bucketId}))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(list -> autocreateWallpapers(list), Throwable::printStackTrace);
    }

    /**
     * Merges both subjects into the single intent stream that onViewCreated hands to the view
     * model.
     */
    public Observable<WizardIntent> combinedStream() {
        return Observable.merge(selectionStream(), resultStream());
    }

    /**
     * Both view models are scoped to the activity, so their state outlives this fragment's view
     * and is shared with other fragments of that activity. mainViewModel.init runs on every
     * create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        tracker = new EventLogger(activity);
        wizardViewModel = ViewModelProviders.of(activity).get(WizardViewModel.class);
        mainViewModel = ViewModelProviders.of(requireActivity()).get(CustomMainViewModel.class);
        mainViewModel.init();
    }

    @Override
    public void onDeleteWallpaper(LiveWallpaper wallpaper) {
        ThemeActions.showThreeButtonDialog(getContext(), "Delete Wallpaper",
                             "This wallpaper will not be available anymore." +
                                     " Are you sure you want to delete it?",
                                "Yes",
                                (dialog, which) -> {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (adapter != null) {
                                        adapter.removeWallpaper(wallpaper);
                                    }
                                    updateWallpaperCache(wallpaper);
                                }, "No",(dialog, which) -> {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }, null, null);
    }

    // managing permissions
    protected void requestStoragePermissions() {
        requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 2100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults  ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (2100 == requestCode) {
            // An empty result array, as when the request is interrupted, counts as not granted.
            boolean havePermissions = grantResults.length > 0;
            boolean showAskAgain = false;

            for (int i=0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    havePermissions = false;
                    // A denied permission with no rationale to show has been refused with no
                    // further prompt. Example: READ denied that way and WRITE granted gives
                    // havePermissions false and showAskAgain true.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        showAskAgain = true;
                    }
                }
            }
            if (!havePermissions) {
                Toast.makeText(getContext(), "Permissions denied", Toast.LENGTH_SHORT).show();
                permissionDenied = true;
            }
            // Settings open only for a permanent denial that followed the request-again button.
            // The flag is cleared first, so one tap leads to at most one redirect.
            if (showAskAgain && pendingSettingsRedirect) {
                pendingSettingsRedirect = false;
                openAppSettings();
            }
        }
    }

    // lifecycle
    @Override
    public void onResume() {
        super.onResume();

        // AutoDispose scoped from this inside onResume disposes at ON_PAUSE, so these
        // subscriptions are renewed on each resume without piling up.
        wizardViewModel.getStates()
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onItemsLoaded,
                        this::handleError);

        adapter.observeEvents()
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onItemClicked,
                        this::handleError);

        Context context = getContext();
        // With storage access, every resume asks again for the collapsed list. In compact config
        // the camera folder is also scanned, which loadGalleryMedia limits to once.
        if (CallerPermissions.hasStoragePermissions(context)) {
            selectionSubject.onNext(WizardIntent.LoadIntent.createCollapsed());
            if (CustomMainConfig.load().compact) {
                loadGalleryMedia();
            }
        }
        // Shows the request card once per denial, then resets the flag so later resumes leave the
        // card alone.
        if (permissionDenied) {
            permissionDenied = false;
            requestCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestCard = view.findViewById(R.id.custom_wizard_request_card);
        // The card stays hidden until onResume sees a denial; onItemsLoaded hides it again once
        // items arrive.
        requestCard.setVisibility(View.GONE);

        mediaList = view.findViewById(R.id.custom_wizard_media_list);

        requestAgainButton = view.findViewById(R.id.custom_wizard_btn_request_again);
        // Marks the next denial as eligible for the settings redirect before asking again.
        requestAgainButton.setOnClickListener(v -> {
            pendingSettingsRedirect = true;
            this.requestStoragePermissions();
        });

        setupGrid();

        // Wired before onResume emits anything, since the PublishSubjects do not replay. This call
        // repeats for every view that is created.
        wizardViewModel.processIntents(combinedStream());

        // Subclasses that return true move screen tracking and the first permission request
        // elsewhere; here both happen when the view is created.
        if (!shouldSkipPermissionCheck()) {
            trackScreenShown();
            Context context = getContext();
            boolean hasPermissions = CallerPermissions.hasStoragePermissions(context);
            if (!hasPermissions) {
                requestStoragePermissions();
            } else {
                if (this.requestAgainButton != null) {
                    this.requestAgainButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Copies the autocreated theme folder into downloadedThemes and refreshes the installed list.
     * It then posts bus events for the package, the main pager and the local tab, and only after
     * that deletes the autocreated copy.
     */
    private void importWallpaper(LiveWallpaper wallpaper) {
        File srcFolder = ThemeFileUtils.getFilesSubdir(requireContext(),
                                 "autocreatedThemes//" + wallpaper.packageName);
        File destFolder = ThemeFileUtils.getFilesSubdir(requireContext(),
                                 "downloadedThemes//" + wallpaper.packageName);
        // A failed copy is logged and stops here, so the autocreated source folder is kept.
        try {
            ImageUtils.copyDirectory(srcFolder, destFolder);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        InstalledWallpaperRepository.getInstance().refreshInstalled("added new theme ");
        BusUtils.getBus().post(new ApkStatusListener.PackageRemovedEvent(wallpaper.packageName));
        BusUtils.getBus().post(Screen.MainPager);
        BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL));
        ThemeFolderManager.getInstance().deleteTheme(requireContext(), wallpaper, "autocreatedThemes/");
    }

    private void updateWallpaperCache(LiveWallpaper wallpaper) {
        ThemeFolderManager.getInstance().deleteTheme(requireContext(), wallpaper,
                "autocreatedThemes/");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_wizard_start;
    }

    // MVI
    public void onItemsLoaded(WizardState state) {
        // An error state changes nothing on screen. Only a non-empty list swaps the request card
        // for the grid, so an empty list keeps whatever is already showing.
        if (state.error() != null) {
        } else {
            List<ListItem> items = state.toListItems();
            if (items != null && !items.isEmpty()) {
                requestCard.setVisibility(View.GONE);
                mediaList.setVisibility(View.VISIBLE);
                adapter.updateItems(items);
            }
        }
    }

    @Override
    public void onVisible() {

    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    @Override
    public void onPreview(LiveWallpaper wallpaper) {
        BaseActivity.ActionOptions.ActionOptionsBuilder builder = BaseActivity.ActionOptions.builder();
        builder.setTitle(wallpaper.packageName);
        builder.setEnabled(true);
        builder.setVisible(true);
        BusUtils.getBus().post(builder.build());
    }

    /**
     * ExpandCategory reloads through resultSubject with the event's image and video filters.
     * SelectItem, depending on the item kind, opens the type chooser for an image, the video
     * editor for a video, or one of the four creators for a menu entry. Other events are ignored.
     */
    private void onItemClicked(WizardViewEvent event) {
        if (event instanceof WizardViewEvent.ExpandCategory) {
            WizardViewEvent.ExpandCategory categoryEvent = (WizardViewEvent.ExpandCategory)event;
            resultSubject.onNext(WizardIntent.LoadIntent.create(categoryEvent.imagesFilter(), categoryEvent.videosFilter()));
        }
        else if (event instanceof WizardViewEvent.SelectItem) {
            WizardViewEvent.SelectItem selectItem = (WizardViewEvent.SelectItem)event;
            if (selectItem.item() instanceof ListItem.ImageItem) {
                tracker.logCtResFromGallery("image");
                CustomWizardTypeChooserDialog.newInstance(((ListItem.ImageItem) selectItem.item()).path)
                        .show(getChildFragmentManager(), "CustomWizardTypeChooser");
            }
            else if (selectItem.item() instanceof ListItem.VideoItem) {
                tracker.logCtResFromGallery("video");
                EventLogger.logCtOptionClickWithPlace("video", "video_gallery");
                ListItem.VideoItem videoItem = (ListItem.VideoItem) selectItem.item();
                FragmentCustomVideoEditor.saveUriAndOpen(getContext(), videoItem.path);
            }
            else if (selectItem.item() instanceof ListItem.WizardSelectionItem) {
                ListItem.WizardSelectionItem menuItem = (ListItem.WizardSelectionItem) selectItem.item();
                switch (menuItem.selection){
                    case CREATE_IMAGE:
                        openImageCreator();
                        break;
                    case CREATE_VIDEO:
                        openVideoCreator();
                        break;
                    case CREATE_SLIDESHOW:
                        openSlideshowCreator();
                        break;
                    case CREATE_PARALLAX:
                        openParallaxCreator();
                        break;
                    }
            }
        }
    }

    private void handleError(Throwable throwable) {
    }

    /**
     * The preference is set before labeling starts, so later loadGalleryMedia calls, in this
     * instance or a new one, return early. The paths go to the labeling service, and the adapter's
     * first item is then refreshed.
     */
    private void autocreateWallpapers(List<String> paths) {
        AppPreferences.setAlreadyAutocreatedWlps(getContext(), true);
        AutocreatedWallpaperService.startLabeling(getContext(), paths);
        if (adapter != null) {
            adapter.refreshFirstItem();
        }
    }

    @Override
    public void onSave(LiveWallpaper wallpaper) {
        ThemeActions.showThreeButtonDialog(getContext(), "Save Wallpaper",
                                "The wallpaper will be moved to your Gallery." +
                                        " Continue?",
                                "Yes",
                                (dialog, which) -> {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (adapter != null) {
                                        adapter.removeWallpaper(wallpaper);
                                    }
                                    importWallpaper(wallpaper);
                                }, "No",
                                (dialog, which) -> {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                },
                                "Preview",
                                (dialog, which) -> {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    onPreview(wallpaper);
                                });
    }


    /**
     * Hook for subclasses; returning false keeps the permission check and screen tracking in
     * onViewCreated.
     */
    protected boolean shouldSkipPermissionCheck() {
        return false;
    }

    protected void trackScreenShown() {
        UiEvents.logFlurryEvent(UiEvents.screenClwWizard);
        tracker.logClwWizardShown();
    }

    /**
     * Refreshes the adapter's first item, and does nothing while the adapter is still null because
     * setupGrid has not run yet.
     */
    protected void resetAdapter() {
        if (adapter != null) {
            adapter.refreshFirstItem();
        }
    }
}
