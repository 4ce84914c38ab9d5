/*
 * Plays one looping video URL through ExoPlayer and falls back to a preview image when there is no
 * URL, no network, a playback error, or no first frame within eight seconds. onCreate reads the
 * arguments. Lifecycle callbacks then call initializeExoPlayer in onStart or onResume and
 * releaseExoPlayer in onStop or onPause, with API level M deciding which pair is used. The player
 * and video listeners drive the loading spinner and push states into a replaying subject that
 * clients read through getStateStream. In fixed-width mode, the player height is derived from the
 * frame width and aspect ratio after the first layout.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;
import com.privolor.utils.AppInstallUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

/**
 * Fragment that plays a single video in an exo player
 * and holds an image to show when the player is not rendering video.
 */
public class ExoPlayerFragment extends Fragment {

    public static final String TAG = "ExoPlayerFragment";

    public static final String ARG_VIDEO_URL = "arg_video_url";
    public static final String ARG_PREVIEW_IMAGE_URL = "arg_preview_image_url";
    public static final String ARG_VIDEO_ASPECT_RATIO = "arg_video_aspect_ratio";

    /**
     * These values mean "not set": newInstance stores a resize mode only above -1 and an aspect
     * ratio only above 0, so otherwise the fields keep their defaults.
     */
    public static final int RESIZE_MODE_DEFAULT = -1;
    public static final float ASPECT_RATIO_DEFAULT = 0;
    public static final String ARG_VIDEO_RESIZE_MODE = "arg_video_resize_mode";

    public enum State {LOADING, RENDERED_FIRST_FRAME, PREVIEW_IMAGE}

    /**
     * One meter is shared by all instances and passed both to the adaptive track selector and to
     * the data sources, so download speed estimates guide track choice.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Connect and read timeouts for the HTTP data source; the image fallback waits twice as long
     * as each.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 4 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 4 * 1000;
    private static final int FALLBACK_TO_IMAGE_TIMEOUT_MILLIS = 8 * 1000;


    private static final float DEFAULT_VIDEO_WIDTH = 680;
    private static final float DEFAULT_VIDEO_HEIGHT = 496;
    /**
     * About 1.371 (680 / 496), used when no aspect ratio argument was given.
     */
    private static final float DEFAULT_VIDEO_ASPECT_RATIO = DEFAULT_VIDEO_WIDTH / DEFAULT_VIDEO_HEIGHT;


    private FrameLayout mExoPlayerFrame;
    private SimpleExoPlayerView mExoPlayerView;
    private ImageView mExoPlayerImagePreview;
    private AspectRatioFrameLayout mExoContentParent;


    private SimpleExoPlayer mExoPlayer;

    // Interface methods to client
    private Subject<State> stateStream;

    // Data holders
    private String mVideoUrl;
    private String mPreviewImageUrl;
    /**
     * Width divided by height; computeVideoPlayerSize divides the frame width by it to get the
     * player height.
     */
    private float VIDEO_ASPECT_RATIO = DEFAULT_VIDEO_ASPECT_RATIO;

    // View holders
    private View mExoPlayerLoadingProgress;

    /**
     * Set when the first frame renders; the fallback timer checks it before switching to the
     * image.
     */
    private boolean hasRenderedFirstFrame;
    /**
     * Fixed width selects the computed-height path in onViewCreated; any other mode is handed to
     * the content frame instead.
     */
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;

    /**
     * Passes no aspect ratio or resize mode, so the defaults apply.
     */
    public static ExoPlayerFragment newInstance(String videoUrl, String previewImage) {

        ExoPlayerFragment fragment = new ExoPlayerFragment();

        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PREVIEW_IMAGE_URL, previewImage);
        fragment.setArguments(args);

        return fragment;
    }

    public static ExoPlayerFragment newInstance(String videoUrl, String previewImage, float videoAspectRatio) {

        return newInstance(videoUrl, previewImage, videoAspectRatio, ExoPlayerFragment.RESIZE_MODE_DEFAULT);
    }

    public static ExoPlayerFragment newInstance(String videoUrl, String previewImage, float videoAspectRatio, int resizeMode) {

        ExoPlayerFragment fragment = new ExoPlayerFragment();

        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PREVIEW_IMAGE_URL, previewImage);

        // Only positive ratios are stored; zero or negative keeps DEFAULT_VIDEO_ASPECT_RATIO.
        if (videoAspectRatio > ASPECT_RATIO_DEFAULT)
            args.putFloat(ARG_VIDEO_ASPECT_RATIO, videoAspectRatio);

        // RESIZE_MODE_DEFAULT (-1) or lower is left out, so resizeMode stays at fixed width.
        if (resizeMode > RESIZE_MODE_DEFAULT)
            args.putInt(ARG_VIDEO_RESIZE_MODE, resizeMode);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Delivers on the main thread, and because the subject replays, a late subscriber still
     * receives every state emitted so far.
     */
    public Observable<State> getStateStream() {
        return getStateStreamInternal().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps an HTTP source using the four-second timeouts inside a default source factory. With
     * useBandwidthMeter true, both layers report to the shared meter; otherwise neither does. The
     * final false disables cross-protocol redirects.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(getActivity(), useBandwidthMeter ? BANDWIDTH_METER : null,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(getActivity(), "exoplayeragent"), useBandwidthMeter ? BANDWIDTH_METER : null, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, false));
    }

    /**
     * Meaningful only after layout, since getWidth is zero before that.
     */
    private void computeVideoPlayerSize() {
        int frameWidth = mExoPlayerFrame.getWidth();
        // For example, a 1080-pixel-wide frame at the default ratio of about 1.371 gives a height
        // of 787 after truncation.
        int newHeight = (int) (frameWidth / VIDEO_ASPECT_RATIO);

        // Resize player viewport
        ViewGroup.LayoutParams layoutParams = mExoPlayerView.getLayoutParams();
        layoutParams.width = frameWidth;
        layoutParams.height = newHeight;

        mExoPlayerView.setLayoutParams(layoutParams);
        // Changed layout params take effect only after requestLayout; invalidate also forces a
        // redraw.
        mExoPlayerView.invalidate();
        mExoPlayerView.requestLayout();
    }

    private Subject<State> getStateStreamInternal() {
        if (stateStream == null) {
            // Created lazily so notifyStateChanged and getStateStream share one instance;
            // toSerialized orders onNext calls that may arrive from different threads.
            stateStream = ReplaySubject.<State>create().toSerialized();
        }

        return stateStream;
    }

    private String getVideoUrl() {
        return mVideoUrl;
    }


    /**
     * Builds the player only when none exists, so a resume right after a start does not create a
     * second one. It then picks the source: an empty URL or an offline device shows the preview
     * image, otherwise the URL is prepared and the fallback timer starts.
     */
    private void initializeExoPlayer() {
        Context context = getActivity();

        // Create an exo player instance
        // a default track selector for an adaptive video selection experience.
        if (mExoPlayer == null) {
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

            mExoPlayer = ExoPlayerFactory.newSimpleInstance(
                    context,
                    new DefaultTrackSelector(videoTrackSelectionFactory)
            );

            mExoPlayerView.setPlayer(mExoPlayer);
            mExoPlayerView.setUseController(false);

            // Loops the single source indefinitely.
            mExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);

            mExoPlayer.addListener(exoEventListener);
            mExoPlayer.addVideoListener(videoListener);

            // Initially always start playing
            playVideo(true);
        }

        // Check if there is a valid video URL
        if (StringUtils.isEmpty(getVideoUrl())) {
            // With no video URL, the player is never prepared and only the image is shown.
            loadPreviewImage();
            return;
        }

        // Check if device is connected to the network
        if (!AppInstallUtils.isOnline(context)) {
            loadPreviewImage();
        } else {
            // Shows the content frame again in case an earlier fallback hid it.
            mExoContentParent.setVisibility(View.VISIBLE);

            // Uses an extractor source for a plain progressive file; the two nulls pass no event
            // handler and no listener.
            MediaSource videoSource = new ExtractorMediaSource(
                    Uri.parse(getVideoUrl()),
                    buildDataSourceFactory(true),
                    new DefaultExtractorsFactory(),
                    null,
                    null);

            // playWhenReady was already set to true, so playback starts as soon as enough is
            // buffered.
            mExoPlayer.prepare(videoSource);

            showLoadingProgress(true);

            // Starts the eight-second fallback timer after every prepare.
            loadPreviewImageIfTimeout();
        }


    }

    private boolean isFixedWidth() {
        return resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
    }

    /**
     * Returns early, without hiding the video, when there is no image name or the fragment is
     * detached. A valid URL is fetched by Picasso; any other string is treated as a drawable
     * resource name in this package. Both paths hide the spinner and emit PREVIEW_IMAGE, except an
     * unknown resource name, which changes neither.
     */
    private void loadPreviewImage() {
        if (StringUtils.isEmpty(mPreviewImageUrl)) return;

        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (URLUtil.isValidUrl(mPreviewImageUrl)) {
            // If it is a network image, load it with picasso
            Picasso.get()
                    .load(mPreviewImageUrl)
                    .into(mExoPlayerImagePreview, new Callback() {
                        @Override
                        public void onSuccess() {
                            showLoadingProgress(false);
                            notifyStateChanged(State.PREVIEW_IMAGE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed download hides the spinner and still reports the preview state.
                            showLoadingProgress(false);
                            notifyStateChanged(State.PREVIEW_IMAGE);
                        }
                    });
        } else {
            // Try to load from resources
            int drawableId = context.getResources().getIdentifier(mPreviewImageUrl, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name.
            if (drawableId > 0) {
                Drawable previewImage = ContextCompat.getDrawable(context, drawableId);
                mExoPlayerImagePreview.setImageDrawable(previewImage);
                showLoadingProgress(false);
                notifyStateChanged(State.PREVIEW_IMAGE);
            }
        }

        // Runs at once, before Picasso finishes, so the video frame is hidden whichever path was
        // taken.
        mExoContentParent.setVisibility(View.GONE);
    }

    private void loadPreviewImageIfTimeout() {
        // Does nothing if a frame rendered in time, or if the fragment is no longer resumed, since
        // the player may already be released by then.
        Runnable timeoutRunnable = () -> {
            if (hasRenderedFirstFrame) {
                return;
            }
            if (isResumed()) {
                mExoPlayer.stop();
                loadPreviewImage();
            }
        };

        // Posted on the player view, so the check runs on the main thread eight seconds after
        // prepare.
        mExoPlayerView.postDelayed(timeoutRunnable, FALLBACK_TO_IMAGE_TIMEOUT_MILLIS);
    }

    private void notifyStateChanged(ExoPlayerFragment.State state) {
        getStateStreamInternal().onNext(state);
    }

    /**
     * Does nothing before the player exists or after it has been released.
     */
    private void playVideo(boolean play) {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(play);
        }
    }

    /**
     * Removes both listeners before release so no later callback reaches the fragment, then clears
     * the field so initializeExoPlayer builds a fresh player.
     */
    private void releaseExoPlayer() {
        if (mExoPlayer == null) return;
        try {
            mExoPlayer.removeListener(exoEventListener);
            mExoPlayer.removeVideoListener(videoListener);
            mExoPlayer.release();
            mExoPlayer = null;
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void showLoadingProgress(boolean show) {
        // Posted to the spinner view so callers on other threads still change its visibility on
        // the main thread.
        mExoPlayerLoadingProgress.post(new Runnable() {
            @Override
            public void run() {
                mExoPlayerLoadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Missing keys become empty strings, which initializeExoPlayer and loadPreviewImage treat
        // as absent.
        mVideoUrl = args.getString(ARG_VIDEO_URL, "");
        mPreviewImageUrl = args.getString(ARG_PREVIEW_IMAGE_URL, "");

        if (args.containsKey(ARG_VIDEO_ASPECT_RATIO)) {
            VIDEO_ASPECT_RATIO = args.getFloat(ARG_VIDEO_ASPECT_RATIO);
        }


        if (args.containsKey(ARG_VIDEO_RESIZE_MODE)) {
            resizeMode = args.getInt(ARG_VIDEO_RESIZE_MODE);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exo_player, container, false);
        // Grab fragment frame
        mExoPlayerFrame = root.findViewById(R.id.fragment_exo_player_frame);

        // Grab widget views in the frame
        mExoPlayerView = root.findViewById(R.id.fragment_exo_player_view);

        // Grab widget views inside the player
        mExoPlayerImagePreview = mExoPlayerView.findViewById(R.id.exo_image_preview);
        mExoContentParent = mExoPlayerView.findViewById(R.id.exo_content_frame);
        mExoPlayerLoadingProgress = mExoPlayerView.findViewById(R.id.exo_shutter);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Up to API 23 the player is released in onPause and rebuilt in onResume; above that,
        // onStop and onStart handle it.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releaseExoPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On newer APIs this also rebuilds the player when onStart did not leave one.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mExoPlayer == null) {
            initializeExoPlayer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializeExoPlayer();
        }
    }

    private final Player.EventListener exoEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Shows the spinner whenever playback is paused or not yet ready, for example while
            // buffering, and hides it only while playing in STATE_READY.
            boolean show = !playWhenReady || (playbackState != Player.STATE_READY);
            showLoadingProgress(show);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Posted so the image fallback runs on the view's main thread.
            mExoPlayerView.post(new Runnable() {
                @Override
                public void run() {
                    loadPreviewImage();
                }
            });
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releaseExoPlayer();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
         * In fixed width mode the player height is computed from the frame width
         * once the frame has been laid out.
         * Otherwise the resize mode is applied directly to the view content.
         */
        if (isFixedWidth()) {
            FrameLayout rootView = mExoPlayerFrame;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mExoPlayerFrame.getWidth() > 0) {
                        // The listener is removed only after a nonzero width appears, so the size
                        // is computed once, from a real width.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        computeVideoPlayerSize();
                    }
                }
            });

        } else {
            // Non-fixed-width modes let the aspect ratio frame scale the content itself.
            mExoContentParent.setResizeMode(resizeMode);
        }

    }

    private SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onRenderedFirstFrame() {
            // Setting the flag stops the pending fallback timer from switching to the image.
            hasRenderedFirstFrame = true;
            notifyStateChanged(State.RENDERED_FIRST_FRAME);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {

        }
    };
}
