// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Timeline (no decoding here, so the
// stand-in player reports no timeline).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
