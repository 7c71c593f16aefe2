/*
 * Renders frames of a composition ahead of playback on its own HandlerThread and keeps a small
 * pts-sorted cache of downscaled bitmaps that a player takes by presentation time. The player
 * calls takeFrame or seekTo; under cacheLock these drop stale frames, move currentPts and refill
 * pendingPts with future frame times. The render loop draws the first pending time into one
 * full-size bitmap, scales it into a pooled bitmap and inserts it into cache. Bitmaps move between
 * cache, recentBitmaps and a local pool guarded by poolLock. The loop starts through rewindToStart
 * or MSG_START, reschedules itself, and ends when release quits the thread.
 */
package app.audio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import analytics.BitmapPool
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.CancelToken
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.DrawRequest
import com.elrirel.data.MySize
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import layout.ae.textmotion.TextMotionCompatibilityException

class AdaptiveFrameCache(private val composition: LottieComposition, private val playFromMs: Double, private val playEndMs: Double) : Handler.Callback {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_RUNNING = 1
        const val STATE_PAUSED = 2
        const val STATE_RELEASED = 3

        const val MSG_START = 0
        const val MSG_RENDER = 1
        const val MSG_RELEASE = 2
    }

    /**
     * Total and count of drawSync timings, written only on the render thread and fed to
     * averageRenderTime.
     */
    private var renderTimeMs = 0L
    private var renderCount = 0L

    private val renderThread = HandlerThread("adaptive video render")

    private val cacheLock = Any()
    private val cache = ArrayList<CacheItem>()
    private var maxCacheSize = 10

    /**
     * Highest pts ever inserted into cache; volatile so other threads read it without cacheLock.
     */
    @Volatile
    private var latestPts = playFromMs

    private val state = AtomicInteger(STATE_IDLE)

    private var frameDuration: Double = composition.getFrameDuration()
    private var currentPts: Double = -1.0
    /**
     * Frame times still to render; renderNextFrame always takes index 0, so earlier entries render
     * first.
     */
    private val pendingPts = ArrayList<Double>(maxCacheSize)

    private val targetSize = BitmapUtils.resizeMax(MySize(composition.getWidth(), composition.getHeight()), 600, 600)

    private val bitmapPool = ArrayDeque<Bitmap>()
    private val poolLock = Any()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { isDither = true }
    //定制比例的scale操作
    private val srcRect = Rect()
    /**
     * Fixed destination for every scaleBitmap call, so each cached bitmap is exactly targetSize.
     */
    private val dstRect = Rect(0, 0, targetSize.width, targetSize.height)
    private val recentBitmaps = ArrayDeque<Bitmap>()

    private val renderState = DrawRequest().also { it.e() }

    /**
     * This block must stay above handler: HandlerThread.looper is null until the thread is
     * started, so moving it would leave the Handler without a looper.
     */
    init {
        renderThread.start()
    }

    private val handler = Handler(renderThread.looper, this)

    /**
     * One full-size bitmap and canvas reused for every frame; it is erased after each render so
     * the next draw starts transparent.
     */
    private val renderBitmap = BitmapPool.obtainArgb8888(composition.getWidth(), composition.getHeight())
    private val renderCanvas = Canvas(renderBitmap)

    /**
     * Callers hold cacheLock. It rebuilds pendingPts only while the cache has room. For example,
     * if tail came out as 1000 with frameDuration 40 and maxCacheSize 10, candidates are 1000,
     * 1040 … 1360, minus any before playFromMs, at or after playEndMs, or already cached.
     */
    private fun fillPendingPts() {
        if (cache.size < maxCacheSize) {
            pendingPts.clear()
            //tail为当前帧的PTS + 平均渲染时间，作为要渲染的起始帧
            val tail = ClockMath.quantizeToFrame(currentPts + averageRenderTime(), frameDuration)
            //准备缓存容量个数的未来帧
            for (i in 0..<maxCacheSize) {
                val pts = i * frameDuration + tail
                if (pts < playFromMs) { continue }
                if (pts >= playEndMs) { continue }
                //已经在缓存中，跳过
                if (cache.firstOrNull { it.pts == pts } != null) { continue }
                pendingPts.add(pts)
            }
        }
    }

    /**
     * Runs on the render thread inside cacheLock; srcRect is reset to the source size each call.
     */
    private fun scaleBitmap(src: Bitmap): Bitmap {
        val bitmap = obtainBitmap()
        srcRect.set(0, 0, src.width, src.height)
        Canvas(bitmap).drawBitmap(src, srcRect, dstRect, paint)
        return bitmap
    }

    /**
     * The cache is kept sorted, so this is the earliest cached frame, or null when empty.
     */
    fun firstCachedPts(): Double? {
        synchronized(cacheLock) {
            return if (cache.size > 0) cache.first().pts else null
        }
    }

    fun getLatestPts(): Double {
        return latestPts
    }

    fun isAtEnd(): Boolean {
        return currentPts >= playEndMs - frameDuration
    }

    /**
     * Integer division halves the target. With maxCacheSize 10 and 3 frames left, min is 3 and 3 /
     * 2 = 1 frame is enough; with 1 frame left the target is 0, so it is always true.
     */
    fun hasEnoughFrames(): Boolean {
        synchronized(cacheLock) {
            val frameLeft = Math.round((playEndMs - currentPts) / frameDuration)
            return cache.size >= min(maxCacheSize, frameLeft.toInt()) / 2
        }
    }

    /**
     * Pool entries that are recycled or the wrong size are discarded while searching. A reused
     * bitmap is cleared because scaleBitmap draws over it with alpha.
     */
    fun obtainBitmap(): Bitmap {
        synchronized(poolLock) {
            while (bitmapPool.isNotEmpty()) {
                val bmp = bitmapPool.poll()
                if (bmp != null && !bmp.isRecycled
                    && bmp.width == targetSize.width
                    && bmp.height == targetSize.height) {
                    bmp.eraseColor(Color.TRANSPARENT)
                    return bmp
                }
            }
        }
        return BitmapPool.obtainArgb8888(targetSize.width, targetSize.height)
    }

    /**
     * Can run on any thread or on the render thread through MSG_RELEASE. Cached, pooled and render
     * bitmaps go to BitmapPool. quit stops the looper without handling queued messages.
     */
    fun release() {
        state.set(STATE_RELEASED)
        synchronized(cacheLock) {
            pendingPts.clear()
            for (item in cache) {
                if (!item.bitmap.isRecycled) {
                    BitmapPool.returnToPool(item.bitmap)
                }
            }
            cache.clear()
            // The recent frames may still be on screen, so they are dropped rather than pooled.
            recentBitmaps.clear()
        }
        synchronized(poolLock) {
            for (bmp in bitmapPool) {
                if (!bmp.isRecycled) {
                    BitmapPool.returnToPool(bmp)
                }
            }
            bitmapPool.clear()
        }
        if (!renderBitmap.isRecycled) {
            BitmapPool.returnToPool(renderBitmap)
        }
        renderThread.quit()
    }

    /**
     * All three messages run on renderThread, so rendering, starting and releasing never overlap
     * each other.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_START) {
            startRendering()
        } else if (msg.what == MSG_RENDER) {
            renderNextFrame()
        } else if (msg.what == MSG_RELEASE) {
            release()
        }
        return true
    }

    /**
     * pts is only read under the lock; the draw itself runs outside it, so takeFrame and seekTo
     * are not blocked while a frame renders.
     */
    private fun renderNextFrame() {
        var pts: Double
        synchronized(cacheLock) {
            if (pendingPts.size >= 1) {
                pts = pendingPts[0]
            } else {
                // Nothing queued: poll again in 100 ms instead of ending the loop.
                scheduleRender(100)
                return
            }
        }
        val startTime = System.currentTimeMillis()
        try {
            composition.R().drawSync(renderState, renderCanvas, renderBitmap, pts, BitmapUtils.matrix, BitmapUtils.matrix4, CancelToken.DEFAULT)
        } catch (e: Exception) {
            // A non-null result from find ends rendering for good: queued renders are removed,
            // cached bitmaps go to the local pool, everything is released and the error goes to
            // the composition without a retry.
            val textMotionException = TextMotionCompatibilityException.find(e)
            textMotionException?.let {
                handler.removeMessages(MSG_RENDER)
                synchronized(cacheLock) {
                    pendingPts.clear()
                    cache.forEach { recycleBitmap(it.bitmap) }
                    cache.clear()
                }
                release()
                composition.notifyError(textMotionException)
                return
            }
            AppLogger.error(AdaptiveRenderTag.tag, "render failed at pts:$pts,retry later")
            AppLogger.exception(AdaptiveRenderTag.tag, e)
            // Any other failure leaves pts at the head of pendingPts, so the same frame is retried
            // after 100 ms.
            renderBitmap.eraseColor(Color.TRANSPARENT)
            scheduleRender(100)
            return
        }
        val delay: Long
        val renderDuration = (System.currentTimeMillis() - startTime)
        this.renderTimeMs += renderDuration
        this.renderCount += 1
        synchronized(cacheLock) {
            pendingPts.remove(pts)
            // 0 keeps rendering back to back while work remains; 100 falls back to polling.
            delay = if (pendingPts.size <= 0) {
                100
            } else {
                0
            }
            // Duplicates are skipped. Sorting by CacheItemComparator keeps the ascending order
            // that firstCachedPts and takeFrame rely on.
            if (cache.firstOrNull { it.pts == pts } == null) {
                cache.add(CacheItem(scaleBitmap(renderBitmap), pts))
                if (cache.size > 1) {
                    cache.sortWith(CacheItemComparator())
                }
                if (pts > latestPts) {
                    latestPts = pts
                }
            }
        }
        renderBitmap.eraseColor(Color.TRANSPARENT)
        scheduleRender(delay)
    }

    fun startRendering() {
        state.set(STATE_RUNNING)
        scheduleRender(0)
    }

    /**
     * Bitmaps that are null, recycled or not targetSize are ignored. Bitmaps past the pool cap are
     * dropped, not returned to BitmapPool.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) {
            return
        }
        if (bitmap.width != targetSize.width || bitmap.height != targetSize.height) {
            return
        }
        synchronized(poolLock) {
            // 缓存大小控制为 maxCacheSize + 2
            if (bitmapPool.size < maxCacheSize + 2) {
                bitmapPool.add(bitmap)
            }
        }
    }

    //给定pts，提取前面最近的一个帧
    fun takeFrame(pts: Double): CacheItem? {
        // Cached items up to the matched time are removed and only the exact match is returned.
        // For example, cache [0, 40, 80, 120] with fit 80 recycles 0 and 40, returns 80 and keeps
        // 120. A NaN fit leaves the cache untouched.
        synchronized(cacheLock) {
            var pickedItem: CacheItem? = null
            if (cache.size > 0) {
                val allPositions = DoubleArray(cache.size) { cache[it].pts }
                val fit = ClockMath.findFramePts(allPositions, pts, frameDuration)
                if (!fit.isNaN()) {
                    val matched = ArrayList<CacheItem>()
                    for (item in cache) {
                        if (item.pts <= fit) {
                            matched.add(item)
                            if (item.pts == fit) {
                                pickedItem = item
                            }
                        } else {
                            break
                        }
                    }
                    for (item in matched) {
                        cache.remove(item)
                        if (item !== pickedItem) {
                            recycleBitmap(item.bitmap)
                        }
                    }
                }
            }
            // The last two returned bitmaps are kept out of reuse; when a third arrives, the
            // oldest goes to recycleBitmap.
            pickedItem?.let {
                recentBitmaps.add(it.bitmap)
                while (recentBitmaps.size > 2) {
                    val obsoleteBmp = recentBitmaps.poll()
                    recycleBitmap(obsoleteBmp)
                }
            }
            // Runs even when nothing matched, so the next prefetch always starts from the
            // requested time.
            currentPts = pts
            fillPendingPts()
            return pickedItem
        }
    }

    private fun averageRenderTime(): Double {
        // The third argument is half the span the cache covers, for example 10 × 40 ms × 0.5 = 200
        // ms.
        return ClockMath.averageRenderTimeMs(renderTimeMs, renderCount, maxCacheSize * frameDuration * 0.5)
    }

    /**
     * Everything cached is discarded because it belongs to the old position; rendering is kicked
     * immediately from the new one.
     */
    fun seekTo(positionMs: Long) {
        synchronized(cacheLock) {
            pendingPts.clear()
            for (item in cache) {
                recycleBitmap(item.bitmap)
            }
            cache.clear()
            currentPts = positionMs.toDouble()
            fillPendingPts()
            scheduleRender(0)
        }
    }

    private fun scheduleRender(delayed: Long) {
        handler.sendEmptyMessageDelayed(MSG_RENDER, delayed)
    }

    /**
     * currentPts is adjusted by ClockMath.clampToStart before refilling; MSG_START then sets the
     * running state on the render thread.
     */
    fun rewindToStart() {
        synchronized(cacheLock) {
            currentPts = ClockMath.clampToStart(currentPts, playFromMs)
            fillPendingPts()
        }
        handler.sendEmptyMessage(MSG_START)
    }

    /**
     * Skips only when the state already shows released; the release itself runs on the render
     * thread.
     */
    fun requestRelease() {
        if (state.get() == STATE_RELEASED) {
            return
        }
        handler.sendEmptyMessage(MSG_RELEASE)
    }

    data class CacheItem(val bitmap: Bitmap, val pts: Double)

}

/**
 * Orders cache items by ascending pts.
 */
internal class CacheItemComparator :
    Comparator<AdaptiveFrameCache.CacheItem> {
    override fun compare(first: AdaptiveFrameCache.CacheItem, second: AdaptiveFrameCache.CacheItem): Int {
        return first.pts compareTo second.pts
    }

}
