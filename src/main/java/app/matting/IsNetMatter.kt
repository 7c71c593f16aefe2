/*
 * Loads an IS-Net ONNX model from the app assets into one shared session and uses it to turn a
 * bitmap into a single-colour alpha mask. loadSession is synchronized and caches the session on
 * success. After any failure it sets sessionFailed, and every later call gives up at once. It
 * tries NNAPI first when nnapiEnabled is set and falls back to a CPU session. matte loads the
 * session, stretches the source to 1024x1024 and feeds it as a float tensor. It min-max normalizes
 * the first output plane into alpha and stretches the mask back to the source size.
 */
package app.matting

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import analytics.BitmapPool
import app.config.MakerHub
import app.util2.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

object IsNetMatter {
    private const val TAG = "IsNetMatting"
    private const val ASSET_NAME = "onnxmodels/isnet-general-use.onnx"
    /**
     * Model side length: every source is stretched to 1024x1024 whatever its aspect ratio, and the
     * mask is stretched back, so non-square inputs are distorted in between.
     */
    private const val INPUT_SIZE = 1024

    @Volatile
    var environment: OrtEnvironment? = null

    @Volatile
    var session: OrtSession? = null

    /**
     * Once true it never resets here: loadSession returns null without retrying, and isAvailable
     * reports false.
     */
    @Volatile
    var sessionFailed = false

    /**
     * Read only inside loadSession before a session is cached, so setting it after the first
     * successful load has no effect.
     */
    @Volatile
    var nnapiEnabled = false

    /**
     * Records whether the cached session was built with NNAPI; here it is only written to the
     * matte log line.
     */
    @Volatile
    var nnapiActive = false

    @Throws(OrtException::class)
    fun createSessionOptions(useNnapi: Boolean): OrtSession.SessionOptions {
        val options = OrtSession.SessionOptions()
        // Clamped to 1..4 threads, e.g. 8 cores give 4 and 2 cores give 2.
        options.setIntraOpNumThreads(
            max(1, min(4, Runtime.getRuntime().availableProcessors()))
        )
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        if (useNnapi) {
            options.addNnapi()
        }
        return options
    }

    @Synchronized
    fun loadSession(): OrtSession? {
        // Fast path; the object lock makes concurrent first calls build at most one session.
        session?.let { return it }
        if (sessionFailed) return null
        try {
            val application = MakerHub.getApplication()
                ?: error("application is null")
            val model = application.assets.open(ASSET_NAME).use { it.readBytes() }
            val env = OrtEnvironment.getEnvironment()
            var createdSession: OrtSession? = null
            if (nnapiEnabled) {
                try {
                    // An NNAPI creation failure is caught here so the CPU attempt below still
                    // runs; use closes the options once the session exists.
                    createdSession = createSessionOptions(true).use { env.createSession(model, it) }
                    nnapiActive = true
                    AppLogger.info(TAG, "isnet session created with NNAPI(gpu/npu), model %d bytes", model.size)
                } catch (error: Throwable) {
                    nnapiActive = false
                    AppLogger.info(TAG, "nnapi unavailable, fallback to cpu")
                    AppLogger.error(TAG, error)
                }
            }
            if (createdSession == null) {
                createdSession = createSessionOptions(false).use { env.createSession(model, it) }
                AppLogger.info(TAG, "isnet session created with CPU, model %d bytes", model.size)
            }
            // matte reads environment right after loadSession returns, so both are stored only
            // after a session was actually created.
            environment = env
            session = createdSession
            return createdSession
        } catch (error: Throwable) {
            // Covers a missing application, a missing asset and CPU session failure alike, all of
            // which disable the model permanently.
            sessionFailed = true
            AppLogger.error(TAG, error)
            return null
        }
    }

    /**
     * Short-circuits so loadSession runs only when no failure is recorded and nothing is cached
     * yet.
     */
    fun isAvailable(): Boolean = !sessionFailed && (session != null || loadSession() != null)

    /**
     * 用 IS-Net(isnet-general-use) 为位图生成前景蒙版。
     * 输入拉伸到 1024x1024，输出为与 src 同尺寸的 ARGB_8888 位图：
     * RGB = maskColor，Alpha = 归一化后的前景概率（按 maskColor 的 Alpha 缩放，
     * 该 Alpha 为 0 时按 255）。
     * 返回 null 表示模型不可用或推理失败。
     */
    fun matte(src: Bitmap, maskColor: Int): Bitmap? {
        val ortSession = loadSession() ?: return null
        val env = environment ?: return null
        val width = src.width
        val height = src.height
        if (width <= 0 || height <= 0) return null

        val scaled = Bitmap.createScaledBitmap(src, INPUT_SIZE, INPUT_SIZE, true)
        val srcPixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(srcPixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        // createScaledBitmap may hand back src itself when it is already 1024x1024, so only a
        // distinct copy is recycled.
        if (scaled != src) scaled.recycle()

        // NCHW float 张量:(r,g,b) = value/255 - 0.5
        val planeSize = INPUT_SIZE * INPUT_SIZE
        val floatBuffer = ByteBuffer
            .allocateDirect(3 * planeSize * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        // Pixel i goes to index i of the R plane, planeSize+i of G and 2*planeSize+i of B; alpha
        // is dropped. E.g. 0xFF804020 gives R 128/255-0.5≈0.002, G ≈-0.249, B ≈-0.375.
        for (i in srcPixels.indices) {
            val pixel = srcPixels[i]
            floatBuffer.put(i, (((pixel shr 16) and 0xFF) / 255f) - 0.5f)
            floatBuffer.put(planeSize + i, (((pixel shr 8) and 0xFF) / 255f) - 0.5f)
            floatBuffer.put(2 * planeSize + i, ((pixel and 0xFF) / 255f) - 0.5f)
        }
        floatBuffer.rewind()

        // Only the first declared input is fed.
        val inputName = ortSession.inputNames.iterator().next()
        var inputTensor: OnnxTensor? = null
        var result: OrtSession.Result? = null
        try {
            inputTensor = OnnxTensor.createTensor(
                env,
                floatBuffer,
                longArrayOf(1L, 3L, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
            )
            result = ortSession.run(Collections.singletonMap(inputName, inputTensor))
            // Only the first output is used, and only its first planeSize floats; a shorter output
            // aborts with null.
            val output = result.get(0) as OnnxTensor
            val outputBuffer = output.floatBuffer
            val outputSize = outputBuffer.remaining()
            if (outputSize < planeSize) {
                AppLogger.info(TAG, "unexpected output size %d < %d", outputSize, planeSize)
                return null
            }
            val outputArray = FloatArray(planeSize)
            outputBuffer.get(outputArray, 0, planeSize)

            // 按本次输出的最小/最大值归一化，Alpha 通道为前景概率
            var minProb = Float.MAX_VALUE
            var maxProb = -Float.MAX_VALUE
            for (value in outputArray) {
                if (value < minProb) minProb = value
                if (value > maxProb) maxProb = value
            }
            var range = maxProb - minProb
            // The negated test also catches NaN. A flat output gives range 0, which becomes 1e-6,
            // so every prob is 0 and the mask is fully transparent.
            if (!(range > 1e-6f)) range = 1e-6f
            val colorRgb = maskColor and 0x00FFFFFF
            val colorAlpha = (maskColor ushr 24) and 0xFF
            // E.g. maskColor 0x80FF0000 gives RGB 0xFF0000 and scale 128, so prob 1 yields alpha
            // 128 and prob 0.5 yields (64+0.5) truncated to 64. An alpha byte of 0 scales by 255
            // instead.
            val alphaScale = if (colorAlpha > 0) colorAlpha else 255
            var foregroundPixels = 0
            val maskPixels = IntArray(planeSize)
            for (i in 0 until planeSize) {
                val prob = (outputArray[i] - minProb) / range
                val alpha = (prob * alphaScale + 0.5f).toInt().coerceIn(0, 255)
                // This count feeds only the log line below.
                if (alpha > 10) foregroundPixels += 1
                maskPixels[i] = (alpha shl 24) or colorRgb
            }
            AppLogger.info(
                TAG,
                "matte src=%dx%d out=%d raw[min=%.4f max=%.4f] fg=%d/%d(%.1f%%) nnapi=%b",
                width, height, outputSize, minProb, maxProb,
                foregroundPixels, planeSize, foregroundPixels * 100f / planeSize, nnapiActive
            )

            val maskBitmap = BitmapPool.obtainArgb8888(INPUT_SIZE, INPUT_SIZE) ?: return null
            maskBitmap.setPixels(maskPixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
            // A 1024x1024 source receives the pooled bitmap itself; otherwise it is scaled to the
            // source size and the pooled one is recycled.
            if (width == INPUT_SIZE && height == INPUT_SIZE) return maskBitmap
            val resized = Bitmap.createScaledBitmap(maskBitmap, width, height, true)
            if (resized != maskBitmap) maskBitmap.recycle()
            return resized
        } catch (error: Throwable) {
            AppLogger.error(TAG, error)
            return null
        } finally {
            // Runs on every path, including the early returns. The output buffer belongs to
            // result, which is why its data was copied into outputArray first.
            result?.close()
            inputTensor?.close()
        }
    }
}
