package app.pixelbuffer

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import app.encode.SurfaceAvcEncoder
import app.render2.GlContext
import app.render2.Readback
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An offscreen EGL context with a pbuffer surface of a fixed size. Frames drawn into it are read
 * back into bitmaps, or drawn again into an encoder's input surface. [flipOnRead] makes
 * [readBitmapInternal] return rows top-down, as bitmaps hold them, instead of GL's bottom-up order.
 */
class PixelBuffer private constructor(val width: Int, val height: Int, private val flipOnRead: Boolean) {
    // EGL14's "no object" constants are set by its native class init and may be null (as the checks below allow)
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null
    private var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var encoderSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var encoder: SurfaceAvcEncoder? = null
    private var pixels: ByteBuffer? = null
    private var failed = false

    init {
        try {
            setUp()
        } catch (e: RuntimeException) {
            destroy()
            throw e
        }
    }

    private fun setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY || display == null) throw IllegalStateException("unable to get EGL display")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw IllegalStateException("unable to initialize EGL")
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 24,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw IllegalStateException("no EGL config for a pixel buffer")
        }
        config = configs[0]
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        if (context == EGL14.EGL_NO_CONTEXT || context == null) throw IllegalStateException("unable to create EGL context")
        surface = EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        )
        if (surface == EGL14.EGL_NO_SURFACE || surface == null) throw IllegalStateException("unable to create pbuffer surface")
        if (gpuInfo == null) {
            val depth = IntArray(1)
            EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_DEPTH_SIZE, depth, 0)
            makeCurrent()
            gpuInfo = listOf(
                GLES20.glGetString(GLES20.GL_VENDOR) ?: "",
                GLES20.glGetString(GLES20.GL_RENDERER) ?: "",
                GLES20.glGetString(GLES20.GL_VERSION) ?: ""
            )
            releaseCurrent()
            if (depth[0] > 0) depthBits = depth[0]
        }
    }

    fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            failed = true
            throw IllegalStateException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
    }

    fun releaseCurrent() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }

    fun hasError(): Boolean = failed

    /** Reads the current frame into [bitmap], which must be ARGB_8888 and at least this size. */
    fun readBitmapInternal(bitmap: Bitmap) {
        readInto(bitmap, flipOnRead)
    }

    /** Reads the current frame into [bitmap] with its rows top-down. */
    fun readFlippedBitmap(bitmap: Bitmap) {
        readInto(bitmap, true)
    }

    private fun readInto(bitmap: Bitmap, flip: Boolean) {
        val size = width * height * 4
        val buffer = pixels?.takeIf { it.capacity() == size }
            ?: ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).also { pixels = it }
        buffer.clear()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            failed = true
            throw IllegalStateException("glReadPixels failed: 0x" + Integer.toHexString(error))
        }
        buffer.rewind()
        if (flip) {
            val row = width * 4
            val flipped = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
            val line = ByteArray(row)
            for (y in height - 1 downTo 0) {
                buffer.position(y * row)
                buffer.get(line)
                flipped.put(line)
            }
            flipped.rewind()
            bitmap.copyPixelsFromBuffer(flipped)
        } else {
            bitmap.copyPixelsFromBuffer(buffer)
        }
    }

    /**
     * Draws [input] through [filter] over the whole surface, upright for [readBitmapInternal] with
     * flipOnRead. The filter's program and the input texture live for this draw only. Must run
     * with this buffer current.
     */
    fun applyFilter(filter: GPUImageFilter, input: Bitmap) {
        val program = GlContext.linkProgram(filter.vertexShader, filter.fragmentShader)
        val texture = IntArray(1)
        try {
            filter.init(program)
            GLES20.glGenTextures(1, texture, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, input, 0)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            filter.runPendingOnDrawTasks()
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0)
            val position = GLES20.glGetAttribLocation(program, "position")
            val texCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
            val quad = ByteBuffer.allocateDirect(FILTER_QUAD.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            quad.put(FILTER_QUAD).position(0)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(position)
            quad.position(2)
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(texCoord)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(texCoord)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glUseProgram(0)
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                failed = true
                throw IllegalStateException("applyFilter failed: 0x" + Integer.toHexString(error))
            }
        } finally {
            if (texture[0] != 0) GLES20.glDeleteTextures(1, texture, 0)
            GLES20.glDeleteProgram(program)
        }
    }

    /** A task that reads the frame into [bitmap]; it must run with this context current. */
    fun createExportTask(bitmap: Bitmap): Readback.ReadbackTask {
        return Readback.ReadbackTask {
            readBitmapInternal(bitmap)
            null
        }
    }

    fun runReadbackTask(task: Readback.ReadbackTask) {
        task.run()
    }

    /** Reads the frame into [bitmap] now and hands back the finished task. */
    fun submitExport(bitmap: Bitmap): Readback.ReadbackTask {
        return createExportTask(bitmap).also { runReadbackTask(it) }
    }

    /**
     * Draws one frame into the input surface of [target] at [timeUs]: [draw] runs with the
     * encoder's surface current, then the frame is stamped and swapped. The surface is made once
     * per encoder; [onDetach] runs when the encoder lets go of it.
     */
    internal fun encodeFrameInternal(target: SurfaceAvcEncoder, timeUs: Long, draw: () -> Unit, onDetach: () -> Unit) {
        if (encoder !== target) {
            releaseEncoderSurface()
            encoderSurface = EGL14.eglCreateWindowSurface(
                display, config, target.getInputSurface(), intArrayOf(EGL14.EGL_NONE), 0
            )
            if (encoderSurface == EGL14.EGL_NO_SURFACE || encoderSurface == null) {
                failed = true
                throw IllegalStateException("unable to create the encoder surface")
            }
            encoder = target
            target.addDetachAction(Runnable { onDetach() })
        }
        EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context)
        try {
            GLES20.glViewport(0, 0, width, height)
            draw()
            EGLExt.eglPresentationTimeANDROID(display, encoderSurface, timeUs * 1000)
            if (!EGL14.eglSwapBuffers(display, encoderSurface)) {
                failed = true
                throw IllegalStateException("eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
            }
        } finally {
            makeCurrent()
        }
    }

    fun releaseEncoderSurface() {
        if (encoderSurface != EGL14.EGL_NO_SURFACE && encoderSurface != null) {
            EGL14.eglDestroySurface(display, encoderSurface)
        }
        encoderSurface = EGL14.EGL_NO_SURFACE
        encoder = null
    }

    fun destroy() {
        if (display != EGL14.EGL_NO_DISPLAY && display != null) {
            releaseCurrent()
            releaseEncoderSurface()
            if (surface != EGL14.EGL_NO_SURFACE && surface != null) EGL14.eglDestroySurface(display, surface)
            if (context != EGL14.EGL_NO_CONTEXT && context != null) EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
        }
        surface = EGL14.EGL_NO_SURFACE
        context = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
    }

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142

        // x, y, u, v: the bitmap's top row (v = 0) goes to the top of the surface
        private val FILTER_QUAD = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
        )

        /** Vendor, renderer and version of the GL driver, known once a first buffer was made. */
        @JvmStatic
        @Volatile
        var gpuInfo: List<String>? = null
            private set

        /** Depth precision of the pixel buffers' config. */
        @JvmStatic
        @Volatile
        var depthBits: Int = 24
            private set

        @JvmStatic
        val isMali: Boolean get() = gpuInfo?.getOrNull(1)?.contains("Mali", true) == true

        @JvmStatic
        val isPowerVr: Boolean get() = gpuInfo?.getOrNull(1)?.contains("PowerVR", true) == true

        private val threadBuffers = ThreadLocal<ArrayList<PixelBuffer>>()

        /** A buffer of its own, which the caller destroys. */
        @JvmStatic
        fun allocPixelBuffer(width: Int, height: Int, flipOnRead: Boolean): PixelBuffer {
            return PixelBuffer(width, height, flipOnRead)
        }

        /**
         * On a registered thread, a buffer of this size from the thread's cache (made on first
         * use, given back with [releaseFromCache]); elsewhere a new buffer.
         */
        @JvmStatic
        fun obtainDefault(width: Int, height: Int, flipOnRead: Boolean): PixelBuffer {
            val cache = threadBuffers.get() ?: return PixelBuffer(width, height, flipOnRead)
            val index = cache.indexOfFirst { it.width == width && it.height == height && it.flipOnRead == flipOnRead }
            return if (index >= 0) cache.removeAt(index) else PixelBuffer(width, height, flipOnRead)
        }

        /** Gives a buffer back to the thread's cache, or destroys it off a registered thread. */
        @JvmStatic
        fun releaseFromCache(buffer: PixelBuffer) {
            val cache = threadBuffers.get()
            if (cache == null || buffer.failed) buffer.destroy() else cache.add(buffer)
        }

        @JvmStatic
        fun registerThread() {
            if (threadBuffers.get() == null) threadBuffers.set(ArrayList())
        }

        /** Destroys the buffers cached for this thread. */
        @JvmStatic
        fun unregisterThread() {
            threadBuffers.get()?.forEach { it.destroy() }
            threadBuffers.remove()
        }
    }
}
