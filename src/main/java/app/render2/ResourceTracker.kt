/*
 * Holds concurrent sets for Lottie layers, compositions and bitmaps, and a map from engine to
 * handle. isTracking and isCompositionTracked return false without looking at any state.
 * isBitmapTracked is the only check that reads one of these sets.
 */
package app.render2

import android.graphics.Bitmap
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.CompositionLayerRenderer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Tracking is switched off: the engine and queue hooks do nothing.
object ResourceTracker {
    /**
     * Public, unlike the other sets, so it can be read and changed from outside this object.
     */
    val lottieLayers = ConcurrentHashMap.newKeySet<CompositionLayerRenderer>()
    private val compositions = ConcurrentHashMap.newKeySet<LottieComposition>()
    private val engineHandles = ConcurrentHashMap<Filament3DManager, Long>()
    private val nextId = AtomicLong()
    private val flag = AtomicBoolean()
    private val bitmaps = ConcurrentHashMap.newKeySet<Bitmap>()

    @JvmStatic
    fun isTracking(): Boolean = false

    fun isCompositionTracked(owner: LottieComposition): Boolean = false

    fun onEngineAttach(engine: Filament3DManager) {
    }

    fun isBitmapTracked(bitmap: Bitmap): Boolean = bitmaps.contains(bitmap)

    fun onEngineDetach(engine: Filament3DManager) {
    }

    fun registerQueue(queue: CompositionLayerRenderer) {
    }
}
