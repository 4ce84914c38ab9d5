/*
 * Holds one theme for list display. It wraps an AppAttrib and works out the preview image URL as
 * soon as it is built. It also carries the per-card state that ThemeCardViewHelper reads when
 * binding: size, optional preview loader, click listener, selection source, native ad and
 * navigation target. Every instance returns the same lazily created view helper.
 */
package com.privolor.ui.cards;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.privolor.data.AppAttrib;
import com.privolor.data.IPreviewLoader;
import com.privolor.data.ISelectableCard;
import com.privolor.feature.ImageQualityFilter;
import com.privolor.navigation.ActionCallback;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.utils.ImageHelper;

public class ThemeCardData implements GenericAdapter.Item2 {
    /**
     * These fields are package-private and read directly by bindView. A non-null previewLoader
     * takes over from URL-based image loading.
     */
    IPreviewLoader previewLoader;
    public AppAttrib attrib;
    private String customPreview;
    int width;
    int height;
    ActionCallback navigationTarget;
    ISelectableCard selectableCard;
    NativeAd nativeAd;
    CoverClickListener clickListener;

    private static GenericAdapter.GenericViewHelper sharedViewHelper;
    private ImageHelper.TargetApp targetApp=null;
    private String getPreviewSource(){
        // Prefers preview_por over preview, and returns null when there is no attrib.
        return attrib==null?null:attrib.preview_por != null ? attrib.preview_por : attrib.preview;
    }

    private int listIndex;
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public ActionCallback getNavigationTarget() {
        return navigationTarget;
    }

    public int getPosition() {
        // Assumes attrib is non-null.
        return attrib.position;
    }

    public int getListIndex() {
        return listIndex;
    }
    public String getShortName() {
        return attrib==null?null:attrib.shortname;
    }

    public ImageHelper.TargetApp getTargetApp() {
        return targetApp;
    }

    public boolean hasPairedLiveWallpaper() {
        // The string "none" is treated the same as having no paired wallpaper.
        return attrib != null && attrib.paired_livewallpaper!=null && !attrib.paired_livewallpaper.equals("none");
    }

    public boolean isBadgeVisible() {
        return attrib != null && attrib.badgeVisible;
    }

    public interface CoverClickListener {
        void onClickCover(ThemeCardData data, int pos);
    }

    public interface CategoryClickListener {
        void onClickCategory(String category);
    }

    /**
     * Only builds the URL and stores it as the custom preview; no image is loaded here. Shared
     * themes use the resolved share-upload base plus the raw source. All others use the target
     * app's image directory plus a quality-suffixed file name.
     */
    private void loadPreviewImage(final Context context, String previewSrc){
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        String imgBaseUrl;

        // Dereferences attrib, so construction needs a non-null attrib even though
        // getPreviewSource allows null.
        if (attrib.shared_ct) {
            setCustomPreview(com.privolor.config.prefs.ServerUrls.resolve("http://share.themes-host.example/usersupload/ctshare/") + previewSrc);
        }else {
            imgBaseUrl = ImageHelper.getImageDirectory(context, getTargetApp());
            setCustomPreview(imgBaseUrl + ImageQualityFilter.withQualitySuffix(previewSrc, ImageQualityFilter.ImageContext.List, context));
        }
    }

    public ThemeCardData(Context context, AppAttrib attrib, CoverClickListener clickListener) {
        this.attrib = attrib;
            // targetApp is still null here, so the image directory is looked up for a null target
            // app.
            loadPreviewImage(context,getPreviewSource());
        this.clickListener = clickListener;
    }

    /**
     * Allows to override the preview image source
     */
    public ThemeCardData(Context context, AppAttrib attrib, CoverClickListener clickListener,
                         String customPreviewSrc) {
        // The chained constructor has already stored the default preview URL. The call below
        // overwrites it with one built from the custom source.
        this(context, attrib, clickListener);
            loadPreviewImage(context,customPreviewSrc);
    }

    public void setCustomPreview(String customPreview) {
        this.customPreview = customPreview;
    }

    /**
     * Returns the URL stored by the constructor or setCustomPreview, or null if none was ever set.
     */
    protected String getCustomPreview(final Context context) {

        return customPreview;
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        // Created on first use, then shared by every ThemeCardData.
        if (sharedViewHelper == null) {
            sharedViewHelper = new ThemeCardViewHelper();
        }
        return sharedViewHelper;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }
}
