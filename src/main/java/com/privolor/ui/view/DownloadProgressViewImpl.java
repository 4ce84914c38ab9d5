/*
 * Fills in the gem-view hook of DownloadProgressView and shows the downloaded state when an Otto
 * bus event reports that the download dialog closed after a download. The base class keeps this
 * view registered on the bus while it is attached.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DownloadProgressViewImpl extends DownloadProgressView{
    /**
     * Created empty on each attach; before the first attach it is null and setGemViewsVisible does
     * nothing.
     */
    List<View> gemViews;

    public DownloadProgressViewImpl(Context context) {
        super(context);
        // Rewarded-video action: returns when no provider is set; otherwise, when a video is
        // available, starts it, hides the gem views and saves the screen and packageName through
        // ThemeActions.
        new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoMediator == null) {
                    return;
                }
                if (rewardedVideoMediator.isAvailable()) {
                    rewardedVideoMediator.start();
                    hideGemViews();
                    ThemeActions.saveScreen(getContext(), Screen.DOWNLOAD_PROGRESS);
                    ThemeActions.saveShortName(getContext(), packageName);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        gemViews = new ArrayList<>();
    }

    public DownloadProgressViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoMediator == null) {
                    return;
                }
                if (rewardedVideoMediator.isAvailable()) {
                    rewardedVideoMediator.start();
                    hideGemViews();
                    ThemeActions.saveScreen(getContext(), Screen.DOWNLOAD_PROGRESS);
                    ThemeActions.saveShortName(getContext(), packageName);
                }
            }
        };
    }

    @Subscribe
    public void onDialogDismissed(DownloadThemeDialogWithAd.DialogDismissedEvent event){
        // A dismissal without a download leaves the view as it is, and showDownloadedState ignores
        // other themes.
        if(event.downloaded){
            showDownloadedState(event.shortName);
        }
    }

    @Override
    protected void setGemViewsVisible(boolean visible) {
        if (gemViews != null){
            for (View view : gemViews) {
                // Hidden views use INVISIBLE, so they keep their layout space.
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

}
