/*
 * Keeps one shared bitmap resize cache and sends every scaling request to whichever cache is
 * current. resetCache clears the old cache and swaps in a new one, sized by computeCacheSize from
 * the device's memory figures. If there is no application context or ActivityManager, or a
 * RuntimeException is thrown, the size falls back to the 64 MiB default.
 */
package ae.melvinor

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import app.config.MakerHub
import layout.ae.resourcemanage.ui.CropInfo

object ImageCacheManager {
    private const val DEFAULT_CACHE_SIZE = 64 * 1024 * 1024

    /**
     * Volatile, so that a cache swapped in by resetCache on one thread is seen by scaleBitmap and
     * clearCache on other threads.
     */
    @Volatile
    private var cache: BitmapResizeCache = BitmapResizeCache(DEFAULT_CACHE_SIZE)

    fun resetCache() {
        val newSize = computeCacheSize()
        val oldCache = cache
        // The old cache is emptied before it is dropped, so its bitmaps are released before the
        // new cache starts filling.
        oldCache.clear()
        cache = BitmapResizeCache(newSize)
    }

    fun scaleBitmap(
        src: Bitmap,
        width: Int,
        height: Int,
        force: Boolean,
        cropInfo: CropInfo?,
        resizeOp: () -> Bitmap
    ): Bitmap {
        return cache.resize(src, width, height, force, cropInfo, resizeOp)
    }

    /**
     * Returns the stats text from describeStats of the current cache, not a file path.
     */
    fun getCachePath(): String {
        return cache.describeStats()
    }

    fun clearCache() {
        cache.clear()
    }

    fun computeCacheSize(): Int {
        val ctx: Context = MakerHub.getApplication() ?: return DEFAULT_CACHE_SIZE
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // The memory figures, low-RAM flag, SDK level and maximum heap all feed
                // computeMemoryBudget, which decides the byte budget.
                return computeMemoryBudget(
                    sdkInt = Build.VERSION.SDK_INT,
                    totalMem = mi.totalMem,
                    availMem = mi.availMem,
                    lowMemory = mi.lowMemory,
                    isLowRamDevice = am.isLowRamDevice(),
                    maxHeap = Runtime.getRuntime().maxMemory()
                )
            }
        } catch (e: RuntimeException) {
        }
        return DEFAULT_CACHE_SIZE
    }
}
