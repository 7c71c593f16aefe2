/*
 * Makes vertically flipped copies of bitmaps into reused same-size targets, trying the native
 * GPUImage copy first and falling back to a mirrored Canvas draw. Callers hand finished copies
 * back through returnBitmap, which refills a byte-capped list guarded by its own lock.
 */
package app.render2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import app.util2.BitmapUtils
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary
import java.util.concurrent.Executor

internal object BitmapPool {
    private val directExecutor = Executor { runnable -> runnable.run() }
    /**
     * The cap is the smaller of 16 MiB and one sixteenth of the heap limit, so a 128 MiB heap
     * gives 8 MiB.
     */
    private val maxPoolBytes =
        minOf(16 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 16).toInt()
    private val pool = ArrayList<Bitmap>()
    private var pooledBytes = 0

    @Volatile
    private var copyNativeEnabled = true

    val executor: Executor
        get() = directExecutor

    fun copyFlipped(source: Bitmap): Bitmap {
        val target = synchronized(pool) {
            val index = pool.indexOfFirst { it.width == source.width && it.height == source.height }
            if (index < 0) null
            else pool.removeAt(index).also { pooledBytes -= it.allocationByteCount }
        } ?: Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val sameColorSpace = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                source.colorSpace == target.colorSpace
        // The native path is used only for opaque or premultiplied sources whose color space
        // matches the target; color spaces are not compared before API 26.
        if (copyNativeEnabled && (!source.hasAlpha() || source.isPremultiplied) && sameColorSpace) {
            try {
                if (GPUImageNativeLibrary.copyBitmapFlipped(source, target)) return target
            } catch (_: UnsatisfiedLinkError) {
                // A missing native library turns off the native path for every later call, not
                // just this one.
                copyNativeEnabled = false
            }
        }
        // Fallback: draw the source mirrored vertically onto the target.
        target.eraseColor(Color.TRANSPARENT)
        val matrix = Matrix().apply {
            preScale(1f, -1f, source.width / 2f, source.height / 2f)
        }
        val canvas = Canvas(target)
        canvas.drawBitmap(source, matrix, BitmapUtils.noFilterPaint)
        return target
    }

    fun returnBitmap(bitmap: Bitmap) {
        synchronized(pool) {
            // Recycled bitmaps and bitmaps too large for the remaining budget are dropped; with 12
            // MiB pooled under a 16 MiB cap, a 1920x1080 ARGB_8888 bitmap of 8,294,400 bytes is
            // not kept.
            if (bitmap.isRecycled || bitmap.allocationByteCount > maxPoolBytes - pooledBytes) return
            check(pool.none { cached -> cached === bitmap }) {
                "Upload bitmap returned twice"
            }
            pool.add(bitmap)
            pooledBytes += bitmap.allocationByteCount
        }
    }
}
