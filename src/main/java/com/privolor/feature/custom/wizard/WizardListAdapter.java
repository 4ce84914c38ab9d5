/*
 * Shows the wizard as one RecyclerView list of mixed rows: an auto-created wallpapers strip,
 * create options, and for each category a title row followed by image or video thumbnails. Each
 * row's type() picks its holder in onCreateViewHolder, and the item's class picks the bind method.
 * Taps go out as WizardViewEvents on one shared subject that callers read through observeEvents.
 * The adapter passes itself to the nested AutocreatedAdapter, and its own preview, save and delete
 * callbacks forward to the outer listener.
 */
package com.privolor.feature.custom.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.squareup.picasso.Picasso;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.custom.autocreated.AutocreatedAdapter;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.DisplayUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class WizardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AutocreatedAdapter.WallpaperActionListener {

    /**
     * Thumbnail edge in pixels. Each constructor call overwrites it with 96dp, so the 76 only
     * holds before any adapter exists.
     */
    private static int thumbSize = 76;
    /**
     * Extra top margin for titles after the first row, 24dp in pixels, also set by the
     * constructor.
     */
    private static int titleMargin;

    private List<ListItem> items;

    private LayoutInflater inflater;
    private Context context;
    /**
     * Created once from the application context and reused by every later adapter.
     */
    private static Picasso sharedPicasso;
    private Picasso picasso;
    private RequestManager glide;
    private RoundedCornersTransformation picassoCorners;
    private CenterCrop glideCrop;
    private RoundedCorners glideCorners;
    /**
     * Hot stream of row taps; subscribers get only the events emitted after they subscribe.
     */
    private PublishSubject<WizardViewEvent> viewEvents = PublishSubject.create();

    /**
     * The nested adapter created at the last bind of the auto-created row. It is null until that
     * row is bound, and removeWallpaper does nothing while it is null.
     */
    private AutocreatedAdapter autoCreatedAdapter;
    private AutocreatedAdapter.WallpaperActionListener listener;

    public static class TitleHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView expandButton;
        TextView collapseButton;

        public TitleHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.wizard_item_title);
            expandButton = view.findViewById(R.id.wizard_item_btn_expand);
            collapseButton = view.findViewById(R.id.wizard_item_btn_collapse);
        }
    }

    public static class ImagePreviewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;

        public ImagePreviewHolder(View view) {
            super(view);
            previewImage = view.findViewById(R.id.wizard_item_preview);
        }
    }

    public static class VideoPreviewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        public VideoPreviewHolder(View view) {
            super(view);
            previewImage = view.findViewById(R.id.wizard_item_preview_video);
        }
    }

    public static class AutoCreatedHolder extends RecyclerView.ViewHolder {
        View titleView;
        RecyclerView wallpapersList;

        public AutoCreatedHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.autocreated_title);
            wallpapersList = view.findViewById(R.id.autocreated_list);
        }
    }

    public static class CreateOptionsHolder extends RecyclerView.ViewHolder {
        View createImageButton;
        View createVideoButton;
        View createSlideshowButton;
        View createParallaxButton;

        public CreateOptionsHolder(View view) {
            super(view);
            createImageButton = view.findViewById(R.id.customWizardBtnCreateImage);
            createVideoButton = view.findViewById(R.id.customWizardBtnCreateVideo);
            createSlideshowButton = view.findViewById(R.id.customWizardBtnCreateSlideshow);
            createParallaxButton = view.findViewById(R.id.customWizardBtnCreateParallax);
        }
    }

    public WizardListAdapter(Context context, List<ListItem> items, AutocreatedAdapter.WallpaperActionListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        if (sharedPicasso == null) {
            sharedPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        picasso = sharedPicasso;
        glide = Glide.with(context);

        thumbSize = (int) DisplayUtils.dpToPx(96, context);
        titleMargin = (int) DisplayUtils.dpToPx(24, context);
        int px = (int) DisplayUtils.dpToPx(4, context);
        // Corner radius is 4dp with zero margin, matched by the Glide RoundedCorners so image and
        // video thumbnails look alike.
        picassoCorners = new RoundedCornersTransformation(px, 0);
        glideCrop = new CenterCrop();
        glideCorners = new RoundedCorners(px);

        this.listener = listener;
    }

    /**
     * Clears and refills the list given to the constructor, so that list must be mutable and the
     * caller sees the change. Every row is then rebound.
     */
    public void updateItems(List<ListItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public Observable<WizardViewEvent> observeEvents() {
        return viewEvents;
    }

    /**
     * Position 0 is the auto-created row in lists built by WizardState.toListItems; rebinding it
     * reloads that strip.
     */
    public void refreshFirstItem() {
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {

        // Casts the holder from the item's class, so each item's type() must give the view type
        // whose holder onCreateViewHolder builds: 0 image, 1 video, 2 title, 3 auto-created, 4
        // create options.
        ListItem item = items.get(position);
        if (item instanceof ListItem.ImageItem) {
            bindImageItem((ImagePreviewHolder) holderBase, (ListItem.ImageItem) item);
        } else if (item instanceof ListItem.VideoItem) {
            bindVideoItem((VideoPreviewHolder) holderBase, (ListItem.VideoItem) item);
        } else if (item instanceof ListItem.CollapsibleItem) {
            bindTitleItem((TitleHolder) holderBase, (ListItem.CollapsibleItem) item, position);
        } else if (item instanceof ListItem.SeparatorItem) {
            bindAutoCreatedItem((AutoCreatedHolder) holderBase, (ListItem.SeparatorItem) item);
        } else if (item instanceof ListItem.WizardSelectionItem) {
            bindSelectionItem((CreateOptionsHolder) holderBase, (ListItem.WizardSelectionItem) item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (2 == viewType) {
            return new TitleHolder(inflater.inflate(R.layout.wizard_list_item_title, parent, false));
        } else if (0 == viewType) {
            return new ImagePreviewHolder(inflater.inflate(R.layout.wizard_list_item_image, parent, false));
        } else if (1 == viewType) {
            return new VideoPreviewHolder(inflater.inflate(R.layout.wizard_list_item_video, parent, false));
        } else if (3 == viewType) {
            return new AutoCreatedHolder(inflater.inflate(R.layout.wizard_list_item_autocreated_wallpapers, parent, false));
        } else if (4 == viewType) {
            return new CreateOptionsHolder(inflater.inflate(R.layout.wizard_list_item_selection, parent, false));
        } else {
            // Types outside 0 to 4 end here; the error is logged through CrashReporter before
            // being thrown.
            IllegalArgumentException e = new IllegalArgumentException("WizardStartAdapter - Unknown viewType " + viewType);
            CrashReporter.logException(e);
            throw e;
        }
    }

    @Override
    public void onDeleteWallpaper(LiveWallpaper wallpaper) {
        if (null != listener) {
            listener.onDeleteWallpaper(wallpaper);
        }
    }

    /**
     * Removes the wallpaper from the nested adapter's current list and hands the list back. When
     * the last one goes, position 0 is rebound, which rebuilds the strip and then either hides it
     * or shows the placeholder.
     */
    void removeWallpaper(LiveWallpaper wallpaper) {
        if (null != autoCreatedAdapter) {
            List<LiveWallpaper> wallpapers = autoCreatedAdapter.getWallpapers();
            if (null != wallpapers) {
                wallpapers.remove(wallpaper);
                autoCreatedAdapter.setWallpapers(wallpapers);
                if (wallpapers.size() == 0) {
                    refreshFirstItem();
                }
            }
        }
    }

    /**
     * Called with adapter positions, so it must see the same items list as the bound rows; an
     * out-of-range position throws from List.get.
     */
    public int getSpanSize(int position) {
        // Title, selection and auto-created rows take 4 spans; all others take 1
        boolean isTitle = 2 == items.get(position).type();
        boolean isSelection = 4 == items.get(position).type();
        boolean isAutoCreated = 3 == items.get(position).type();
        return (isTitle || isSelection || isAutoCreated) ? 4 :
                1;
    }


    @Override
    public void onPreview(LiveWallpaper wallpaper) {
        if (null != listener) {
            listener.onPreview(wallpaper);
        }
    }

    private void bindImageItem(ImagePreviewHolder holderBase, ListItem.ImageItem item) {
        picasso.load("file://" + item.path)
                .resize(thumbSize, thumbSize)
                .centerCrop()
                .transform(picassoCorners)
                .into(holderBase.previewImage);

        // The listener is replaced on each bind, so a recycled holder sends the item it now shows
        // rather than an earlier one.
        holderBase.itemView.setOnClickListener(v -> viewEvents.onNext(WizardViewEvent.SelectItem.create(item)));
    }

    private void bindVideoItem(VideoPreviewHolder holderBase, ListItem.VideoItem item) {
        // Uses the same sizing as images, through Glide. The crop runs before the corners, so the
        // rounding applies to the square result.
        glide.load("file://" + item.path)
                .override(thumbSize, thumbSize)
                .transform(glideCrop, glideCorners)
                .into(holderBase.previewImage);
        holderBase.itemView.setOnClickListener(v -> viewEvents.onNext(WizardViewEvent.SelectItem.create(item)));
    }

    /*
    The top margin of a title is set in code: every title after the first row gets extra space above it.
     */
    private void bindTitleItem(TitleHolder holderBase, ListItem.CollapsibleItem item, int position) {
        holderBase.titleText.setText(item.label);

        // count 0 is the images title, so its expand sends (ALL, null); the videos title, count 1,
        // sends (null, ALL).
        holderBase.expandButton.setOnClickListener(v -> viewEvents.onNext(WizardViewEvent
                .ExpandCategory.create(item.count == 0 ? ItemFilter.ALL : null,
                                       item.count != 0 ? ItemFilter.ALL : null)));

        // Collapse mirrors expand with COLLAPSED; for example, the images title sends (COLLAPSED,
        // null).
        holderBase.collapseButton.setOnClickListener(v -> viewEvents.onNext(WizardViewEvent
                .ExpandCategory.create(item.count == 0 ? ItemFilter.COLLAPSED : null,
                                       item.count != 0 ? ItemFilter.COLLAPSED : null)));

        // Only COLLAPSED shows the expand button; ALL or a null filter shows collapse.
        if (ItemFilter.COLLAPSED.equals(item.filter)) {
            holderBase.expandButton.setVisibility(View.VISIBLE);
            holderBase.collapseButton.setVisibility(View.GONE);
        } else {
            holderBase.expandButton.setVisibility(View.GONE);
            holderBase.collapseButton.setVisibility(View.VISIBLE);
        }

        // Set on every bind, including 0 for position 0, because a recycled holder keeps the
        // margin of the row it last showed.
        int margin = position > 0 ? titleMargin : 0;
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) holderBase.titleText.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin,
                                margin,
                                layoutParams.rightMargin,
                                layoutParams.bottomMargin);
        holderBase.titleText.setLayoutParams(layoutParams);
    }

    private void bindAutoCreatedItem(AutoCreatedHolder holderBase, ListItem.SeparatorItem item) {
        // A new nested adapter replaces the old one on each bind, so removeWallpaper acts on the
        // strip bound last.
        autoCreatedAdapter = new AutocreatedAdapter(context, this);
        holderBase.wallpapersList.setAdapter(autoCreatedAdapter);
        // Orientation 0 is horizontal, not reversed.
        holderBase.wallpapersList.setLayoutManager(new LinearLayoutManager(context, 0, false));
        loadAutoCreatedWallpapers(holderBase);
    }

    private void loadAutoCreatedWallpapers(AutoCreatedHolder holder) {
        // Loaded synchronously on each bind of this row.
        List<LiveWallpaper> wallpapers =
                InstalledWallpaperRepository.getInstance().loadDownloadedWallpapers();

        if (null != autoCreatedAdapter) {
            autoCreatedAdapter.setWallpapers(wallpapers);
            // Title and list are shown only when at least one wallpaper was loaded.
            holder.titleView.setVisibility(wallpapers != null && wallpapers.size() > 0 ? View.VISIBLE : View.GONE);
            holder.wallpapersList.setVisibility(wallpapers != null && wallpapers.size() > 0 ? View.VISIBLE : View.GONE);
            // With none loaded, the placeholder is shown when auto-creation has started and the
            // loaded CustomMainConfig has highlighted set. This overrides the hidden state set
            // above.
            if (wallpapers.size() == 0 && AppPreferences.isAutocreatedStarted(context) &&
                    CustomMainConfig.load().highlighted) {
                autoCreatedAdapter.addPlaceholder(true);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.wallpapersList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSave(LiveWallpaper wallpaper) {
        if (null != listener) {
            listener.onSave(wallpaper);
        }
    }

    private void bindSelectionItem(CreateOptionsHolder holderBase, ListItem.WizardSelectionItem item) {
        // Each button writes its choice into the shared item before emitting, so subscribers read
        // the chosen option from item.selection.
        holderBase.createImageButton.setOnClickListener(v -> {
            item.selection = ListItem.WizardSelection.CREATE_IMAGE;
            viewEvents.onNext(WizardViewEvent.SelectItem.create(item));
        });
        holderBase.createVideoButton.setOnClickListener(v -> {
            item.selection = ListItem.WizardSelection.CREATE_VIDEO;
            viewEvents.onNext(WizardViewEvent.SelectItem.create(item));
        });
        holderBase.createSlideshowButton.setOnClickListener(v -> {
            item.selection = ListItem.WizardSelection.CREATE_SLIDESHOW;
            viewEvents.onNext(WizardViewEvent.SelectItem.create(item));
        });
        holderBase.createParallaxButton.setOnClickListener(v -> {
            item.selection = ListItem.WizardSelection.CREATE_PARALLAX;
            viewEvents.onNext(WizardViewEvent.SelectItem.create(item));
        });
    }
}
