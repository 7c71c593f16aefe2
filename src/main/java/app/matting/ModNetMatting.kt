/*
 * Produces a colored alpha mask the same size as a source bitmap by running a bundled int8 MODNet
 * ONNX model on the CPU. A synchronized loader creates the session and environment once and caches
 * them in volatile fields. If loading fails, a flag is set and later calls return null without
 * retrying. Each matting call scales the image so its long side becomes 512 and both sides are
 * multiples of 32, then packs normalized RGB planes and runs the session. It converts the matte
 * into ARGB pixels of the mask color and scales the mask back to the original size.
 */
package app.matting

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import analytics.BitmapPool
import android.graphics.Bitmap
import app.config.MakerHub
import app.util2.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.math.max

/**
 * 使用 ONNX Runtime + int8 量化 MODNet 进行人像前景分割.
 *
 * 模型: assets/onnxmodels/modnet-int8.onnx
 * - 输入: float32 RGB [1,3,H,W], 归一化到 [-1,1] ((px-127.5)/127.5)
 * - 输出: float32 alpha matte, 每像素一个值
 * - H/W 为 32 的倍数, 长边 512px
 */
object ModNetMatting {

    private const val TAG = "ModNetMatting"
    private const val model_asset = "onnxmodels/modnet-int8.onnx"
    private const val max_side = 512
    /**
     * A pixel counts as foreground when its alpha is above this value, and the count is used only
     * in the logged foreground percentage.
     */
    private const val foreground_threshold = 10

    @JvmField
    @Volatile
    var environment: OrtEnvironment? = null

    @JvmField
    @Volatile
    var session: OrtSession? = null

    @JvmField
    @Volatile
    var loadFailed = false

    /**
     * Rounds down to a multiple of 32 but never below 32; for example, 700 gives 672 and 20 gives
     * 32.
     */
    fun align32(v: Int): Int = max(32, v - v % 32)

    fun createSessionOptions(): OrtSession.SessionOptions {
        return OrtSession.SessionOptions().apply {
            // Uses between one and four intra-op threads, limited by the device's processor count.
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(1, 4))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
    }

    @Synchronized
    fun loadSession(): OrtSession? {
        session?.let { return it }
        // After one failed load, later calls return null without retrying for the rest of the
        // process.
        if (loadFailed) return null
        try {
            val app = MakerHub.getApplication() ?: throw IllegalStateException("application is null")
            val modelBytes = app.assets.open(model_asset).use { it.readBytes() }
            val env = OrtEnvironment.getEnvironment()
            val newSession = createSessionOptions().use { env.createSession(modelBytes, it) }
            AppLogger.log(TAG, "modnet session created (cpu), model %d bytes", modelBytes.size)
            // Both fields are assigned only after the session is created, so environment is
            // non-null whenever session is.
            environment = env
            session = newSession
            return newSession
        } catch (e: Throwable) {
            loadFailed = true
            AppLogger.error(TAG, e)
            return null
        }
    }

    /**
     * 将 [src] 抠像, 返回与原图等大的蒙版: 颜色取 [maskColor] 的 RGB,
     * alpha 为模型输出乘以 [maskColor] 的 alpha (为 0 时按 255).
     */
    fun createMatteBitmap(src: Bitmap, maskColor: Int): Bitmap? {
        val session = loadSession() ?: return null
        val env = environment ?: return null

        val originalWidth = src.width
        val originalHeight = src.height
        if (originalWidth <= 0 || originalHeight <= 0) return null

        // 按长边缩放到 max_side 并向下对齐到 32 的倍数 (最小 32)
        val (modelWidth, modelHeight) = if (originalWidth >= originalHeight) {
            val w = align32(max_side)
            // Example: a 1000x600 source gives 0.6 × 512 = 307, which aligns down to 288, so the
            // model runs at 512x288.
            val h = align32((originalHeight.toFloat() / originalWidth * max_side).toInt())
            w to h
        } else {
            val h = align32(max_side)
            val w = align32((originalWidth.toFloat() / originalHeight * max_side).toInt())
            w to h
        }

        val scaled = Bitmap.createScaledBitmap(src, modelWidth, modelHeight, true)
        val channelSize = modelWidth * modelHeight
        val inputPixels = IntArray(channelSize)
        scaled.getPixels(inputPixels, 0, modelWidth, 0, 0, modelWidth, modelHeight)
        if (scaled != src) scaled.recycle()

        // NCHW 布局: [1, 3, H, W], 通道顺序 RGB, 归一到 [-1, 1]
        val inputBuffer = ByteBuffer.allocateDirect(channelSize * 3 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Writes planar data with red at i, green at channelSize + i and blue at 2 × channelSize +
        // i; a byte of 255 maps to 1 and 0 maps to -1.
        for (i in 0 until channelSize) {
            val p = inputPixels[i]
            val r = ((p shr 16) and 0xFF) / 127.5f - 1f
            val g = ((p shr 8) and 0xFF) / 127.5f - 1f
            val b = (p and 0xFF) / 127.5f - 1f
            inputBuffer.put(i, r)
            inputBuffer.put(channelSize + i, g)
            inputBuffer.put(channelSize * 2 + i, b)
        }
        inputBuffer.rewind()

        // Feeds the tensor to whichever input name the session lists first.
        val inputName = session.inputNames.iterator().next()
        var inputTensor: OnnxTensor? = null
        var result: OrtSession.Result? = null
        try {
            inputTensor = OnnxTensor.createTensor(
                env, inputBuffer, longArrayOf(1, 3, modelHeight.toLong(), modelWidth.toLong())
            )
            result = session.run(Collections.singletonMap(inputName, inputTensor))
            val outputTensor = result[0] as OnnxTensor
            val outputBuffer = outputTensor.floatBuffer

            val outputSize = outputBuffer.remaining()
            // Fewer floats than pixels means an unexpected output shape; any floats beyond
            // channelSize are ignored.
            if (outputSize < channelSize) {
                AppLogger.log(TAG, "unexpected output size %d < %d", outputSize, channelSize)
                return null
            }
            val outputPixels = FloatArray(channelSize)
            outputBuffer.get(outputPixels, 0, channelSize)

            val colorRgb = maskColor and 0xFFFFFF
            val baseAlpha = (maskColor ushr 24) and 0xFF
            // Example: maskColor 0x80FF0000 with a matte value of 0.5 gives 0.5 × 128 + 0.5 =
            // 64.5, which truncates to alpha 64 in red.
            val alphaScale = if (baseAlpha > 0) baseAlpha else 255
            var fgCount = 0
            val maskPixels = IntArray(channelSize)
            for (i in 0 until channelSize) {
                // matte * alphaScale, 截断到 [0, 255]
                val a = (outputPixels[i] * alphaScale + 0.5f).toInt().coerceIn(0, 255)
                if (a > foreground_threshold) fgCount++
                maskPixels[i] = (a shl 24) or colorRgb
            }
            AppLogger.log(
                TAG,
                "modnet src=%dx%d run=%dx%d fg=%d/%d(%.1f%%)",
                originalWidth, originalHeight, modelWidth, modelHeight,
                fgCount, channelSize, fgCount * 100f / channelSize
            )

            val maskBitmap = BitmapPool.obtainArgb8888(modelWidth, modelHeight) ?: return null
            maskBitmap.setPixels(maskPixels, 0, modelWidth, 0, 0, modelWidth, modelHeight)
            // Upscales with filtering so the result matches src, and recycles the pooled bitmap
            // only when scaling returned a new one.
            if (modelWidth != originalWidth || modelHeight != originalHeight) {
                val resized = Bitmap.createScaledBitmap(maskBitmap, originalWidth, originalHeight, true)
                if (resized != maskBitmap) maskBitmap.recycle()
                return resized
            }
            return maskBitmap
        } catch (e: Throwable) {
            AppLogger.error(TAG, e)
            return null
        } finally {
            result?.close()
            inputTensor?.close()
        }
    }
}
