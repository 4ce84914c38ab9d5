// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.TrackGroupArray (no tracks here).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
