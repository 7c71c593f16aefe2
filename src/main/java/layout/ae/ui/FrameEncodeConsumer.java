/*
 * Consumes rendered frames from a FrameQueue and feeds them to the MP4 encoder during export. For
 * each ready frame, it encodes the bitmap and records the encode duration and result in the trace
 * session. It then clears the bitmap, returns it to the shared frames list, adds the wall time
 * since the previous frame to the PerfStat and posts a progress update to the main thread.
 * prevFrameRef is a one-element array shared with the caller that carries the previous frame's
 * timestamp from call to call.
 */
package layout.ae.ui;

import android.graphics.Color;
import android.os.SystemClock;

import com.elrirel.videos.Mp4Encode;

import java.util.List;

import app.render2.DiagnosticTracer;

import util.FrameQueue;
import app.util2.ThreadPools;

import analytics.PerfStat;

public class FrameEncodeConsumer implements FrameQueue.Consumer<EditorActivity.FrameItem> {

    public final EditorActivity activity;
    public final Mp4Encode encoder;
	public final DiagnosticTracer.TraceSession session;
    public final List frames;
    public final int[] prevFrameRef;
    public final long totalDurationMs;

    public long lastFrameTime;
    public PerfStat fpsCounter;

    public FrameEncodeConsumer(EditorActivity activity, Mp4Encode encoder,
                               DiagnosticTracer.TraceSession session,
                               List frames, int[] prevFrameRef, long totalDurationMs) {
        this.activity = activity;
        this.encoder = encoder;
		this.session = session;
        this.frames = frames;
        this.prevFrameRef = prevFrameRef;
        this.totalDurationMs = totalDurationMs;
        this.lastFrameTime = System.currentTimeMillis();
        this.fpsCounter = new PerfStat();
    }

    @Override
    public void onBegin() {
        // Resets the clock so the first frame's time leaves out any wait before encoding begins.
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public boolean accept(EditorActivity.FrameItem data) {
        if (!data.ready) {
            return false;
        }

		long encodeStart = SystemClock.elapsedRealtime();
        int result = encoder.encodeFrame(data.bitmap);
		session.recordEncode(data.timestampMs, SystemClock.elapsedRealtime() - encodeStart, result);

        // the bitmap is cleared and handed back for reuse
        data.bitmap.eraseColor(Color.TRANSPARENT);
        frames.add(data.bitmap);

        int lastFrameMs = prevFrameRef[0];
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        fpsCounter.addTime(elapsed);
        lastFrameTime = System.currentTimeMillis();

        // The progress task receives the timestamp saved by the previous call, because
        // prevFrameRef is only overwritten after this post.
        ThreadPools.postOnMain(new EncodeProgressRunnable(this, lastFrameMs));
        prevFrameRef[0] = (int) data.timestampMs;
        return true;
    }

    @Override
    public void onEnd(boolean abort) {
		if (abort) {
			session.logIssue("stage=encoderConsumer failed=true");
		}
    }
}
