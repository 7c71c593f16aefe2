/*
 * Fills marked regions of a bitmap with a MI-GAN ONNX model held in one shared session.
 * loadSession is synchronized, caches the session or a permanent failure, tries NNAPI before CPU
 * and refuses to load at all on a non-ARM primary ABI. inpaint is also synchronized because it
 * reuses direct buffers and pixel arrays kept on the object and sized by ensureBuffers. It writes
 * the source as uint8 R, G and B planes and the mask alpha as a 0/255 byte plane, then runs the
 * model with inputs named image and mask. It packs the first output's planes into an opaque
 * bitmap. When no pixel is marked, it skips inference and returns a copy.
 */
package app.matting

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.os.Build
import analytics.BitmapPool
import app.config.MakerHub
import app.util2.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

object MiganInpainter {
    private const val TAG = "MiganInpainter"
    private const val ASSET_NAME = "onnxmodels/migan_pipeline_v2.onnx"

    @Volatile
    var environment: OrtEnvironment? = null

    @Volatile
    var session: OrtSession? = null

    @Volatile
    var sessionFailed = false

    @Volatile
    var nnapiEnabled = false

    @Volatile
    var nnapiActive = false

    // 推理缓冲区按尺寸缓存复用，尺寸不变时不重新分配。
    var bufferWidth = 0
    var bufferHeight = 0
    /**
     * Holds 3*W*H bytes laid out as R plane, then G, then B; maskBuffer holds W*H bytes. inpaint
     * holds the object lock while it fills and reads them.
     */
    var inputBuffer: ByteBuffer? = null
    var maskBuffer: ByteBuffer? = null
    var inputPixels: IntArray? = null
    var maskPixels: IntArray? = null
    /**
     * Reused for the result only when the model's output has the same pixel count as the input.
     */
    var outputPixels: IntArray? = null

    @Throws(OrtException::class)
    fun createSessionOptions(useNnapi: Boolean): OrtSession.SessionOptions {
        val options = OrtSession.SessionOptions()
        // 线程数限制在 1~4
        options.setIntraOpNumThreads(
            max(1, min(4, Runtime.getRuntime().availableProcessors()))
        )
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        if (useNnapi) {
            options.addNnapi()
        }
        return options
    }

    fun ensureBuffers(width: Int, height: Int) {
        // Reuse needs identical dimensions, not just an equal pixel count: 100x200 followed by
        // 200x100 reallocates everything.
        if (bufferWidth == width && bufferHeight == height && inputBuffer != null) return
        val count = width * height
        // E.g. 640x480 gives count 307200, a 921600-byte image buffer and a 307200-byte mask
        // buffer; width*height is not guarded against Int overflow.
        inputBuffer = ByteBuffer.allocateDirect(3 * count).order(ByteOrder.nativeOrder())
        maskBuffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder())
        inputPixels = IntArray(count)
        maskPixels = IntArray(count)
        outputPixels = IntArray(count)
        bufferWidth = width
        bufferHeight = height
    }

    /**
     * 仅当首选 ABI 为 ARM 时返回 true；其他 ABI 经 native bridge 转译会让
     * onnxruntime 崩溃，因此不加载会话。
     */
    fun isAbiSupported(): Boolean =
        Build.SUPPORTED_ABIS?.firstOrNull()
            ?.lowercase(java.util.Locale.ROOT)
            ?.startsWith("arm") == true

    @Synchronized
    fun loadSession(): OrtSession? {
        session?.let { return it }
        if (sessionFailed) return null
        // Checked before any asset is read; a rejected ABI sets the same sticky failure flag as a
        // load error.
        if (!isAbiSupported()) {
            sessionFailed = true
            AppLogger.info(
                TAG,
                "unsupported abi(%s) - native bridge translation would crash onnxruntime, skip",
                Build.SUPPORTED_ABIS?.firstOrNull() ?: "?",
            )
            return null
        }
        try {
            val application = MakerHub.getApplication()
                ?: error("application is null")
            val model = application.assets.open(ASSET_NAME).use { it.readBytes() }
            val env = OrtEnvironment.getEnvironment()
            var createdSession: OrtSession? = null
            if (nnapiEnabled) {
                try {
                    // An NNAPI failure is caught locally so the CPU attempt still runs; use closes
                    // the options after creation.
                    createdSession = createSessionOptions(true).use { env.createSession(model, it) }
                    nnapiActive = true
                    AppLogger.info(TAG, "migan session created with NNAPI(gpu/npu), model %d bytes", model.size)
                } catch (error: Throwable) {
                    nnapiActive = false
                    AppLogger.info(TAG, "nnapi unavailable, fallback to cpu")
                    AppLogger.error(TAG, error)
                }
            }
            if (createdSession == null) {
                createdSession = createSessionOptions(false).use { env.createSession(model, it) }
                AppLogger.info(TAG, "migan session created with CPU, model %d bytes", model.size)
            }
            // inpaint reads environment right after loadSession, so both are stored only once a
            // session exists.
            environment = env
            session = createdSession
            return createdSession
        } catch (error: Throwable) {
            sessionFailed = true
            AppLogger.error(TAG, error)
            return null
        }
    }

    /**
     * 用 MI-GAN 把 src 中带 mask（Alpha>10）标记的区域填充修复，返回按模型
     * 输出尺寸建立的位图；没有标记区域时返回 src 的副本。
     * 模型不可用/推理失败返回 null。
     */
    @Synchronized
    fun inpaint(src: Bitmap, mask: Bitmap): Bitmap? {
        // loadSession locks the same object monitor that inpaint already holds; JVM monitors are
        // re-entrant, so this nested call does not block.
        val ortSession = loadSession() ?: return null
        val env = environment ?: return null
        val width = src.width
        val height = src.height
        // The mask must match src pixel for pixel, since both are read with the same stride and
        // index.
        if (width <= 0 || height <= 0 || mask.width != width || mask.height != height) {
            AppLogger.info(TAG, "size mismatch src=%dx%d mask=%dx%d", width, height, mask.width, mask.height)
            return null
        }
        var inputTensor: OnnxTensor? = null
        var maskTensor: OnnxTensor? = null
        var result: OrtSession.Result? = null
        try {
            // After this call the !! reads below see arrays and buffers sized exactly
            // width*height.
            ensureBuffers(width, height)
            val pixelCount = width * height
            val srcPixels = inputPixels!!
            val maskSrcPixels = maskPixels!!
            val imageBuf = inputBuffer!!
            val maskByteBuf = maskBuffer!!
            src.getPixels(srcPixels, 0, width, 0, 0, width, height)
            mask.getPixels(maskSrcPixels, 0, width, 0, 0, width, height)
            // image: [1,3,H,W] uint8；mask: [1,1,H,W] uint8, 0=缺失, 255=保留
            // 先填 R 平面再 G 再 B（c,h,w 顺序直接对应 NCHW 内存布局，无 transpose）
            val gOffset = pixelCount
            val bOffset = pixelCount * 2
            for (i in 0 until pixelCount) {
                val pixel = srcPixels[i]
                // Values above 127 wrap to negative Kotlin bytes, e.g. 200 becomes -56, but the
                // bits are the same as the uint8 200 the tensor declares.
                imageBuf.put(i, (pixel shr 16 and 0xFF).toByte())
                imageBuf.put(gOffset + i, (pixel shr 8 and 0xFF).toByte())
                imageBuf.put(bOffset + i, (pixel and 0xFF).toByte())
            }
            imageBuf.rewind()
            var hasMaskRegion = false
            for (i in 0 until pixelCount) {
                // and binds tighter than >, so this compares the alpha byte: alpha 11 marks the
                // pixel (written as 0), alpha 10 keeps it (written as 255).
                val isMasked = (maskSrcPixels[i] ushr 24) and 0xFF > 10
                // mask 缓冲会被复用，这里必须每像素都写值
                if (isMasked) {
                    maskByteBuf.put(i, 0.toByte())
                    hasMaskRegion = true
                } else {
                    maskByteBuf.put(i, 255.toByte())
                }
            }
            maskByteBuf.rewind()
            if (!hasMaskRegion) {
                // 没有待修复区域，直接原样返回（不跑推理）
                return src.copy(Bitmap.Config.ARGB_8888, true)
            }

            inputTensor = OnnxTensor.createTensor(
                env, imageBuf,
                longArrayOf(1L, 3L, height.toLong(), width.toLong()),
                OnnxJavaType.UINT8,
            )
            maskTensor = OnnxTensor.createTensor(
                env, maskByteBuf,
                longArrayOf(1L, 1L, height.toLong(), width.toLong()),
                OnnxJavaType.UINT8,
            )
            val inputs = HashMap<String, OnnxTensor>(2)
            inputs["image"] = inputTensor
            inputs["mask"] = maskTensor
            // The keys image and mask must equal the model's input names; a mismatch surfaces as
            // an exception caught below.
            result = ortSession.run(inputs)
            val output = result.get(0) as OnnxTensor
            // Output height and width come from the tensor, not the input, so the returned bitmap
            // is outW x outH.
            val outShape = output.info.shape // [1,3,H,W]
            val outH = outShape[2].toInt()
            val outW = outShape[3].toInt()
            val outBuffer = output.byteBuffer

            val outPixelCount = outH * outW
            // 输出像素数等于输入时复用输出像素缓冲
            val outPixels = if (outPixelCount == pixelCount) outputPixels!!
                else IntArray(outPixelCount)
            val outGOffset = outPixelCount
            val outBOffset = outPixelCount * 2
            for (i in 0 until outPixelCount) {
                // and 0xFF undoes sign extension so each channel stays 0..255. Alpha is forced to
                // 0xFF, making every result pixel opaque.
                val r = outBuffer.get(i).toInt() and 0xFF
                val g = outBuffer.get(outGOffset + i).toInt() and 0xFF
                val b = outBuffer.get(outBOffset + i).toInt() and 0xFF
                outPixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            // 按输出尺寸建图
            val bitmap = BitmapPool.obtainArgb8888(outW, outH)!!
            // setPixels copies the array into the bitmap, so reusing outputPixels on the next call
            // leaves this result unchanged.
            bitmap.setPixels(outPixels, 0, outW, 0, 0, outW, outH)
            return bitmap
        } catch (error: Throwable) {
            // An inference failure does not set sessionFailed, so the next call tries again with
            // the same cached session.
            AppLogger.info(TAG, "inpaint failed(%dx%d): %s", width, height, error.toString())
            AppLogger.error(TAG, error)
            return null
        } finally {
            // Closed on every path, including the early copy return, where the tensors are still
            // null and the safe calls skip them.
            result?.close()
            inputTensor?.close()
            maskTensor?.close()
        }
    }
}
