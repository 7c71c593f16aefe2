/*
 * Memoizes resized bitmaps in a byte-bounded LRU keyed by the source, a snapshot of its pixel
 * state, output size, center-crop flag and a copied crop. resize looks up under the cache lock and
 * drops stale hits. On a miss it runs the caller's resizer outside the lock and stores the result
 * only if the source, crop and cache generation are unchanged.
 */
package ae.melvinor

import android.graphics.Bitmap
import android.os.Build
import android.util.LruCache
import app.util2.AppLogger
import layout.ae.resourcemanage.ui.CropInfo

internal class BitmapResizeCache(private val maxBytes: Int) {
    private val cache = object : LruCache<Key, Entry>(maxBytes) {
        // Eviction weighs each entry by the byte count recorded when it was inserted, so maxBytes
        // is a byte budget, not an entry count.
        override fun sizeOf(key: Key, value: Entry): Int = value.bytes
    }
    /**
     * Bumped by clear, so a resize that began before a clear finds a different value at store time
     * and does not refill the cache.
     */
    private var generation: Long = 0L
    private var hits: Long = 0L
    private var misses: Long = 0L

    fun clear() {
        synchronized(cache) {
            generation += 1L
            cache.evictAll()
            hits = 0L
            misses = 0L
        }
    }

    /**
     * Equal results are fully addressed by source identity/state, exact output
     * dimensions, resize mode, and crop. The stored result is revalidated before
     * it is returned.
     */
    fun resize(
        source: Bitmap,
        outputWidth: Int,
        outputHeight: Int,
        centerCrop: Boolean,
        crop: CropInfo?,
        resizer: () -> Bitmap,
    ): Bitmap {
        // A recycled source is resized with no lookup and no storing.
        if (source.isRecycled) return resizer()

        val sourcePixels = source.pixels()
        val key = Key(source, sourcePixels, outputWidth, outputHeight, centerCrop, crop.toCropPixels())
        val observedGeneration = synchronized(cache) {
            val cached = cache.get(key)
            // A hit is served only while the stored bitmap is live and its snapshot, generationId
            // included, still matches, so a result changed after caching is not returned.
            if (cached != null && !cached.bitmap.isRecycled && cached.bitmap.pixels() == cached.pixels) {
                hits += 1L
                logPeriodically()
                return cached.bitmap
            }
            if (cached != null) cache.remove(key)
            misses += 1L
            logPeriodically()
            generation
        }

        // Runs outside the lock so a slow resize does not block other lookups.
        val resized = resizer()
        // Only cache when the source and crop are unchanged since the key was
        // built and both bitmaps together fit within the byte limit.
        if (resized === source || resized.isRecycled || source.isRecycled) return resized
        // The source is counted because the key keeps a reference to it. Summing as Long avoids
        // Int overflow (two 1.5 GB bitmaps exceed Int) before the limit check, which makes the
        // later toInt safe.
        val bytes = source.allocationByteCount.toLong() + resized.allocationByteCount
        if (bytes > maxBytes) return resized
        if (source.pixels() != sourcePixels) return resized
        if (crop.toCropPixels() != key.crop) return resized

        synchronized(cache) {
            if (generation == observedGeneration) {
                cache.put(key, Entry(resized, resized.pixels(), bytes.toInt()))
            }
        }
        return resized
    }

    fun describeStats(): String = synchronized(cache) {
        "hits=$hits misses=$misses retainedBytes=${cache.size()} limitBytes=$maxBytes"
    }

    private fun logPeriodically() {
        // Fires on every 500th lookup since the last clear. describeStats re-enters the monitor
        // the caller already holds.
        if ((hits + misses) % 500L == 0L) AppLogger.e("RenderProf", "RESIZE_CACHE ${describeStats()}")
    }

    private data class Key(
        val source: Bitmap,
        val pixels: Pixels,
        val width: Int,
        val height: Int,
        val centerCrop: Boolean,
        val crop: CropPixels?,
    )

    private data class Entry(val bitmap: Bitmap, val pixels: Pixels, val bytes: Int)

    private data class Pixels(
        val generation: Int,
        val width: Int,
        val height: Int,
        val density: Int,
        val alpha: Boolean,
        val premultiplied: Boolean,
        val config: Bitmap.Config?,
        val colorSpace: Any?,
    )

    private data class CropPixels(
        val points: List<Float>,
        val rotation: Int,
        val fixedAspect: Boolean,
        val aspectX: Int,
        val aspectY: Int,
        val flipX: Boolean,
        val flipY: Boolean,
        val rect: List<Float>?,
    )

    /**
     * Copies the crop fields into a value snapshot, so later changes to the CropInfo do not alter
     * a stored key.
     */
    private fun CropInfo?.toCropPixels(): CropPixels? {
        if (this == null) return null
        return CropPixels(
            points = croppoints.toList(),
            rotation = rotatedegree,
            fixedAspect = fixAspectRatio,
            aspectX = aspectRatioX,
            aspectY = aspectRatioY,
            flipX = flipHorizontally,
            flipY = flipVertically,
            rect = if (hasClipRect()) getClipRect().let { listOf(it.left, it.top, it.right, it.bottom) } else null,
        )
    }

    /**
     * colorSpace exists only from API 26, so earlier devices record null.
     */
    private fun Bitmap.pixels() = Pixels(
        generation = generationId,
        width = width,
        height = height,
        density = density,
        alpha = hasAlpha(),
        premultiplied = isPremultiplied,
        config = config,
        colorSpace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) colorSpace else null,
    )
}
