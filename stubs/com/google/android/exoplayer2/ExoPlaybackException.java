// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. A playback failure: of a source, of a renderer, or unexpected.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    public final int type;
    public final int rendererIndex;
    public final Format rendererFormat;
    public final int rendererFormatSupport;

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex, Format rendererFormat,
                                 int rendererFormatSupport) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, -1, null, 4);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex, Format rendererFormat,
                                                         int rendererFormatSupport) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex, rendererFormat, rendererFormatSupport);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, -1, null, 4);
    }

    public static ExoPlaybackException createForOutOfMemoryError(OutOfMemoryError cause) {
        return new ExoPlaybackException(TYPE_OUT_OF_MEMORY, cause, -1, null, 4);
    }
}
