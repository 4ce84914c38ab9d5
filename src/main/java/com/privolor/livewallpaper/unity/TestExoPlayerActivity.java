/*
 * Shows one SurfaceView from the test layout and gives it to an UnityAndroidExoPlayer, which plays
 * its clip in a loop once the surface is set; the player is released when the activity is
 * destroyed.
 */
package com.privolor.livewallpaper.unity;

import android.os.Bundle;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.livewallpaperpro.unitywallpaper.R;

public class TestExoPlayerActivity extends AppCompatActivity
{
	private UnityAndroidExoPlayer unityAndroidExoPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_exoplayer);

		SurfaceView surfaceView = findViewById(R.id.test_exoplayer_surface);
		// Building the player already prepares the media; playback only starts when setSurfaceView
		// turns on play-when-ready.
		unityAndroidExoPlayer = new UnityAndroidExoPlayer(this);
		unityAndroidExoPlayer.setSurfaceView(surfaceView);
	}

	@Override
	protected void onDestroy()
	{
		unityAndroidExoPlayer.release();
		super.onDestroy();
	}
}
