package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

/**
 * A source of animation frames (GIF, WebP, still image, video, maker frames) that a drawable plays:
 * it opens a file, tells the frame count, durations and size, and renders frames into a buffer.
 */
public interface FrameSource {
    /** Frames per second: the frame count over the total duration. */
    default float a() {
        int duration = getDuration();
        return duration > 0 ? i() * 1000f / duration : 0f;
    }

    /** Releases the decoder; the source renders nothing afterwards. */
    void b();

    /** Opens the source file (or asset) at the given path. */
    void c(String source, boolean flag) throws Exception;

    /** Restores a state saved by {@link #p()}, rendering its frame into the buffer. */
    int d(long[] savedState, Bitmap frameBuffer);

    /** Restores the remainder of the current frame's delay saved by {@link #g()}. */
    long e();

    /** Duration of each frame, in milliseconds. */
    int[] f();

    /** Saves the remainder of the current frame's delay, for a pause. */
    void g();

    /** Total duration of one loop, in milliseconds. */
    int getDuration();

    int getHeight();

    int getWidth();

    /** A fresh source over the same file. */
    FrameSource h() throws Exception;

    /** Number of frames. */
    int i();

    boolean isOpaque();

    /** Renders the frame of the given index into the buffer. */
    void j(Bitmap frameBuffer, long frameIndex);

    /** Duration of the frame of the given index, in milliseconds. */
    int k(int index);

    /** The kind of source ("gif", "webp", ...). */
    String l();

    /** Whether the source has been released. */
    boolean m();

    /** Index of the current frame. */
    int n();

    /** Pixel format of the frame buffer this source renders into. */
    default Bitmap.Config o() {
        return Bitmap.Config.ARGB_8888;
    }

    /** The playback state, for {@link #d(long[], Bitmap)}. */
    long[] p();

    /**
     * Renders the current frame into the buffer and moves on to the next; returns how long to show
     * it, in milliseconds, or a negative value when there is no next frame.
     */
    long q(Bitmap frameBuffer);

    /** The resource this source stands for, from the manager. */
    ResourceHolder r(ResourceManager manager);

    /** Goes back to the first frame. */
    boolean reset();

    /** Renders the frame at the given point into the buffer. */
    int t(long timePoint, Bitmap frameBuffer);
}
