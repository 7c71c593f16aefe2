package app.video;

import android.graphics.Bitmap;

import app.util2.CancelToken;

import pl.droidsonroids.gif.e_2;

/**
 * Buffer queue over a frame source (GIF, WebP, video...): positions are frame indexes, each frame
 * is rendered by the source at its own size and shown for the source's duration of that frame.
 * A frame handler, when set, receives every frame right after it is rendered.
 */
public class FrameSourceQueue extends RenderBufferQueue {
    public final e_2 source;
    public volatile FrameHandler frameHandler;

    public FrameSourceQueue(e_2 source) {
        this.source = source;
        initialize(source.getWidth(), source.getHeight(), 0, source.i(), maxCacheSize, source.o());
    }

    public void setFrameHandler(FrameHandler frameHandler) {
        this.frameHandler = frameHandler;
    }

    /** Drops the buffered frames and renders again from the current position. */
    public void restartScheduling() {
        setRange(minPosition, maxPosition);
    }

    @Override
    public int drawFrame(Bitmap bitmap, double time, int width, int height, CancelToken state) {
        // The source keeps its own decoding state, so it is used by one thread at a time.
        synchronized (source) {
            source.j(bitmap, (long) time);
        }
        FrameHandler handler = frameHandler;
        if (handler != null) {
            handler.onFrame(bitmap, (long) time);
        }
        return 0;
    }

    @Override
    public float computeDelay(double position) {
        return source.k((int) position);
    }
}
