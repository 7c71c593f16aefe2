// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. Creates players.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
