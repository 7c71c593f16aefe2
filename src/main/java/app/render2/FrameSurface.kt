/*
 * Creates a GL texture through GlContext, wraps it in a SurfaceTexture registered via
 * TextureNotifier with this object as the frame listener, and lets a consumer thread block until
 * the producer signals a frame. onFrameAvailable raises a flag under `lock` and wakes waiters;
 * awaitFrame waits on the same lock and consumes the flag, so each signalled frame satisfies one
 * wait. latchFrame wraps that wait, optionally latches the image with updateTexImage, and records
 * both durations in timers shared by all instances. After release both the context and texture are
 * null, so every later call that dereferences them with `!!` throws.
 */
package app.render2

import android.graphics.SurfaceTexture
import android.os.SystemClock
import analytics.PerfStat
import app.pixelbuffer.TextureNotifier
import app.util2.AppLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Wraps a SurfaceTexture backed by a [GlContext] texture and waits for its frames.
 */
class FrameSurface(
    val notifyEnabled: Boolean = true
) : SurfaceTexture.OnFrameAvailableListener {
    /**
     * Companion timers are shared by every FrameSurface, so each update synchronizes on the timer
     * object itself.
     */
    companion object {
        val waitTimer = PerfStat("rb_surface_wait")
        val latchTimer = PerfStat("rb_surface_latch")
    }

    private val TAG = "SurfaceManage"
    var surfaceTexture: SurfaceTexture? = null
        private set
    var glContext: GlContext? = GlContext()
    /**
     * Set by the frame callback thread and cleared by the waiting thread; both accesses happen
     * under `lock`.
     */
    @Volatile
    private var frameAvailable: Boolean = false
    private val lock = Object()
    /**
     * Milliseconds for a single wait in awaitFrame before it throws.
     */
    val timeoutMs = 5000
    var executor: ExecutorService? = null

    init {
        // The context must exist before its textureId is read on the next line.
        glContext!!.create()
        surfaceTexture = TextureNotifier.instance.createTexture(glContext!!.textureId, this)

        executor = Executors.newSingleThreadExecutor()
    }

    fun updateFrame() {
        latchFrame(true)
    }

    /**
     * With updtxt false the frame signal is still consumed, but the texture image is not latched.
     */
    fun latchFrame(updtxt: Boolean) {
        val beforeWait = SystemClock.elapsedRealtime()
        awaitFrame()
        val waitTime = SystemClock.elapsedRealtime() - beforeWait
        synchronized(waitTimer) {
            waitTimer.addTime(waitTime)
            waitTimer.printEvery(100)
        }
        if (updtxt) {
            val beforeLatch = System.currentTimeMillis()
            glContext!!.checkError("before updateTexImage")

            surfaceTexture!!.updateTexImage()
            val timeconsumed = System.currentTimeMillis() - beforeLatch
            synchronized(latchTimer) {
                latchTimer.addTime(timeconsumed)
                latchTimer.printEvery(100)
            }
            // Latches longer than 20 ms are logged, e.g. a 25 ms updateTexImage logs an error.
            val warning = timeconsumed > 20
            if (warning)
                AppLogger.error(TAG, "update texture,timeconsumed:%d", timeconsumed)
        }
    }

    /** Passes the surface texture to the GL context. */
    fun attachTexture() {
        glContext!!.drawFrame(surfaceTexture!!)
    }

    /** Releases resources. */
    fun release() {
        glContext!!.release()
        glContext = null
        // The listener is cleared before release so no callback reaches this object afterwards.
        surfaceTexture!!.setOnFrameAvailableListener(null)
        surfaceTexture!!.release()
        surfaceTexture = null
    }

    fun setBufferSize(width: Int, height: Int) {
        surfaceTexture!!.setDefaultBufferSize(width, height)
    }

    /** Waits for a new frame on the surface texture. */
    fun awaitFrame() {
        synchronized(lock) {

            while (!frameAvailable) {
                try {
                    // Give up if no frame arrives within the timeout.
                    lock.wait(timeoutMs.toLong())
                    // A frame must arrive during the first wait; otherwise this throws instead of
                    // waiting again.
                    if (!frameAvailable) {
                        throw RuntimeException("Camera frame wait timed out")
                    }
                } catch (ie: InterruptedException) {
                    // shouldn't happen
                    throw RuntimeException(ie)
                }

            }
            // Consuming the flag means the next awaitFrame needs a fresh onFrameAvailable.
            frameAvailable = false
        }
    }


    override fun onFrameAvailable(st: SurfaceTexture) {
        synchronized(lock) {
            // A second frame signalled before the previous one was consumed throws rather than
            // overwriting the flag.
            if (frameAvailable) {
                throw RuntimeException("mFrameAvailable already set, frame could be dropped")
            }
            frameAvailable = true

            lock.notifyAll()
        }
    }
}
