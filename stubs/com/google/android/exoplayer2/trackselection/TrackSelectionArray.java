// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.trackselection.TrackSelectionArray
// (no tracks here).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
