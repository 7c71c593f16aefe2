// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. A player that plays a media source.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource);

    void setSeekParameters(SeekParameters seekParameters);
}
