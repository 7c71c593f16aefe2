// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. The tracks of a media source; only passed to listeners.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
