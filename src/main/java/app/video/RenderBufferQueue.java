/*
 * Keeps a looping playback buffer of pre-rendered frames between minPosition and maxPosition. A
 * background thread takes frames from pendingFrames and draws them through drawFrame into
 * fullBitmap. Each result is scaled into the frame's own bitmap, and the frame moves to
 * readyFrames. On the UI thread, doFrame consumes the head of readyFrames once its delay has
 * elapsed, copies it into scaledBitmap for listeners, and hands the frame back through addFrame to
 * be re-queued further ahead. queueLock guards both lists and bitmapLock guards scaledBitmap.
 * Range changes go through a 30 ms Timer that runs resetFrames to rebuild the queue from
 * currentPosition.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Choreographer;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.data.MySize;

import analytics.BitmapPool;
import analytics.MediaFrameCache;

import app.async.Cancelable;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

// 抽象基类：负责管理帧缓冲队列和渲染逻辑
public abstract class RenderBufferQueue implements Choreographer.FrameCallback, Handler.Callback {

    /**
     * Created lazily by scheduleCallback with this object as its callback, so handleMessage
     * receives its message 1 polls.
     */
    public Handler handler;                // 延时消息处理
    public Cancelable pendingTask;         // 当前延时任务
    /**
     * Wall-clock milliseconds that doFrame measures each head frame's delay against; shifted by
     * doFrame timing corrections and by unpause.
     */
    public long lastFrameTime;             // 上一帧时间
    /**
     * Number of frames kept in circulation between the two queues; clamped to at least 1 by
     * initialize and recomputed by computeCacheSize on range changes.
     */
    public int frameCount = 8;              // 缓冲帧数
    public volatile double currentPosition; // 当前播放位置
    public Thread renderThread;            // 渲染线程
    public volatile boolean stopRequested = false;
    /**
     * Cleared by stop; renderLoop and renderQueuedFrame exit once it is false, and the setRange
     * callbacks skip scheduling.
     */
    public volatile boolean running = true; // 是否有渲染任务

    public double minPosition = 0.0;       // 起始位置
    public double maxPosition = 0.0;       // 结束位置
    public boolean initialized = false;    // 是否初始化完成
    public Runnable pendingCallback;       // 待执行的回调
    public boolean callbackPending;        // 回调挂起标记

    /**
     * Upper bound that computeCacheSize applies to frameCount, however long the range is.
     */
    public int maxCacheSize = 8;               // 最大帧缓存数
    /**
     * Rendered frames in display order, guarded by queueLock; doFrame always consumes index 0.
     */
    public List<BufferFrame> readyFrames;      // 已准备好的帧队列
    /**
     * Frames whose position is set but whose bitmap is not drawn yet; the render thread always
     * takes index 0 first.
     */
    public List<BufferFrame> pendingFrames;    // 等待渲染的帧队列
    /**
     * Render target of drawFrame at bufferWidth x bufferHeight; it is reused for every frame, so
     * its content is valid only until the next draw.
     */
    public Bitmap fullBitmap;                  // 原尺寸渲染图像
    /**
     * Single display bitmap handed to every listener; it is overwritten on each shown frame, under
     * bitmapLock.
     */
    public Bitmap scaledBitmap;                // 供视图显示的缩放图像
    public Bitmap.Config bitmapConfig;         // 位图配置
    public List<FrameListener> listeners;      // 外部监听器
    public long pauseStartTime;                // 暂停开始时间
    public AtomicBoolean paused;               // 暂停标志
    public Object queueLock;                   // 队列锁
    public int bufferWidth;                    // 渲染缓存宽
    public int bufferHeight;                   // 渲染缓存高
    public long lastNotifyTime;                // 上次通知时间

    public Object bitmapLock;                  // 位图锁
    public int scaledWidth;                    // 缩放后宽
    public int scaledHeight;                   // 缩放后高

    public interface FrameListener {             // 渲染结果回调
        void onFrameReady(double position, Bitmap bitmap);
    }

    /**
     * Shared by all instances for the scaled copy in doFrame; bitmap filtering smooths the
     * downscale.
     */
    public static Paint framePaint;

    static {
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setFilterBitmap(true);
        framePaint.setDither(true);
    }

    // Frame state
    public static class BufferFrame {       // 单帧缓冲数据
        /**
         * Scaled-size bitmap from createFrame, holding this frame's rendered content once it
         * reaches readyFrames.
         */
        public Bitmap bitmap;
        public double position;
        /**
         * Milliseconds doFrame waits after the previous frame before showing this one; 0 after a
         * failed draw.
         */
        public float delay;
        /**
         * Cancelled by resetFrames so that an in-flight render of a discarded frame is dropped;
         * reset whenever the frame is re-queued.
         */
        public CancelToken frameState = new CancelToken();

        public void cancel() {
            frameState.cancel();
        }

        /**
         * Returns the bitmap to BitmapPool unless already recycled and clears the reference, so
         * the frame must not be drawn again without a new bitmap.
         */
        public void release() {
            if (bitmap != null && !bitmap.isRecycled()) {
                BitmapPool.returnToPool(bitmap);
            }
            bitmap = null;
        }
    }

    /**
     * Renders the given time into bitmap at width x height; a negative result makes
     * renderQueuedFrame put the frame back at the head of pendingFrames to be tried again.
     */
    public abstract int drawFrame(Bitmap bitmap, double time, int width, int height, CancelToken state); // 绘制实现
    /**
     * Milliseconds to wait before showing the frame after the step ending at position;
     * renderQueuedFrame passes the position one step before the frame.
     */
    public abstract float computeDelay(double position);                                               // 计算播放延时

    public RenderBufferQueue() {             // 初始化成员
        readyFrames = new ArrayList<BufferFrame>();
        pendingFrames = new ArrayList<BufferFrame>();
        bitmapLock = new Object();
        paused = new AtomicBoolean(false);
        queueLock = new Object();
        listeners = new ArrayList<FrameListener>();
        callbackPending = false;
    }

    /**
     * Only sets sizes, range and bitmaps; no frames exist until a range call such as setRange or
     * resume schedules resetFrames. The display size is width x height fitted inside
     * MediaFrameCache.getLargeSize, and frames are created at that size.
     */
    public void initialize(int width, int height, double startPos, double endPos, int numFrames, Bitmap.Config config) {

        initialized = true;
        frameCount = Math.max(numFrames, 1);
        currentPosition = startPos;
        minPosition = startPos;
        maxPosition = endPos;
        bitmapConfig = config;

        bufferWidth = width;
        bufferHeight = height;
        BitmapPool.preallocate(width, height);
        MySize maxSize = MediaFrameCache.getLargeSize();
        MySize scaled = BitmapUtils.fitInside(new MySize(width, height), maxSize.width, maxSize.height);
        scaledWidth = scaled.width;
        scaledHeight = scaled.height;

        synchronized (bitmapLock) {
            scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, config);
        }
        fullBitmap = BitmapPool.obtainBitmap(width, height);
    }

    /**
     * Duplicate listeners are ignored, so each registered listener is called once per
     * notification.
     */
    public void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void pause() {
        paused.set(true);
        // Read by unpause to shift lastFrameTime by the paused duration.
        pauseStartTime = System.currentTimeMillis(); // 记录暂停开始时间
    }

    /**
     * Called from stop and from scheduleAfterDelay, so at most one delayed resetFrames is ever
     * pending.
     */
    public final void cancelTimer() {
        synchronized (queueLock) {
            if (timer != null) {
                try {
                    timer.cancel();
                    timer = null;
                } catch (Exception ex) {
                    AppLogger.error("RenderBufferQueue", ex);
                }
            }
        }
    }

    /**
     * Runs on the Choreographer thread. The callback is re-posted on almost every path, so this
     * keeps ticking until stopFrameCallback removes it.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        boolean hasMoreRange = hasSpareRange();

        // A range longer than one step keeps ticking here; a single-step range is instead
        // scheduled by renderQueuedFrame when a frame becomes ready.
        if (hasMoreRange) {
            scheduleFrame();
        }
        // While a scheduleCallback callback is waiting, display is held so the buffer can fill
        // before handleMessage runs it.
        if (hasMoreRange && callbackPending) {
            scheduleFrame();
            return;
        }

        if (readyFrames.size() < 1) {
            scheduleFrame();
            return;
        }

        // 计算时间流逝
        long timeSinceLast = System.currentTimeMillis() - lastFrameTime;
        synchronized (queueLock) {
            if (readyFrames.size() >= 1) {
                BufferFrame frame = readyFrames.get(0);

                // The head frame is not due yet; for example, with delay 40 and 25 ms elapsed, it
                // waits for a later vsync.
                if (timeSinceLast < frame.delay) {
                    scheduleFrame();
                    return;
                }

                // While paused the head frame stays queued, and listeners are re-notified with its
                // position at most about every 300 ms.
                if (paused.get()) {
                    scheduleFrame();
                    if (System.currentTimeMillis() - lastNotifyTime > 300) {
                        notifyListeners(frame.position);
                    }
                    return;
                }

                // Backdates the reference time by 20 ms so that the next frame's delay counts from
                // slightly before this one was shown.
                lastFrameTime = System.currentTimeMillis() - 20; // 开始处理时间

                long lastTime = System.currentTimeMillis();
                readyFrames.remove(0);

                // Update position
                currentPosition = nextPosition(frame.position);

                // Scale bitmap
                synchronized (bitmapLock) {
                    scaledBitmap.eraseColor(0);
                    Canvas canvas = new Canvas(scaledBitmap);
                    canvas.drawBitmap(frame.bitmap, null,
                            new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()),
                            framePaint);
                }

                notifyListeners(frame.position);
                // The shown frame is recycled back into the queues instead of released, keeping
                // frameCount frames in circulation.
                addFrame(frame);

                // 计算执行时间
                long use = System.currentTimeMillis() - lastTime;
                // Corrects for time spent here. With use = 4 ms, lastFrameTime moves 6 ms later,
                // ending 14 ms before the start. With use = 30 ms, it moves 20 ms earlier, ending
                // 40 ms before the start.
                lastFrameTime -= (use - 10);
                return;
            }
            scheduleFrame();
        }
    }

    /**
     * Bitmaps are at the scaled display size, not at buffer size; drawn content is downscaled into
     * them by renderQueuedFrame.
     */
    public BufferFrame createFrame() {
        BufferFrame frame = new BufferFrame();
        if (bitmapConfig == Bitmap.Config.ARGB_8888) {
            frame.bitmap = BitmapPool.obtainArgb8888(scaledWidth, scaledHeight);
        } else if (bitmapConfig == Bitmap.Config.RGB_565) {
            frame.bitmap = BitmapPool.obtainRgb565(scaledWidth, scaledHeight);
        } else {
            frame.bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, bitmapConfig);
        }
        return frame;
    }

    /**
     * Runs on the Timer thread from scheduleAfterDelay. Pending frames are cancelled so that an
     * in-flight render notices, through the identity check in renderQueuedFrame, that its frame
     * was dropped.
     */
    public void resetFrames() {
        synchronized (queueLock) {
            averageRenderTime = 0;
            for (BufferFrame frame : pendingFrames) {
                frame.cancel();
                frame.release();
            }
            pendingFrames.clear();
            for (BufferFrame frame : readyFrames) {
                frame.release();
            }
            readyFrames.clear();

            // A position at or past maxPosition wraps to the start here, unlike setRange, which
            // pulls it back one step.
            if (currentPosition < minPosition) {
                currentPosition = minPosition;
            } else if (currentPosition >= maxPosition) {
                currentPosition = minPosition;
            }

            // An empty range leaves both queues empty, and nothing renders until the range
            // changes.
            if (minPosition >= maxPosition)
                return;

            // 从 currentPosition 开始准备帧队列
            double nextPosition = currentPosition;
            // Positions wrap, for example with min 0, max 5, step 1, current 3 and frameCount 5:
            // 3, 4, 0, 1, 2.
            for (int i = 0; i < frameCount; i++) {
                BufferFrame frame = createFrame();
                frame.position = nextPosition;
                pendingFrames.add(frame);

                nextPosition = nextPosition(nextPosition);
            }
        }
    }

    public void stop() {
        running = false;
        // The timer is cancelled before reset so that a pending resetFrames cannot refill the
        // queues afterwards.
        cancelTimer();
        reset();
    }

    public int retryCount = 0; // 重试次数
    /**
     * Polls every 500 ms after scheduleCallback and runs the callback once the buffer is full.
     * Otherwise it runs it on the seventh message, when retryCount reaches 6, so about 3.5 s after
     * scheduling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 1)
            return false;
        // A cancelled task drops the callback without running it and stops the polling, since no
        // new message is sent.
        if (pendingTask != null && pendingTask.isCancelled()) {
            // 任务已取消，直接清除回调
            pendingCallback = null;
            callbackPending = false;
            pendingTask = null;
            return true;
        }
        if (isFull() || retryCount++ >= 6) {
            if (pendingCallback != null) {
                pendingCallback.run();
                pendingCallback = null;
                callbackPending = false;
            }
            return true;
        } else {
            handler.sendEmptyMessageDelayed(1, 500);
        }
        return true;
    }

    /**
     * Moves lastFrameTime forward by the paused time so that doFrame does not treat the head frame
     * as overdue. For example, a 2000 ms pause adds 2000 ms. getAndSet makes a second unpause
     * without a pause a no-op.
     */
    public void unpause() {
        boolean wasPaused = paused.getAndSet(false);
        long now = System.currentTimeMillis();
        long pausedDuration = now - pauseStartTime; // 计算暂停期间的时间
        if (wasPaused && pausedDuration > 0) {
            lastFrameTime += pausedDuration; // 调整lastFrameTime
        }
    }

    /**
     * Frames are released without being cancelled; renderQueuedFrame drops an in-flight frame once
     * it is no longer in pendingFrames.
     */
    public void reset() {
        stopFrameCallback();

        synchronized (queueLock) {
            for (BufferFrame frame : pendingFrames) {
                frame.release();
            }
            pendingFrames.clear();

            for (BufferFrame frame : readyFrames) {
                frame.release();
            }
            readyFrames.clear();
        }
    }

    /**
     * Body of the thread from startRenderThread. Each pass drains pendingFrames and then sleeps 50
     * ms. Exceptions are logged and the loop continues until running is false, after which
     * renderThread is cleared so a later start can create a new thread.
     */
    public void renderLoop() {
        onRenderStart();
        while (isRunning()) {
            try {
                onRenderStep();
                renderQueuedFrame();
                Thread.sleep(50);
            } catch (Exception ex) {
                AppLogger.error("RenderBufferQueue", ex);
            }
        }
        try {
            onRenderStop();
        } catch (Exception ex) {
            AppLogger.error("RenderBufferQueue", ex);
        }
        AppLogger.info("RenderBufferQueue", "render thread exit");
        renderThread = null;
    }

    public int getBufferHeight() {
        return bufferHeight;
    }

    /**
     * The lock is held only to take the head frame and again to commit it, not while drawing.
     * resetFrames or reset may therefore replace the queues mid-render, and the final check drops
     * such stale frames.
     */
    public boolean renderQueuedFrame() {
        do {
            BufferFrame nextFrame;
            double position;
            synchronized (queueLock) {
                BufferFrame nextFrame2;
                if (pendingFrames.size() > 0) {
                    nextFrame2 = pendingFrames.get(0);
                } else {
                    nextFrame2 = null;
                }
                nextFrame = nextFrame2;
                if (nextFrame == null) {
                    return false;
                }
                if (!isRunning()) {
                    return false;
                }
                position = nextFrame.position;
                // Cleared under the lock because doFrame and addFrame may also touch this frame's
                // bitmap.
                nextFrame.bitmap.eraseColor(0);
            }

            int drawResult = 0;
            // The base getCachedBitmap returns null, so every frame is drawn unless a subclass
            // supplies a cached bitmap.
            Bitmap bitmapToUse = getCachedBitmap(position);
            boolean shouldNotify = false;
            if (bitmapToUse == null || bitmapToUse.isRecycled()) {
                long renderStart = System.currentTimeMillis();
                fullBitmap.eraseColor(0);
                // A frame cancelled before drawing leaves bitmapToUse null; the commit check below
                // then sees the cancellation and releases it.
                if (!nextFrame.frameState.checkCancelled()) {
                    drawResult = drawFrame(fullBitmap, position, bufferWidth, bufferHeight, nextFrame.frameState);
                    long renderDuration = System.currentTimeMillis() - renderStart;
                    if (renderDuration > 500) { // 超过 0.5 秒时通知
                        shouldNotify = true;
                    }
                    // Only timed draws feed the moving average; cached bitmaps skip it.
                    updateAverageTime((int) renderDuration);
                    bitmapToUse = fullBitmap;
                }
            }

            float delay = 0;
            // The delay is taken for the step before this frame. A position at or below
            // minPosition uses the step just before maxPosition, because the frame before the loop
            // start is the last one in the range.
            if (position > minPosition) {
                delay = computeDelay(position - getFrameStep());
            } else {
                delay = computeDelay(maxPosition - getFrameStep());
            }
            synchronized (queueLock) {
                // Commits only a frame that is still queued, uncancelled and wanted. Anything else
                // falls through to release and removal.
                if (!nextFrame.frameState.checkCancelled() && isRunning() && pendingFrames.contains(nextFrame)) {
                    if (nextFrame.bitmap != null && !nextFrame.bitmap.isRecycled()) {
                        pendingFrames.remove(nextFrame);

                        nextFrame.frameState.reset();
                        nextFrame.delay = delay;
                        if (drawResult < 0) {
                            nextFrame.delay = 0;
                            // A failed draw keeps its place at the head with no delay, so the same
                            // position is retried on the next pass.
                            pendingFrames.add(0, nextFrame);
                        } else {
                            Canvas canvas = new Canvas(nextFrame.bitmap);
                            srcRect.set(0, 0, bitmapToUse.getWidth(), bitmapToUse.getHeight());
                            dstRect.set(0, 0, nextFrame.bitmap.getWidth(), nextFrame.bitmap.getHeight());
                            canvas.drawBitmap(bitmapToUse, srcRect, dstRect, BitmapUtils.antiAliasPaint);
                            if (shouldNotify) {
                                onFrameRendered(position, nextFrame.bitmap);
                            }
                            readyFrames.add(nextFrame);

                            // With a range of one step, doFrame does not keep itself ticking, so
                            // each newly ready frame wakes it here.
                            if (!hasSpareRange()) {
                                scheduleFrame();
                            }
                        }
                        // Moves to the next pending frame without sleeping, while running is still
                        // true.
                        continue;
                    }
                }
                nextFrame.release();
                pendingFrames.remove(nextFrame);
            }
        } while (isRunning());
        return false;
    }

    public boolean isFull() {
        // Exact equality with frameCount; a frameCount lowered by a range change while more frames
        // are ready does not count as full.
        return getReadyCount() == frameCount;
    }

    /**
     * Integer exponential average weighted 70% toward the newest sample. For example, 100 then 200
     * gives 100*3/10 + 200*7/10 = 30 + 140 = 170. A 0 average is treated as empty, so the next
     * sample replaces it.
     */
    public void updateAverageTime(int duration) {
        if (averageRenderTime != 0) {
            averageRenderTime = averageRenderTime * 3 / 10 + duration * 7 / 10;
        } else {
            averageRenderTime = duration;
        }
    }

    public void onRenderStart() {
    }

    public void onRenderStep() {
    }

    public void onRenderStop() {
    }

    public void onFrameRendered(double position, Bitmap bitmap) {
    }

    /**
     * Bounds smaller than 1 x 1 are ignored. On a real size change, fullBitmap is replaced, the
     * display size is recomputed, and setRange rebuilds the queue so new frames use the new scaled
     * size.
     */
    public void updateBufferSize(Rect newBounds) {
        if (newBounds.width() < 1 || newBounds.height() < 1)
            return;
        MySize maxSize;
        synchronized (queueLock) {
            if (newBounds.width() != bufferWidth || newBounds.height() != bufferHeight) {
                bufferWidth = newBounds.width();
                bufferHeight = newBounds.height();

                if (fullBitmap != null) {
                    BitmapPool.release(fullBitmap);
                }
                maxSize = MediaFrameCache.getLargeSize();
                MySize scaled = BitmapUtils.fitInside(new MySize(bufferWidth, bufferHeight), maxSize.width, maxSize.height);
                scaledWidth = scaled.width;
                scaledHeight = scaled.height;

                this.fullBitmap = BitmapPool.obtainBitmap(bufferWidth, bufferHeight);
                synchronized (bitmapLock) {
                    // scaledBitmap is recycled only when its dimensions change; a same-size bitmap
                    // is kept.
                    if (scaledBitmap != null &&
                            (scaledBitmap.getWidth() != scaledWidth || scaledBitmap.getHeight() != scaledHeight)) {
                        scaledBitmap.recycle();
                        scaledBitmap = null;
                    }

                    if (scaledBitmap == null) {
                        scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, bitmapConfig);
                    }
                }

                setRange(minPosition, maxPosition);
            }
        }
    }

    public Bitmap getCachedBitmap(double position) {
        return null;
    }

    public float getFrameStep() {
        return 1.0f;
    }

    /**
     * Number of steps in the range, truncated and clamped to between 1 and maxCacheSize. For
     * example, 0..30 with step 1 gives 30, capped to 8, and 0..0.5 gives 0, raised to 1.
     */
    public int computeCacheSize(double startTime, double endTime) {
        int cacheSize = (int)((endTime - startTime) / getFrameStep());
        if (cacheSize < 1) {
            cacheSize = 1;
        }
        if (cacheSize > maxCacheSize) {
            cacheSize = maxCacheSize;
        }
        return cacheSize;
    }

    /**
     * Switches between the two configs; only scaledBitmap is recreated now, while frame bitmaps
     * pick up the config the next time createFrame runs.
     */
    public void setArgb8888(boolean argb8888) {
        synchronized (bitmapLock) {
            if (argb8888) {
                if (bitmapConfig == Bitmap.Config.ARGB_8888) {
                    return;
                }
                bitmapConfig = Bitmap.Config.ARGB_8888;
            } else {
                if (bitmapConfig == Bitmap.Config.RGB_565) {
                    return;
                }
                bitmapConfig = Bitmap.Config.RGB_565;
            }
            scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, bitmapConfig);
        }
    }

    /**
     * Normalises the range, resizes the buffer and rebuilds the queue 30 ms later through
     * scheduleAfterDelay. For example, start -3 and end 0.2 with step 1 become 0..1 with
     * frameCount 1.
     */
    public void setRange(double startPos, double endPos) {
        synchronized (queueLock) {
            if (startPos < 0) {
                startPos = 0;
            }
            // The range is forced to span at least one frame step. An end earlier than startPos
            // plus getFrameStep() is extended to that value.
            double minEnd = getFrameStep() + startPos;
            if (endPos < minEnd) {
                endPos = minEnd;
            }
            maxPosition = endPos;
            minPosition = startPos;
            frameCount = computeCacheSize(startPos, endPos);

            // A position at or past the end is pulled back to the last frame, maxPosition minus
            // one step.
            if (currentPosition < minPosition) {
                currentPosition = minPosition;
            } else if (currentPosition >= maxPosition) {
                currentPosition = maxPosition - getFrameStep();
            }

            scheduleAfterDelay(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        scheduleFrame();
                    }
                }
            });
        }
    }

    /**
     * Same as setRange but also sets currentPosition first, so the rebuilt queue starts at pos
     * clamped into the range.
     */
    public void setRangeAndPosition(double startPos, double endPos, double pos) {
        synchronized (queueLock) {
            if (startPos < 0) {
                startPos = 0;
            }

            double minEnd = getFrameStep() + startPos;
            if (endPos < minEnd) {
                endPos = minEnd;
            }
            maxPosition = endPos;
            minPosition = startPos;
            frameCount = computeCacheSize(startPos, endPos);

            currentPosition = pos;
            if (currentPosition < minPosition) {
                currentPosition = minPosition;
            } else if (currentPosition >= maxPosition) {
                currentPosition = maxPosition - getFrameStep();
            }

            scheduleAfterDelay(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        scheduleFrame();
                    }
                }
            });
        }
    }

    public double getPosition() {
        return currentPosition;
    }

    /**
     * Restarts rendering with the current range; the queue is rebuilt from currentPosition after
     * the 30 ms delay.
     */
    public void resume() {
        if (!running) {
            running = true;
        }
        setRange(minPosition, maxPosition);
    }

    public void setRangeAndStart(double startPos, double endPos) {
        if (!running) {
            running = true;
        }
        setRange(startPos, endPos);
    }

    public int getBufferWidth() {
        return bufferWidth;
    }

    public int getReadyCount() {
        synchronized (queueLock) {
            return readyFrames.size();
        }
    }

    public int averageRenderTime = 0; // 渲染平均时间
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();
    /**
     * Starts at most one render thread, tracked by renderThread; called again by addFrame and
     * scheduleAfterDelay to restart rendering after the loop has exited.
     */
    public void startRenderThread() {
        if (renderThread != null) {
            return;
        }
        running = true;

        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoop();
            }
        });
        renderThread.start();
    }

    public void stopFrameCallback() {
        // Removal is posted to the UI thread because Choreographer callbacks belong to that
        // thread.
        ThreadPools.runOnUiThread(stopFrameTick);
    }

    /**
     * Called by doFrame under queueLock with the frame just shown. The frame either goes back to
     * readyFrames unchanged or is relabelled and queued for rendering, and the render thread is
     * restarted if needed.
     */
    public void addFrame(BufferFrame frame) {
        double nextTime;
        // With a single-frame buffer the frame is kept only when its position matches
        // currentPosition per Layer.isSameTime. Otherwise it is re-queued for rendering at
        // currentPosition.
        if (frameCount == 1) {
            if (Layer.isSameTime(frame.position, currentPosition)) {
                readyFrames.clear();
                readyFrames.add(frame);
            } else {
                frame.frameState.reset();
                frame.position = currentPosition;
                pendingFrames.add(frame);
                startRenderThread();
            }
            return;
        }
        // 确保帧连续性 - 如果添加的帧不是下一帧，就重新设置为下一帧
        if (pendingFrames.size() > 0) {
            // The expected position follows the pending tail, else currentPosition if both queues
            // are empty, else the ready tail.
            nextTime = nextPosition(pendingFrames.get(pendingFrames.size() - 1).position);
        } else if (readyFrames.size() < 1) {
            nextTime = currentPosition;
        } else {
            nextTime = nextPosition(readyFrames.get(readyFrames.size() - 1).position);
        }
        // Exact match means the frame's existing bitmap already shows the next needed position.
        // For example, with range 0..8 and 8 frames, the frame at 0 follows ready frames 1..7 and
        // is reused without redrawing.
        boolean isSame = (frame.position == nextTime);

        // 重置帧信息
        frame.frameState.reset();

        if (!isSame) {
            // 时间不连续，重新设置为下一帧时间
            frame.position = nextTime;
            pendingFrames.add(frame);
        } else {
            readyFrames.add(frame);
        }

        startRenderThread();
    }

    /**
     * Steps forward with wrap-around. For example, with min 0, max 10 and step 1: 8 gives 9, and 9
     * gives 10, which wraps to 0.
     */
    public final double nextPosition(double position) {
        double nextPosition = position + getFrameStep();
        // Wraps to minPosition, and the Layer.isSameTime check also wraps when the next step lands on
        // maxPosition, so playback loops and maxPosition itself is never rendered.
        if (nextPosition >= maxPosition || Layer.isSameTime(nextPosition, maxPosition)) {
            nextPosition = minPosition;
        }
        return nextPosition;
    }

    /**
     * Listeners always get the shared scaledBitmap, not the frame's own bitmap. An exception from
     * one listener is logged and skips the remaining listeners for that call.
     */
    public void notifyListeners(double time) {
        try {
            lastNotifyTime = System.currentTimeMillis();
            synchronized (listeners) {
                for (FrameListener listener : listeners) {
                    listener.onFrameReady(time, scaledBitmap);
                }
            }
        } catch (Exception ex) {
            AppLogger.error("RenderBufferQueue", ex);
        }
    }

    public void scheduleFrame() {
        ThreadPools.runOnUiThread(frameTick);
    }

    /**
     * Stores the callback and starts polling with message 1 after 500 ms. handleMessage runs it
     * once the buffer fills or the retries run out, unless pendingTask is cancelled.
     */
    public void scheduleCallback(Runnable runnable, final Cancelable pendingTask) {
        pendingCallback = runnable;
        this.pendingTask = pendingTask;
        callbackPending = true;
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.sendEmptyMessageDelayed(1, 500);
        retryCount = 0;
    }

    public void resetSchedule() {
    }

    /**
     * True only when the range spans more than one step; for example, 0..1 with step 1 is false,
     * so doFrame stops rescheduling itself.
     */
    public boolean hasSpareRange() {
        synchronized (queueLock) {
            return maxPosition - minPosition > getFrameStep();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Replaces any pending timer, then after 30 ms, on the Timer thread, rebuilds the queues with
     * resetFrames and runs callback. The render thread is started now so that it is ready for the
     * new pending frames.
     */
    public void scheduleAfterDelay(Runnable callback) { // 安排延迟后重新缓冲
        // 取消之前的调度
        cancelTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    resetFrames();
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception ex) {
                    AppLogger.error("RenderBufferQueue", ex);
                }
            }
        }, 30);
        lastScheduleTime = System.currentTimeMillis();
        startRenderThread();
    }

    /**
     * Each tick first requests removal of this object's frame callback, then posts it again for
     * the next vsync.
     */
    public Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            stopFrameCallback();
            Choreographer.getInstance().postFrameCallback(RenderBufferQueue.this);
        }
    };

    public Runnable stopFrameTick = new Runnable() {
        @Override
        public void run() {
            Choreographer.getInstance().removeFrameCallback(RenderBufferQueue.this);
        }
    };

    /**
     * Time of the latest scheduleAfterDelay call; written from the caller's thread, hence
     * volatile.
     */
    public volatile long lastScheduleTime = 0;
    /**
     * Current delayed-reset timer, replaced and cancelled under queueLock in cancelTimer; null
     * when none is pending.
     */
    public Timer timer = null;
}
