// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DataSource (nothing is read
// here, so only the Factory type is kept).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
