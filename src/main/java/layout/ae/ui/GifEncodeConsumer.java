/*
 * Consumes rendered frames from a FrameQueue during GIF export and adds each ready bitmap to the
 * GifMaker with the same fixed delay per frame. After a frame is added, the bitmap is cleared and
 * returned to the shared frames list for reuse. The wall time since the previous frame goes into
 * the PerfStat, and a progress update is posted to the main thread. Unlike the video consumer,
 * progress here is counted in frames, not timestamps.
 */
package layout.ae.ui;

import android.graphics.Color;

import java.util.List;

import app.maker.GifMaker;

import util.FrameQueue;
import app.util2.ThreadPools;

import analytics.PerfStat;

public class GifEncodeConsumer implements FrameQueue.Consumer<EditorActivity.FrameItem> {

    public final EditorActivity activity;
    public final GifMaker gifMaker;
    public final int frameDelayMs;
    public final List frames;
    public final int[] prevFrameRef;
    public final double totalFrames;

    public long lastFrameTime;
    public PerfStat fpsCounter;

    public GifEncodeConsumer(EditorActivity activity, GifMaker gifMaker, int frameDelayMs,
                             List frames, int[] prevFrameRef, double totalFrames) {
        this.activity = activity;
        this.gifMaker = gifMaker;
        this.frameDelayMs = frameDelayMs;
        this.frames = frames;
        this.prevFrameRef = prevFrameRef;
        this.totalFrames = totalFrames;
        this.lastFrameTime = System.currentTimeMillis();
        this.fpsCounter = new PerfStat();
    }

    @Override
    public void onBegin() {
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public boolean accept(EditorActivity.FrameItem data) {
        if (!data.ready) {
            return false;
        }

        boolean success = gifMaker.addFrame(data.bitmap, frameDelayMs);
        if (!success) {
            // Throwing here skips the rest of the method, so this bitmap is neither cleared nor
            // returned to the list.
            throw new IllegalStateException("failed to encode gif frame");
        }

        // the bitmap is cleared and handed back for reuse
        data.bitmap.eraseColor(Color.TRANSPARENT);
        frames.add(data.bitmap);

        int lastFrameMs = prevFrameRef[0];
        long now = System.currentTimeMillis();
        fpsCounter.addTime(now - lastFrameTime);

        lastFrameTime = System.currentTimeMillis();
        // The posted index is the count before this frame; for example, the first frame posts 0 if
        // the caller started the array at 0.
        ThreadPools.postOnMain(new GifEncodeProgressRunnable(this, lastFrameMs));
        // Stores the count of encoded frames, which the next progress update then divides by totalFrames.
        prevFrameRef[0] = lastFrameMs + 1;
        return true;
    }

    @Override
    public void onEnd(boolean abort) {
    }
}
