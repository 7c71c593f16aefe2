/*
 * Renders frames from a FrameSource as an Android Drawable. The constructor builds a
 * VideoBufferQueue over the source and registers renderListener with it. Each frame the queue
 * delivers is scaled into the single buffer bitmap, and the drawable is then invalidated on the
 * main thread. draw() scales buffer through srcRect into bounds, using the paint, the optional
 * tint filter and the optional FrameTransformer. The queue is paused when a frame is copied and
 * unpaused at the end of every draw() call. Visibility changes, start() and stop() drive the
 * queue. recycle() stops it, releases the source through shutdown() and recycles the buffer, after
 * which draw() draws nothing.
 */
package app.video;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.FrameSource;
import pl.droidsonroids.gif.GifLockPausable;

/**
 * Drawable that copies each frame from a VideoBufferQueue into one reusable bitmap, which draw()
 * then scales into the bounds.
 */
public class VideoDrawable extends Drawable implements Animatable, GifLockPausable {
    /**
     * Copy of the current drawable bounds, kept up to date by onBoundsChange and used as the draw
     * destination.
     */
    public final Rect bounds;
    /**
     * Set in the constructor to the source's width and height, so draw() takes only that top-left
     * area of buffer even when a larger buffer was reused.
     */
    public Rect srcRect;
    public final Paint paint;
    public ColorStateList tintList;
    public PorterDuffColorFilter tintFilter;
    public PorterDuff.Mode tintMode;
    /**
     * Null before a source is given and after shutdown(); every use checks for null.
     */
    public VideoBufferQueue animation;
    /**
     * Single bitmap that every frame is copied into; it may be taken over from an older drawable
     * and is recycled and nulled in recycle().
     */
    public Bitmap buffer;
    public FrameSource gifInfo;
    /**
     * Volatile, so reads such as a() see writes made on another thread.
     */
    public volatile boolean visible;
    /**
     * Set once by recycle() so that later calls return at once.
     */
    public volatile boolean recycled;
    public int intrinsicWidth;
    public int intrinsicHeight;
    /**
     * Main-thread handler that runOnUiThread posts to from other threads.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public final String tag;
    public boolean initialized;
    /**
     * When true, setVisible() only updates the superclass state and never starts or stops the
     * queue.
     */
    public boolean paused;

    /**
     * Optional hook; when set, draw() draws the bitmap it returns instead of buffer.
     */
    public FrameTransformer frameTransform;

    public interface FrameTransformer {
        /**
         * Receives the position from getCurrentFrame() and the buffer; the returned bitmap is
         * drawn through the same srcRect and bounds.
         */
        Bitmap transform(int position, Bitmap buffer);
    }

    public RenderBufferQueue.FrameListener renderListener = new RenderBufferQueue.FrameListener() {
        @Override
        public void onFrameReady(double position, final @NonNull Bitmap frame) {
            if (buffer != null && !buffer.isRecycled()) {
                // The matching unpause() is in draw(), so each copied frame is followed by a draw
                // before the queue is unpaused.
                animation.pause();
                // Clears the buffer first so that transparent pixels of the new frame don't show
                // the previous one.
                buffer.eraseColor(0);
                Canvas canvas = new Canvas(buffer);
                final Rect rect = new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
                canvas.drawBitmap(frame, null, rect, paint);
                // Invalidation must happen on the main thread; runOnUiThread runs it directly when
                // the caller is already there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateSelf();
                    }
                });
            }
        }
    };

    {
        bounds = new Rect();
        paint = new Paint();
        visible = false;
        recycled = false;
    }

    @Override
    public boolean a() {
        return visible;
    }

    @Override
    public void b() {
        recycle();
    }

    /**
     * On the main thread the task runs synchronously; from any other thread it is posted to
     * mainHandler, and the caller does not wait.
     */
    public static void runOnUiThread(final Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }

    /**
     * Uses the tint colour for the current drawable state, or 0 when no state matches; returns
     * null unless both tint and mode are set, which turns tinting off.
     */
    private PorterDuffColorFilter createTintFilter(ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null) {
            return null;
        } else {
            int currentColor = tint.getColorForState(getState(), 0);
            return new PorterDuffColorFilter(currentColor, tintMode);
        }
    }

    private void onStop() {
    }

    /**
     * Narrows the queue position to int; returns 0 when there is no queue.
     */
    public int getCurrentFrame() {
        if (animation != null) {
            return ((int) animation.getPosition());
        } else {
            return 0;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Without a usable buffer nothing is drawn, but the queue is still unpaused, as on the
        // drawing path.
        if (buffer == null || buffer.isRecycled()) {
            if (animation != null)
                animation.unpause();
            return;
        }
        final Bitmap src = buffer;
        if (src == null) {
            if (animation != null) {
                animation.unpause();
            }
            return;
        }
        // The tint is applied only when the paint has no explicit colour filter, and it is removed
        // again in finally so the paint keeps only the caller's filter.
        boolean usedClrFilter = false;
        try {
            if (tintFilter != null && paint.getColorFilter() == null) {
                paint.setColorFilter(tintFilter);
                usedClrFilter = true;
            }
            if (frameTransform != null) {
                canvas.drawBitmap(frameTransform.transform(getCurrentFrame(), src), srcRect, 
                  bounds, paint);
            } else {
                canvas.drawBitmap(src, srcRect, bounds, paint);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (usedClrFilter) {
                paint.setColorFilter(null);
            }
            if (animation != null) {
                animation.unpause();
            }
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getOpacity() {
        // -1 is PixelFormat.OPAQUE. It is returned only at alpha 255 when gifInfo is null or
        // opaque; otherwise -3 (PixelFormat.TRANSLUCENT).
        return gifInfo != null && !gifInfo.isOpaque() || paint.getAlpha() < 255 ? -3 : -1;
    }

    public boolean isRunning() {
        return animation != null && animation.isRunning();
    }

    /**
     * Stateful when the tint list varies by state, so state changes reach onStateChange and
     * rebuild tintFilter.
     */
    public boolean isStateful() {
        return super.isStateful() || tintList != null && tintList.isStateful();
    }

    /**
     * Runs only once, guarded by recycled: it unregisters, stops and releases the queue and the
     * source, then recycles the buffer; with buffer null, draw() returns early.
     */
    public void recycle() {
        if (!recycled) {
            GifDrawable.unregisterAnimation(this);
            recycled = true;
            shutdown();
            if (buffer != null) {
                buffer.recycle();
                buffer = null;
            }
        }
    }

    /**
     * Releases the same resources when the object is collected without a prior recycle().
     */
    public void finalize() throws Throwable {
        super.finalize();
        GifDrawable.unregisterAnimation(this);
        recycle();
    }

    public void invalidateSelf() {
        super.invalidateSelf();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // Copies the argument into bounds rather than keeping a reference to it.
        this.bounds.set(bounds);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
    }

    /**
     * Has no effect before a source is set or after shutdown(), because the handler is handed to
     * the queue.
     */
    public void setFrameListener(final FrameHandler frameHandler) {
        if (animation != null) {
            animation.setFrameHandler(frameHandler);
        }
    }

    public void setFrameTransform(FrameTransformer frameTransform) {
        this.frameTransform = frameTransform;
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        if (tintList != null && tintMode != null) {
            tintFilter = createTintFilter(tintList, tintMode);
            return true;
        } else {
            return false;
        }
    }

    public void reset() {
        if (animation != null) {
            animation.restartScheduling();
        }
    }

    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        paint.setAlpha(alpha);
    }

    public VideoDrawable() {
        this.tag = "Gifdrawable";
        this.initialized = false;
    }

    public VideoDrawable(FrameSource gifInfo) {
        this(gifInfo, (VideoDrawable) null, true);
    }

    /**
     * Registers itself, then, if a source is given, prepares the buffer, source rectangle,
     * intrinsic size and queue. The old drawable's buffer is reused if the old source's m()
     * returns false and it is at least as tall and as wide as the new one. For example, an old
     * 640x480 source can host a new 320x240 one, while a new 800x480 one gets a fresh bitmap.
     */
    public VideoDrawable(FrameSource gifInfo, VideoDrawable oldDrawable, boolean paused) {
        this.tag = "Gifdrawable";
        this.initialized = false;
        GifDrawable.registerAnimation(this);
        this.paused = paused;
        this.gifInfo = gifInfo;
        if (gifInfo != null) {
            if (gifInfo != null)
                gifInfo.l();
            Bitmap oldBuffer = null;
            if (oldDrawable != null) {
                // Locks the old source while its drawable is shut down and its buffer is taken.
                synchronized(oldDrawable.gifInfo) {
                    // Reuse the old drawable's buffer when it is large enough
                    if (!oldDrawable.gifInfo.m() && oldDrawable.gifInfo.getHeight() >= this.gifInfo.getHeight() && oldDrawable.gifInfo.getWidth() >= this.gifInfo.getWidth()) {
                        oldDrawable.shutdown();
                        // Nulling the old drawable's buffer makes its listener and draw() skip the
                        // bitmap, and keeps its recycle() from recycling a bitmap this drawable
                        // now owns.
                        oldBuffer = oldDrawable.buffer;
                        oldDrawable.buffer = null;
                        // Clears the old image so it doesn't show before the first new frame.
                        oldBuffer.eraseColor(0);
                    }
                }
            }

            if (oldBuffer == null) {
                // Sized to the source, at four bytes per pixel with ARGB_8888.
                oldBuffer = Bitmap.createBitmap(this.gifInfo.getWidth(), this.gifInfo.getHeight(), Bitmap.Config.ARGB_8888);
            }

            this.buffer = oldBuffer;
            srcRect = new Rect(0, 0, this.gifInfo.getWidth(), this.gifInfo.getHeight());
            intrinsicWidth = this.gifInfo.getWidth();
            intrinsicHeight = this.gifInfo.getHeight();
            this.animation = new VideoBufferQueue(this.gifInfo);
            this.animation.addListener(this.renderListener);
            // The range starts at 0; seekTo() replaces it later.
            this.animation.setRange(0.0, this.gifInfo.i());
        }
        if (this.gifInfo == null) {
            Log.d("", "");
        }
    }

    public FrameSource getGifInfo() {
        return gifInfo;
    }


    /**
     * Stops and resets the queue, calls b() on the source, then drops both references; logs when
     * this takes more than 20 ms.
     */
    private void shutdown() {
        long start = System.currentTimeMillis();
        if (animation != null) {
            animation.stop();
            animation.reset();
            animation = null;
        }
        if (gifInfo != null) {
            gifInfo.b();
            gifInfo = null;
        }
        long consume = System.currentTimeMillis() - start;
        if (consume > 20) {
            Log.d("Gifdrawable", "shutdown -> TimeConsumed:" + consume);
        }
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Unless paused, a visible call with pRestart restarts the queue, and a change of visibility
     * starts or stops it. For example, going from hidden to visible with restart runs stop, start,
     * start.
     */
    public boolean setVisible(boolean pVisible, boolean pRestart) {
        boolean changed = super.setVisible(pVisible, pRestart);
        if (!paused) {
            if (pVisible) {
                if (pRestart) {
                    restart();
                }

                if (changed) {
                    start();
                }
            } else if (changed) {
                stop();
            }
        }

        return changed;
    }

    public void setDither(boolean pDither) {
        paint.setDither(pDither);
        invalidateSelf();
    }

    public void setFilterBitmap(boolean pFilter) {
        paint.setFilterBitmap(pFilter);
        invalidateSelf();
    }

    /**
     * Only resumes the queue; does nothing after shutdown().
     */
    public void start() {
        if (animation != null) {
            animation.resume();
        }
    }

    /**
     * Stops the queue, then calls g() on the source if there is one.
     */
    public void stop() {
        if (animation != null) {
            animation.stop();
        }
        onStop();
        if (gifInfo != null) {
            gifInfo.g();
        }
    }

    /**
     * Rebuilds the filter at once; it stays null until setTintMode also supplies a mode.
     */
    public void setTintList(ColorStateList tint) {
        tintList = tint;
        tintFilter = createTintFilter(tint, tintMode);
        invalidateSelf();
    }

    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        tintFilter = createTintFilter(tintList, tintMode);
        invalidateSelf();
    }

    @Override
    public void setVisibleInLayer(boolean visibleInWindow) {
        // Ignores repeated values, so start() or stop() runs only on a change.
        if (visibleInWindow == visible) {
            return;
        }
        visible = visibleInWindow;
        if (visibleInWindow) {
            start();
        } else {
            stop();
        }
    }

    public String toString() {
        if (this.gifInfo == null) {
            return super.toString();
        }
        // Uses Locale.ENGLISH so the digits stay ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "GIF: size: %dx%d, frames: %d", new Object[]{this.gifInfo.getWidth(), this.gifInfo.getHeight(), this.gifInfo.i()});
    }

    /**
     * An explicit filter takes precedence, because draw() adds the tint only when the paint has no
     * filter.
     */
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    /**
     * Replaces the range set in the constructor; ignored when there is no queue.
     */
    public void seekTo(long start, long end) {
        if (this.animation != null) {
            this.animation.setRange(start, end);
        }
    }
}
