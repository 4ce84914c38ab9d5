/*
 * Wraps an ExoPlayer SimpleExoPlayer that plays one mp4 from the app's assets in an endless loop.
 * The constructor builds the player, prepares the asset source, sets single-item repeat and
 * attaches a listener whose callbacks all do nothing. setSurfaceView then gives the player its
 * output and starts playback, and release frees the player. The calls go in that order: construct,
 * then setSurfaceView, then release, and no method rebuilds the player after release.
 */
package com.privolor.livewallpaper.unity;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

public class UnityAndroidExoPlayer
{
	private SimpleExoPlayer player;

	// Instantiated once when the class is loaded; the instance is not kept
	static
	{
		new DefaultBandwidthMeter();
	}

	public UnityAndroidExoPlayer(Context context)
	{
		// DefaultTrackSelector picks the video and audio tracks from the prepared file without
		// further configuration.
		player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());

		Uri uri = Uri.parse("file:///android_asset/neon_lines_prev_movie.mp4");
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoplayeragent"));

		ExtractorMediaSource movieSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		// Preparing here starts loading and buffering before any surface exists; frames have
		// nowhere to render until setSurfaceView runs.
		player.prepare(movieSource);

		// REPEAT_MODE_ONE restarts the same clip each time it ends, so playback never reaches the
		// ended state.
		player.setRepeatMode(Player.REPEAT_MODE_ONE);

		// Field initializers run before the constructor body, so playerEventListener is already
		// assigned here even though it is declared further down.
		player.addListener(playerEventListener);
	}

	public void setSurfaceView(SurfaceView surfaceView)
	{
		player.setVideoSurfaceView(surfaceView);
		// Because prepare already ran in the constructor, this alone makes playback begin as soon
		// as enough data is buffered.
		player.setPlayWhenReady(true);
	}

	public void release()
	{
		// A released SimpleExoPlayer cannot be prepared or played again, so this instance is
		// finished after this call.
		player.release();
	}


	/*------ Player Event Listener ------*/
	private final Player.EventListener playerEventListener = new Player.EventListener()
	{
		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
		{

		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
		{

		}

		@Override
		public void onLoadingChanged(boolean isLoading)
		{

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
		{

		}

		@Override
		public void onRepeatModeChanged(int repeatMode)
		{

		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
		{

		}

		@Override
		public void onPlayerError(ExoPlaybackException error)
		{

		}

		@Override
		public void onPositionDiscontinuity(int reason)
		{

		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
		{

		}

		@Override
		public void onSeekProcessed()
		{

		}
	};
}
