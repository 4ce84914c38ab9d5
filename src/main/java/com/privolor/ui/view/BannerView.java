/*
 * A frame layout that inflates a banner layout and stays hidden until an event bus reports the
 * window becoming visible while the activity is resumed. On that event it clears and focuses a
 * demo text field and shows itself. If a config flag is on and a native ad object is found, it
 * also posts an Injector event. Window hiding and hidden events hide it again. Tapping its root
 * view posts an overlay-hide event for this view and closes the soft keyboard. It registers with
 * the bus in initView and unregisters on detach, ignoring failures of either.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;
import com.privolor.ad.AdManager;
import com.privolor.ad.FacebookBannerId;
import com.privolor.app.AppState;
import com.privolor.di.Injector;
import com.privolor.di.Module;
import com.privolor.feature.Config;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.WindowEvent;
import com.privolor.ui.SoftKeyboardManager;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class BannerView extends FrameLayout {

    private EditText demoEditText;
    private View rootView;
    private View placeholderView;


    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Posts a Hide overlay event carrying this view, then closes the soft keyboard only if it is
     * currently showing.
     */
    public void hideOverlay() {
        Bus bus = BusUtils.getBus();
        OverlayView.OverlayVisibilityEvent event = new OverlayView.OverlayVisibilityEvent(OverlayView.VisibilityType.Hide);
        event.setView(this);
        bus.post(event);
        if (SoftKeyboardManager.getInstance().isShowing()) {
            SoftKeyboardManager.getInstance().hide();
        }
    }

    /**
     * Called by every constructor; any exception from bus registration is swallowed, so inflation
     * still runs even if registering fails.
     */
    public void initView() {
        try{
            BusUtils.getBus().register(this);
        } catch (Exception e) {

        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the inflated layout
        // becomes one child of this frame.
        View view = inflater.inflate(R.layout.banner_view_holder, this, false);
        addView(view);
        rootView = view.findViewById(R.id.rootView);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.log("BannerView", "onClick rootView");
                hideOverlay();
            }
        });
        // The banner starts hidden; only a window.visible event makes it visible.
        setVisibility(GONE);
        if (placeholderView!=null)placeholderView.setVisibility(GONE);
        demoEditText = (EditText) view.findViewById(R.id.editTextDemo);

    }

    /**
     * Unregisters so the bus stops delivering window events to a detached view; an exception here,
     * such as for a view that never registered, is ignored.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {

        }

    }

    @Subscribe
    public void onKeyboardEvent(WindowEvent event) {
        // Switches on the action string; any action other than the three handled ones leaves the
        // view unchanged.
        switch (event.action) {
            case "window.hiding":
            case "window.hidden":
                setVisibility(GONE);
                if (placeholderView!=null)placeholderView.setVisibility(GONE);

                break;
            case "window.visible":
                // A visible event arriving while the activity is not resumed is dropped, so the
                // banner keeps whatever visibility it had.
                if (AppState.getInstance().activityState != AppState.ActivityState.Resumed) {
                    return;
                }
                // Each showing starts with an empty, focused demo field.
                if (demoEditText!=null){
                    demoEditText.setText("");
                    demoEditText.requestFocus();
                }
                setVisibility(VISIBLE);
                if (Config.ADS_FACEBOOK_LOCAL_BANNER.isEnabled()) {
                    NativeAd nativeAd = AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.LOCAL);
                    if (Config.ADS_FACEBOOK_MEDIA_VIEW_TEST.isEnabled()) {
                        nativeAd = AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.LOCAL);
                    }
                    // The Injector event is posted only when the ad manager returned an ad object
                    // for the local banner id.
                    if (nativeAd != null) {
                        boolean loaded = nativeAd.isAdLoaded();
                        BusUtils.getBus().post(new Injector(new Module(){

                        }, BannerView.class));
                    }
                }
                break;
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
}
