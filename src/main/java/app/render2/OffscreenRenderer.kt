/*
 * Runs offscreen GL work on a single ExportTaskRunner: setup, bitmap export, encoding and teardown
 * each run as runner tasks bracketed by engine makeCurrent/releaseCurrent. Construction
 * synchronously builds a PixelBuffer and a FrameSurface and exposes a Surface over that texture
 * for producers to draw into. Each submitted task waits for a frame on the surface, draws it, then
 * either reads pixels back into the bitmap or hands the frame to the capture encoder. If setup
 * fails, partly built resources are released and the original error is rethrown.
 */
package app.render2

import android.graphics.Bitmap
import android.opengl.GLES20
import android.view.Surface
import app.pixelbuffer.PixelBuffer

class OffscreenRenderer(val width: Int, val height: Int) {
    var engine: PixelBuffer? = null
    var frameSurface: FrameSurface? = null
    var outputSurface: Surface? = null // output surface for rendering
    val executor = ExportTaskRunner()

    init {
        try {
            // The constructor blocks until setup finishes on the runner, so the fields are filled
            // when it returns.
            executor.startTask(::setUpSurfaces)
            executor.awaitCurrentTask()
        } catch (error: Throwable) {
            try {
                release()
            } catch (suppressed: Throwable) {
                // Errors from cleanup are attached to the setup error instead of replacing it.
                error.addSuppressed(suppressed)
            }
            throw error
        }
    }

    private fun setUpSurfaces(): Void? {
        engine = PixelBuffer.obtainDefault(width, height, false)
        engine!!.makeCurrent()
        try {
            // The FrameSurface is built while the engine context is current, and its buffer size
            // matches the renderer size.
            val frameSurface = FrameSurface().also {
                frameSurface = it
                it.setBufferSize(width, height)
            }
            // Producers draw into this Surface; requireOutputSurface hands it out.
            outputSurface = Surface(frameSurface.surfaceTexture)
        } finally {
            engine!!.releaseCurrent()
        }
        return null
    }

    private fun exportBitmap(bitmap: Bitmap): Void? {
        val engine = checkNotNull(engine)
        engine.makeCurrent()
        try {
            // Blocks until a frame arrives or the FrameSurface timeout throws.
            checkNotNull(frameSurface).updateFrame()
            checkNotNull(frameSurface).attachTexture()
            GLES20.glFlush()
            // Output is signalled after the flush and before the readback is queued.
            executor.signalOutput()
            val task = engine.createExportTask(bitmap)
            engine.runReadbackTask(task)
            // Waiting on the readback keeps the bitmap from being used before its pixels are
            // written.
            task.get()
        } finally {
            engine.releaseCurrent()
        }
        return null
    }

    private fun encodeToOutput(output: CaptureRecord, bitmap: Bitmap): Void? {
        val engine = checkNotNull(engine)
        engine.makeCurrent()
        try {
            checkNotNull(frameSurface).updateFrame()
            output.encoder.checkError()
            // The timestamp goes from ms to µs; the first lambda draws the frame and, when
            // captureRawFrames is set, also reads it into the bitmap, while the second releases
            // the encoder surface through the runner.
            engine.encodeFrameInternal(output.encoder, TimestampUtil.toMicros(output.timeMs), {
                checkNotNull(frameSurface).attachTexture()
                if (output.captureRawFrames) {
                    engine.readFlippedBitmap(bitmap)
                }
            }, {
                executor.runAndAwait {
                    engine.releaseEncoderSurface()
                }
            })
            // These run only after encoding returns, so a throw leaves `ready` false and no frame
            // recorded.
            output.encoder.recordSubmittedFrame(output.timeMs)
            output.ready = true
            executor.signalOutput()
        } finally {
            engine.releaseCurrent()
        }
        return null
    }

    fun submitBitmap(bitmap: Bitmap): Readback.ReadbackTask {
        // Bitmap size must equal the renderer size, e.g. a 1080x1920 renderer rejects a 720x1280
        // bitmap with IllegalArgumentException.
        require(bitmap.width == width && bitmap.height == height)
        return executor.startTask { exportBitmap(bitmap) }
    }

    internal fun submitBitmapWithOutput(bitmap: Bitmap, output: CaptureRecord): Readback.ReadbackTask {
        require(bitmap.width == width && bitmap.height == height)
        return executor.startTask { encodeToOutput(output, bitmap) }
    }

    fun stop() {
        executor.awaitCompletion()
    }

    fun start() {
        executor.awaitCurrentTask()
    }

    fun release() {
        executor.executeOnce { releaseAll() }
    }

    /**
     * Collects every failure so one failing step does not skip the rest.
     */
    private fun releaseAll() {
        var error: Throwable? = null
        // Runs every release step; the first failure is rethrown with later ones suppressed into it.
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
                if (error == null) {
                    error = e
                } else {
                    error!!.addSuppressed(e)
                }
            }
        }
        // Steps that need the context current run only when an engine exists; with no engine,
        // frameSurface is not released here.
        engine?.let {
            attempt { it.makeCurrent() }
            attempt { it.releaseEncoderSurface() }
            attempt { frameSurface?.release() }
            // Cleared even if its release threw, so it is never released twice.
            frameSurface = null
            attempt { it.releaseCurrent() }
        }
        attempt { outputSurface?.release() }
        outputSurface = null
        // The engine is destroyed last, after its context was released and the output surface
        // freed.
        attempt { engine?.destroy() }
        engine = null
        error?.let { throw it }
    }

    fun requireOutputSurface(): Surface {
        return checkNotNull(outputSurface)
    }

    fun isIdle(): Boolean {
        return executor.hasFailed()
    }
}
