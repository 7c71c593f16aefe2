/*
 * Holds an encoder, a frame time and a raw-frame flag, and keeps a thread-safe map from bitmap to
 * record so the record can be found from the bitmap later.
 */
package app.render2

import android.graphics.Bitmap
import app.encode.SurfaceAvcEncoder
import java.util.concurrent.ConcurrentHashMap

internal class CaptureRecord(
    val encoder: SurfaceAvcEncoder,
    val timeMs: Double,
    val captureRawFrames: Boolean
) {
    var ready = false

    companion object Registry {
        private val outputsByBitmap = ConcurrentHashMap<Bitmap, CaptureRecord>()

        @JvmStatic
        fun find(bitmap: Bitmap): CaptureRecord? = outputsByBitmap[bitmap]

        fun register(bitmap: Bitmap, output: CaptureRecord) {
            // Registering a bitmap that already has a record throws IllegalStateException.
            check(outputsByBitmap.putIfAbsent(bitmap, output) == null)
        }

        fun unregister(bitmap: Bitmap) {
            outputsByBitmap.remove(bitmap)
        }
    }
}
