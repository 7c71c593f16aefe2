package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Plays the frames of a frame source ({@link FrameSource}): each frame is rendered into a buffer, drawn
 * into the bounds, and shown for the time the source gives.
 * <p>
 * It also keeps the app-wide registry of animations ({@link GifLockPausable}) and the GIF lock: while a lock
 * taken with {@link #takeGifLock()} is held, the registered animations that are not in use let go of their
 * work, and GIF drawables pause unless their flag {@link #keepPlayingWhileLocked} keeps them playing.
 */
public class GifDrawable extends Drawable implements Animatable, GifLockPausable {
    private static final long MIN_FRAME_DELAY_MS = 10;

    private static final Set<GifLockPausable> animations = Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<Object> lockTokens = new ArrayList<>();

    /** Keeps this drawable playing while a GIF lock is held (the drawable the lock holder shows). */
    public boolean keepPlayingWhileLocked;

    private final FrameSource gifInfo;
    private final Bitmap buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable renderTask = this::renderNextFrame;
    private boolean running;
    private boolean pausedByLock;
    private boolean recycled;

    public GifDrawable(FrameSource gifInfo) {
        this.gifInfo = gifInfo;
        buffer = Bitmap.createBitmap(Math.max(1, gifInfo.getWidth()), Math.max(1, gifInfo.getHeight()), gifInfo.o());
        gifInfo.j(buffer, 0);
        registerAnimation(this);
    }

    /** Opens the file as a source of the given kind ("gif", "webp" ...); null when it can't be. */
    public static GifDrawable open(String path, String type) {
        FrameSource info = FrameSourceRegistry.getInstance().open(path, type, false, 0, 0);
        return info == null ? null : new GifDrawable(info);
    }

    /** Recycles the drawable if it is a GIF drawable. */
    public static void recycleIfGif(Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).recycle();
        }
    }

    /** Registers an animation. */
    public static synchronized void registerAnimation(Object animation) {
        if (animation instanceof GifLockPausable) animations.add((GifLockPausable) animation);
    }

    /** Unregisters an animation. */
    public static synchronized void unregisterAnimation(Object animation) {
        animations.remove(animation);
    }

    /** Takes a GIF lock; returns its token. */
    public static Object takeGifLock() {
        Object token = new Object();
        synchronized (GifDrawable.class) {
            lockTokens.add(token);
        }
        applyLock();
        return token;
    }

    /** Releases the GIF lock taken last. */
    public static void releaseLastGifLock() {
        synchronized (GifDrawable.class) {
            if (lockTokens.isEmpty()) return;
            lockTokens.remove(lockTokens.size() - 1);
        }
        releaseIfUnlocked();
    }

    /** Applies the lock of the token again (its holder is shown again); nothing if it was released. */
    public static void reapplyGifLock(Object token) {
        synchronized (GifDrawable.class) {
            if (token == null || !lockTokens.contains(token)) return;
        }
        applyLock();
    }

    /** Releases the GIF lock of the token. */
    public static void releaseGifLock(Object token) {
        synchronized (GifDrawable.class) {
            if (!lockTokens.remove(token)) return;
        }
        releaseIfUnlocked();
    }

    private static synchronized boolean isLocked() {
        return !lockTokens.isEmpty();
    }

    private static List<GifLockPausable> snapshot() {
        synchronized (GifDrawable.class) {
            return new ArrayList<>(animations);
        }
    }

    private static void applyLock() {
        for (GifLockPausable animation : snapshot()) {
            if (!animation.a()) animation.b();
        }
    }

    private static void releaseIfUnlocked() {
        if (isLocked()) return;
        for (GifLockPausable animation : snapshot()) {
            if (animation instanceof GifDrawable) ((GifDrawable) animation).resumeAfterLock();
        }
    }

    /** In use: flagged to keep playing, or shown and playing. */
    @Override
    public boolean a() {
        return keepPlayingWhileLocked || (isVisible() && running);
    }

    /** Pauses until the GIF lock is released. */
    @Override
    public void b() {
        if (running) {
            stop();
            pausedByLock = true;
        }
    }

    /** Plays while shown in its layer. */
    @Override
    public void setVisibleInLayer(boolean visible) {
        if (visible) {
            start();
        } else {
            stop();
        }
    }

    private void resumeAfterLock() {
        if (pausedByLock && !recycled) {
            pausedByLock = false;
            handler.post(this::start);
        }
    }

    /** Recycles the drawable: it stops, lets go of its source and buffer and draws nothing. */
    public void recycle() {
        if (recycled) return;
        stop();
        recycled = true;
        unregisterAnimation(this);
        gifInfo.b();
        buffer.recycle();
    }

    /** A copy of the frame shown now. */
    public Bitmap getCurrentFrame() {
        return buffer.copy(buffer.getConfig(), false);
    }

    private void renderNextFrame() {
        if (!running || recycled) return;
        if (isLocked() && !keepPlayingWhileLocked) {
            b();
            return;
        }
        long delay = gifInfo.q(buffer);
        invalidateSelf();
        if (delay >= 0 && gifInfo.i() > 1) {
            handler.postDelayed(renderTask, Math.max(delay, MIN_FRAME_DELAY_MS));
        } else {
            running = false;
        }
    }

    @Override
    public void start() {
        if (running || recycled) return;
        running = true;
        handler.post(renderTask);
    }

    @Override
    public void stop() {
        running = false;
        pausedByLock = false;
        handler.removeCallbacks(renderTask);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (restart) gifInfo.reset();
            start();
        } else {
            stop();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        if (recycled) return;
        canvas.drawBitmap(buffer, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return gifInfo.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return gifInfo.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return gifInfo.isOpaque() && paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
