/*
 * Creates SurfaceTexture objects on one dedicated background HandlerThread. createTexture wraps
 * the texture id and listener in a FrameRequest, sends it as message 0 and blocks in sendAndWait
 * until the handler thread returns the texture. A SurfaceTexture created on a Looper thread
 * delivers its frame-available callbacks on that looper, so all listeners run on this thread.
 */
package app.pixelbuffer

import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import app.ui.TaskHandler
import app.ui.TaskHandler.Task
import app.util2.AppLogger

class TextureNotifier {
    var thread: HandlerThread
    val handler: TextureHandler

    init {
        thread = HandlerThread("texture notifythread", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        handler = TextureHandler(thread.looper)
    }

 inner class TextureHandler(looper: Looper) :
        TaskHandler(looper) {
        // message 0 creates the texture on this handler thread
        override fun execute(msg: Int, body: Task?): Any {
            if (msg == 0) {
                // Raises the Java priority of the handler thread each time a texture is made.
                Thread.currentThread().priority = Thread.MAX_PRIORITY
                if (body is FrameRequest) {
                    val surfaceTexture = SurfaceTexture(body.textureId)
                    surfaceTexture.setOnFrameAvailableListener(body.listener)
                    return surfaceTexture
                }
            } else {
                AppLogger.error(
                    "SurfaceTexureHandlerThread",
                    "invalid message type :$msg"
                )
            }
            // Any other message, or a body that isn't a FrameRequest, returns a plain Object,
            // which the cast in createTexture rejects with ClassCastException.
            return Object()
        }

        override fun deliver(body: Task?) {}
    }

    class FrameRequest(
        val textureId: Int,
        val listener: SurfaceTexture.OnFrameAvailableListener
    ) :
        Task()

    fun createTexture(tid: Int, callback : SurfaceTexture.OnFrameAvailableListener): SurfaceTexture {
        val req = FrameRequest(tid, callback)
        return handler.sendAndWait(0, req) as SurfaceTexture
    }

    companion object {
        /**
         * A single shared instance; its thread starts when the companion is initialized.
         */
        val instance = TextureNotifier()

    }
}
