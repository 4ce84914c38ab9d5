/*
 * A relative layout that stacks a hidden surface view, or a texture view if usesTextureView
 * returns true, beneath a static image, and drives a MediaPlayer field from a Handler loop. With
 * playOnlyWhenVisible set, a MESSAGE_UPDATE tick runs every 200 ms while attached. Each tick
 * pauses the player when the view's top-left corner is off screen, restarts it when on screen with
 * autoPlay set and not finished, and fires TimedCallbacks whose position has been reached. Each
 * start schedules MESSAGE_SHOW_IMAGE polling that hides the static image once playback passes 80
 * ms. reset shows the image again; a FragmentAttachEvent for any fragment class other than the
 * configured one triggers it.
 */
package com.privolor.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privolor.navigation.events.FragmentAttachEvent;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CurtainVideoView extends RelativeLayout {
    static final int MESSAGE_SHOW_IMAGE = 1;
    static final int MESSAGE_UPDATE = 2;
    private MediaPlayer mediaPlayer;
    SurfaceView surfaceView;
    private ImageView staticImage;
    private TextureView textureView;
    private boolean autoPlay;
    private int imageRes;
    private boolean playOnlyWhenVisible;
    /**
     * Set only when updatePlayback paused the player for being off screen; cleared on every start
     * attempt.
     */
    private boolean paused;
    private Handler handler;
    private boolean finished;
    private int defaultImageRes;
    private boolean fitParent;
    /**
     * Height-to-width ratio used by onMeasure; zero or a negative value means the parent's specs
     * are used unchanged.
     */
    private float sizeRatio;
    private boolean attached;
    /**
     * Each entry fires at most once: its callback is nulled after running, but the entry stays in
     * the list.
     */
    List<TimedCallback> pendingCallbacks = new ArrayList<>();
    private Runnable hideCallback;
    /**
     * Attach events for this fragment class leave the view alone; attaches of any other fragment
     * class reset it to the static image.
     */
    private Class fragmentClassForCallbacks;

    public CurtainVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CurtainVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void hideImage() {
        staticImage.setVisibility(View.GONE);
    }

    public View getImageStatic() {
        return staticImage;
    }

    public void setLoop(boolean loop) {

    }

    @Subscribe
    public void on(FragmentAttachEvent attachEvent) {
        if (!attachEvent.getFragment().getClass().equals(fragmentClassForCallbacks)) {
            reset();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        handler.removeCallbacksAndMessages(null);
        BusUtils.unregister(this);
    }

    /**
     * Example without fitParent: width 1000 and ratio 0.5625 force an exact height of 562. With
     * fitParent and a 1000x2000 space, the available ratio 2.0 exceeds 0.5625, so s = 2000 / 562 ≈
     * 3.559 and the width becomes exactly 3558 while the height spec stays, covering the parent's
     * height. With 1000x400 the available ratio 0.4 is lower, so the height is forced to 562.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (sizeRatio > 0) {
            if (fitParent) {
                float availableRatio = height / (float) width;
                if (availableRatio > sizeRatio) {
                    float s = (float) height / (int) (sizeRatio * width);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width * s), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (width * sizeRatio), MeasureSpec.EXACTLY));
                }
            } else {
                int newHeight = (int) (width * sizeRatio);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Also switches the static image to FIT_XY on every call, including with false; the earlier
     * scale type is never restored.
     */
    public void setFitParent(boolean fitParent) {
        this.fitParent = fitParent;
        if (staticImage != null) {
            staticImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    public void setFragmentClassForCallbacks(Class clazz) {
        this.fragmentClassForCallbacks = clazz;
    }

    /**
     * Disabling does not remove queued messages; the next MESSAGE_UPDATE sees the flag off and
     * does not reschedule, ending the loop.
     */
    public void setPlayOnlyWhenVisible(boolean playOnlyWhenVisible) {
        this.playOnlyWhenVisible = playOnlyWhenVisible;
        if (playOnlyWhenVisible) {
            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE, 1000);
        }
    }

    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    /**
     * Only the surface view is affected; when the texture view is used this does nothing.
     */
    public void setonTop(boolean onTop) {
        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(onTop);
        }
    }

    private void updatePlayback() {
        if (mediaPlayer == null) return;
        boolean visible = isOnScreen();
        if (!visible) {
            if (mediaPlayer.isPlaying() && !paused) {
                mediaPlayer.pause();
                paused = true;
            }
        } else {
            if (autoPlay && !finished) {
                paused = false;

                // start is attempted on every visible tick while autoPlay is set and playback is
                // not finished; exceptions such as an IllegalStateException from the player are
                // swallowed.
                try {
                    mediaPlayer.start();
                    handler.sendEmptyMessageDelayed(MESSAGE_SHOW_IMAGE, 50);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * The image is added after the video view so it draws above it, masking the surface until
     * hideImage runs.
     */
    private void initViews() {
        BusUtils.register(this);
        if (!usesTextureView()) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.setVisibility(GONE);
            addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            textureView = new TextureView(getContext());
            textureView.setVisibility(GONE);
            addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        staticImage = new ImageView(getContext());
        staticImage.setVisibility(View.GONE);
        addView(staticImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The no-argument Handler binds to the constructing thread's looper, so the view must be
        // built on a thread with a looper, normally the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SHOW_IMAGE: {
                        // Polling stops when the player is missing or not playing, or when the
                        // image is already hidden.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && staticImage.getVisibility() == VISIBLE) {
                            int position = mediaPlayer.getCurrentPosition();
                            // Example: at position 50 the check repeats 10 ms later; the first
                            // poll past 80 ms hides the image.
                            if (position > 80) {
                                hideImage();
                            } else {
                                handler.sendEmptyMessageDelayed(MESSAGE_SHOW_IMAGE, 10);
                            }
                        }
                        break;
                    }
                    case MESSAGE_UPDATE: {
                        if (playOnlyWhenVisible) {
                            updatePlayback();
                            // The loop reschedules only while attached; after detach it ends, and
                            // onDetachedFromWindow also clears any queued messages.
                            if (isAttached()) {
                                handler.sendEmptyMessageDelayed(MESSAGE_UPDATE, 200);
                                try {
                                    if (!pendingCallbacks.isEmpty() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        for (TimedCallback timedCallback : pendingCallbacks) {
                                            // Example: with positionMs 3000, the callback runs on
                                            // the first tick where playback is at 3000 or later,
                                            // then is nulled so it never repeats.
                                            if (timedCallback.callback != null && mediaPlayer.getCurrentPosition() >= timedCallback.positionMs) {
                                                timedCallback.callback.run();
                                                timedCallback.callback = null;
                                            }
                                        }
                                    }

                                } catch (Exception e) {

                                }
                            }
                        }
                        break;
                    }
                }
            }
        };
    }

    private boolean isAttached() {
        return attached;
    }

    /**
     * True only if the top-left corner lies inside the display, so a view at x or y 0
     * counts as on screen.
     */
    private boolean isOnScreen() {
        int[] location = new int[2];
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        int h = getContext().getResources().getDisplayMetrics().heightPixels;

        getLocationOnScreen(location);
        if (location[0] >= 0 && location[0] < w) {
            if (location[1] >= 0 && location[1] < h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to defaultImageRes when imageRes is 0, hides whichever video view exists, then
     * runs hideCallback if one is set.
     */
    private void showStaticImage() {

        if (imageRes != 0) {
            staticImage.setImageResource(imageRes);
        } else {
            staticImage.setImageResource(defaultImageRes);
        }
        staticImage.setVisibility(View.VISIBLE);
        if (textureView!=null) {
            textureView.setVisibility(View.GONE);
        }
        if (surfaceView!=null) {
            surfaceView.setVisibility(View.GONE);
        }
        if (hideCallback !=null){
            hideCallback.run();
        }
    }

    public void reset() {
        showStaticImage();
    }

    public boolean usesTextureView() {
        return false;
    }

    /**
     * Pairs a Runnable with the playback position in milliseconds at which the update loop runs
     * it.
     */
    public static class TimedCallback {
        private Runnable callback;
        private long positionMs;
    }
}
