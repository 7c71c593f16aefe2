/*
 * Runs image matting on its own HandlerThread. Constructing the object starts the thread and its
 * SegmentHandler and posts a startup message. Callers block in segmentImage while the handler runs
 * ModNet or IsNet matting. After stop, the running flag makes the handler drop any request.
 */
package app.ixbetix

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.os.Looper
import app.matting.IsNetMatter
import app.matting.ModNetMatting
import app.ui.TaskHandler
import app.util2.AppLogger
import app.util2.CancelToken

/**
 *  image segmentation service works in the background.
 */

class ImageSegmentation(context:Context) {
    val context: Context = context
    /**
     * Property initializers run in order, so this call assigns handlerThread and segHandler while
     * the object is being built, before any method can use them.
     */
    private val ready: Boolean = initialize()
    /**
     * The caller thread writes this flag in stop while the handler thread reads it, so it is
     * volatile.
     */
    @Volatile
    var running = true    // if this is not true, no more segementation requests allowed.
        private set
    lateinit var segHandler: SegmentHandler
    lateinit var handlerThread: HandlerThread
    private val waitTimeout:Int = 100

    /**
     * The request carries its own cancel token, and execute skips the work when that token is
     * already cancelled.
     */
    class SegmentRequest(val bitmap: Bitmap, val maskcolor: Int, val cancelToken: CancelToken, val useModNet: Boolean) : TaskHandler.Task()

    inner class SegmentHandler(loop: Looper) : TaskHandler(loop) {
        override fun execute(msg: Int, body: Task?): Any? {
            when(msg) {
                // Message 0 is matched before the running check, so the startup message never
                // leads to matting.
                0 -> {
                    // do nothing, can be used as an init message
                    return null
                }
            }

            if(!running) {
                // segementation service stopped.
                return null
            }
            // Any body that is not a SegmentRequest, or whose token is cancelled, yields null.
            if(body is SegmentRequest && !body.cancelToken.isCancelled) {
                return segmentWithFallback(body.bitmap, body.maskcolor, body.useModNet)
            }
            return null
        }

        override fun deliver(body: Task?) {

        }

        override fun onFirstMessage() {
            // check IsNet availability when the first message arrives
            IsNetMatter.isAvailable()
        }
    }

    fun stop() {
        // The flag is cleared before the looper quits, so any request still reaching execute
        // returns null.
        running = false
        handlerThread.quit()
    }

    private fun initialize() : Boolean {
        startHandlerThread()
        return true
    }

    private fun startHandlerThread() {
        handlerThread = HandlerThread("segmentation thread")
        handlerThread.start()
        val looper = handlerThread.looper
        segHandler = SegmentHandler(looper)
        // The startup message carries an empty Task and no callback; execute returns null for it.
        segHandler.postWithCallback(0, TaskHandler.Task(), null)
    }

    // Public API for segmentation request.
    fun segmentImage(image: Bitmap, maskcolor: Int, useModNet: Boolean = false) : Bitmap? {
        // With the DEFAULT token, callers of this method have no way to cancel their request.
        val cancelToken = CancelToken.DEFAULT
        // Waits at most waitTimeout (100) for the handler's result; a null result comes back as a
        // null Bitmap.
        val result = segHandler.sendAndWait(waitTimeout, SegmentRequest(image, maskcolor, cancelToken, useModNet))
        return result as Bitmap?
    }

    // Worker: dispatch to ModNet or IsNet based on flag
    private fun segmentWithFallback(image: Bitmap, maskcolor: Int, useModNet: Boolean): Bitmap? {
        val begin = System.currentTimeMillis()
        var result: Bitmap? = null

        // 1) Try MODNET only when requested
        if (useModNet) {
            result = ModNetMatting.createMatteBitmap(image, maskcolor)
        }
        // The label is "modnet" only when ModNet was requested and returned a bitmap. If ModNet
        // returns null, the label is "isnet" and IsNet runs next.
        val method = if (result != null) "modnet" else "isnet"

        // 2) Fallback to ISNET
        if (result == null) {
            result = IsNetMatter.matte(image, maskcolor)
        }

        // Logs at error level on every call, with the elapsed milliseconds and whether a bitmap
        // was produced.
        AppLogger.error(SegmentationTag.tag, "%s segmentation timeconsumed:%d, ok=%b", method, System.currentTimeMillis() - begin, result != null)
        return result
    }
}
