package app.video;

import android.graphics.Bitmap;

import app.util2.CancelToken;

import pl.droidsonroids.gif.FrameSource;

/**
 * Buffer queue over a frame source: positions are frame indexes, each frame is decoded at the
 * source's size, handed to the frame handler (which may edit it in place) and then queued for
 * drawing, shown for the source's own frame duration.
 */
public class VideoBufferQueue extends RenderBufferQueue {
    public final FrameSource source;
    public volatile FrameHandler frameHandler;

    public VideoBufferQueue(FrameSource source) {
        this.source = source;
        initialize(source.getWidth(), source.getHeight(), 0, source.i(), maxCacheSize, source.o());
    }

    @Override
    public int drawFrame(Bitmap bitmap, double time, int width, int height, CancelToken state) {
        // A new drawable releases the source it takes over under this same lock.
        synchronized (source) {
            if (source.m()) {
                return -1;
            }
            source.j(bitmap, (long) time);
        }
        FrameHandler handler = frameHandler;
        if (handler != null && !state.checkCancelled()) {
            handler.onFrame(bitmap, (long) time);
        }
        return 0;
    }

    @Override
    public float computeDelay(double position) {
        return source.k((int) position);
    }

    public void setFrameHandler(FrameHandler frameHandler) {
        this.frameHandler = frameHandler;
    }

    /** Plays again from the start of the range. */
    public void restartScheduling() {
        currentPosition = minPosition;
        setRangeAndStart(minPosition, maxPosition);
    }
}
