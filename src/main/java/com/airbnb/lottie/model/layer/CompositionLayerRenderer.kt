/*
 * Runs all drawing for one composition on its own HandlerThread. startRenderThread creates the
 * thread and a RenderHandler, and the public draw, layer, action, runnable, flush and quit methods
 * wrap their arguments in Task messages tagged with the *What codes. On the render thread,
 * handleMessage wraps each dispatch so that any attached Readback or latch is completed even when
 * rendering throws, and execute routes each message by code. drawSync, drawFrame and flushFrames
 * block the caller until the render thread is done, while postLayerDraw, postAction and
 * postRunnable return at once. The render cache is created on the first message and released by
 * the quit message; after quit, execute logs and ignores further messages and handleMessage fails
 * any attached Readback.
 */
package com.airbnb.lottie.model.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Debug
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.core.util.Pools
import analytics.PerfRegistry
import analytics.PerfStat
import animation.keyframe.SceneManager
import app.animation.timeline.getTypeName
import app.data.RenderThreadTasks
import app.pixelbuffer.PixelBuffer
import app.render2.DiagnosticTracer
import app.render2.ExportFlag
import app.render2.Readback
import app.render2.ResourceTracker
import app.ui.TaskHandler
import app.ui.TaskHandler.Callback
import app.ui.TaskHandler.Task
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.CancelToken
import com.airbnb.lottie.model.DrawRequest
import com.sellelix.math.Matrix4
import com.elrirel.data.MySize
import app.callback.ActionCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 每个作品例一个HandlerThread，所有绘制统一转发到这个HandlerThread
 */
class CompositionLayerRenderer(// 作品内容
    val compositionLayer: CompositionModel
) {
    /**
     * Created in startRenderThread; every entry point that dereferences it with !! throws if
     * called before then.
     */
    private var renderHandler: RenderHandler? = null
    /**
     * Message codes given to the TaskHandler and compared in execute; each code expects its own
     * Task subclass as the body, e.g. drawWhat with DrawMessage and flushWhat with FlushMessage.
     */
    val drawWhat = 1
    val quitWhat = 2
    val drawLayerWhat = 3
    val runWhat = 4
    val actionWhat = 5
    val flushWhat = 6
    // 新建线程，通过线程切换方式绘制
    private var startedThread: HandlerThread? = null
    private val initLatch = CountDownLatch(1)
    private val readyFlag = AtomicBoolean()
    /**
     * Set in startRenderThread and cleared by the quit message on the render thread;
     * quitRenderThread checks it to decide whether to post a quit.
     */
    private var renderThread: HandlerThread? = null
    /**
     * Reused by drawLayerInto for the source crop and the centered destination, so each call
     * overwrites the previous values.
     */
    private val sourceRect = Rect()
    private val destRect = Rect()
    /**
     * Id of the last diagnostic session that got the gpu log line, so each session logs it once.
     */
    private var lastRenderKey: String? = null

    /**
     * Runs on the render thread's looper and owns the quitting flag and the DrawMessage pool; its
     * post methods are how the outer class reaches the thread.
     */
    inner class RenderHandler(looper: Looper?) : TaskHandler(looper) {
        /** Message object to re-use for DrawMessage.  */
        private val messagePool: Pools.Pool<DrawMessage> = Pools.SimplePool(3)
        /**
         * Set only by the quit message; once true, execute ignores messages and handleMessage
         * fails any attached Readback with "Render queue already closed".
         */
        private var quitting = false

        /**
         * The runnable runs later on the render thread; any exception it throws is logged by
         * execute rather than returned to the caller.
         */
        fun postRunnable(r: Runnable) {
            try {
                postWithCallback(runWhat, RunnableMessage(r), null)
            } catch (e: Exception) {
                AppLogger.error(getTypeName(), "exception on exit")
                AppLogger.logException(getTypeName(), e)
            }
        }

        /**
         * Release resc.
         */
        fun releaseResources() {
            // Counterpart of onFirstMessage: drops the render cache, unregisters this thread from
            // PixelBuffer, then runs deferred render-thread tasks.
            compositionLayer.releaseRenderCache()
            PixelBuffer.unregisterThread()
            RenderThreadTasks.getInstance().runDeferredTasks()
        }

        /**
         * Called before the first message is handled, so the render cache exists before any draw
         * or action; getSize()!! throws if the composition has no size.
         */
        override fun onFirstMessage() {
            PixelBuffer.registerThread()
            val imageSize = compositionLayer.composition.getSize()!!
            // 创建实体渲染对象
            compositionLayer.createRenderCache(imageSize.width, imageSize.height)
        }

        /**
         * Handles the CountDownLatch stuff for DrawMessage.
         */
        override fun handleMessage(msg: Message) {
            // Three paths follow. DrawMessages carrying a latch count it down. DrawMessages with a
            // Readback, and FlushMessages, complete that Readback. Everything else is dispatched
            // with no extra bookkeeping.
            val drawMsg = (msg.obj as? DrawMessage)?.takeIf { it.latch != null }
            if (drawMsg == null) {
                val pending = when (val e = msg.obj) {
                    is DrawMessage -> e.frame
                    is FlushMessage -> e.completion
                    else -> null
                }
                // A DrawMessage with neither latch nor frame, e.g. from postDraw without a
                // deferred readback, lands here along with every other Task.
                if (pending == null) {
                    super.handleMessage(msg)
                    return
                }
                // The quitting check sits inside the try, so a frame queued before quit but
                // handled after it is still completed, with a failure.
                try {
                    check(!quitting) { "Render queue already closed" }
                    super.handleMessage(msg)
                } catch (e: Throwable) {
                    // If recording the failure itself throws, dependencies are still flushed and
                    // the Readback completed before rethrowing, so no waiter stays blocked.
                    try {
                        pending.setFailure(e)
                    } catch (completionError: Throwable) {
                        try {
                            pending.flushDependencies()
                        } catch (releaseError: Throwable) {
                            pending.setFailure(releaseError)
                        }
                        pending.complete()
                        throw completionError
                    }
                }
                // Runs after success or a recorded failure. A flush error only adds a failure, and
                // complete() always follows, so waiters in postFrame and flushFrames wake.
                try {
                    pending.flushDependencies()
                } catch (e: Throwable) {
                    pending.setFailure(e)
                }
                pending.complete()
                return
            }
            // The latch is counted down on every path, including when storing the failure throws,
            // so a thread waiting on it is released.
            try {
                check(!quitting) { "Render queue already closed" }
                super.handleMessage(msg)
            } catch (e: Throwable) {
                try {
                    drawMsg.failure = e
                } catch (completionError: Throwable) {
                    drawMsg.latch!!.countDown()
                    throw completionError
                }
            }

            drawMsg.latch!!.countDown()
        }

        /**
         * Sends the message on the Handler's thread, and waits for it to complete.
         */
        @Throws(Exception::class)
        fun postDraw(
            redrawAction: DrawRequest?,
            canvas: Canvas,
            bitmap: Bitmap,
            time: Double,
            matrix: Matrix,
            matrix3d: Matrix4,
            cancelToken: CancelToken,
            deferred: Readback<Bitmap>? = null
        ) {
            // Reuses up to three pooled messages and overwrites every field. frame is reassigned
            // even when null, so a recycled message never keeps an earlier Readback.
            var dm = messagePool.acquire()
            val request = redrawAction ?: DrawRequest()
            if (dm == null) {
                dm = DrawMessage(
                    request, canvas, bitmap, time,
                    matrix, matrix3d, cancelToken
                )
            } else {
                dm.token = cancelToken
                dm.matrix3d = matrix3d
                dm.matrix = matrix
                dm.bitmap = bitmap
                dm.canvas = canvas
                dm.time = time
                dm.redrawAction = request
            }
            dm.frame = deferred

            // Runs before sendAndWait, so it only affects drawWhat messages already queued, never
            // the one sent here.
            cancelPending(drawWhat)
            sendAndWait(drawWhat, dm)
        }

        /**
         * Queues a frame render; failures are reported on [frame].
         */
        fun postFrame(
            frame: Readback<Bitmap>,
            redrawAction: DrawRequest,
            canvas: Canvas,
            time: Double,
            matrix: Matrix,
            matrix3d: Matrix4,
            token: CancelToken,
            allowReadback: Boolean
        ) {
            // The bitmap comes from frame.value, so the Readback owns the target. Any failure to
            // build or queue the message is written into the frame, which is completed
            // immediately.
            try {
                val bitmap: Bitmap = frame.value
                val message = DrawMessage(redrawAction, canvas, bitmap, time, matrix, matrix3d, token)
                message.frame = frame
                message.allowReadback = allowReadback
                // Once queued, FrameFailureCallback records any failure the handler reports, and
                // handleMessage completes the frame after rendering.
                if (!enqueue(drawWhat, message, FrameFailureCallback(frame))) {
                    frame.setFailure(IllegalStateException("Render queue rejected frame"))
                    frame.complete()
                }
            } catch (e: Throwable) {
                frame.setFailure(e)
                frame.complete()
            }
            // Blocks whether the frame was queued or failed early; in the early case it was
            // already completed above, so this returns at once.
            frame.awaitUninterruptibly()
        }

        /**
         * Returns as soon as the message is posted; onHandlerResult receives the outcome of
         * drawLayerInto on the render thread.
         */
        @Throws(Exception::class)
        fun postLayer(
            bitmap: Bitmap,
            layer: Layer,
            time: Double,
            remove_transparent: Boolean,
            cancelToken: CancelToken,
            onHandlerResult: Callback?
        ) {
            val message = DrawLayerMessage(
                bitmap, layer, time,
                cancelToken
            )
            // Read by drawLayerInto to decide whether the source is cropped to its non-transparent
            // area or used whole.
            message.removeTransparent = remove_transparent
            postWithCallback(drawLayerWhat, message, onHandlerResult)
        }

        /**
         * Sends a "quit" message to the handler.
         */
        fun exitThread() {
            // The quit is queued behind pending messages, so work already posted is handled before
            // resources are released.
            try {
                postWithCallback(quitWhat, Task(), null)
            } catch (e: Exception) {
                AppLogger.error(getTypeName(), "exception on exit")
                AppLogger.logException(getTypeName(), e)
            }
        }

        /**
         * Runs on the render thread inside handleMessage; a throw from here becomes the failure
         * recorded on the message's Readback or latch.
         */
        override fun execute(msg: Int, body: Task): Any? {
            if (quitting) {
                AppLogger.error(getTypeName(), "msg come after quit,msg:$msg")
                return null
            }
            // Handled before runImmediateTasks. Every frame runs its completion even if one
            // throws, and only the last failure is rethrown: failures in frames 1 and 3 rethrow
            // the one from frame 3.
            if (msg == flushWhat) {
                var failure: Throwable? = null
                for (frame in (body as FlushMessage).frames) {
                    try {
                        frame.runCompletion()
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                failure?.let { throw it }
                return null
            }

            // Runs before every message type except flushes.
            RenderThreadTasks.getInstance().runImmediateTasks()
            if (msg == drawWhat) {
                val db = body as DrawMessage

                // Export mode is on exactly when the message carries a Readback, i.e. for
                // drawFrame and for postDraw given a deferred readback.
                fun renderDeferredOrNow(): Boolean {
                    return ExportFlag.runWithExport(db.frame != null) {
                        renderFrame(
                            db.redrawAction, db.canvas, db.time, db.bitmap,
                            db.matrix, db.matrix3d, db.token
                        )
                    }
                }
                // The current readback becomes this message's frame only when allowReadback is
                // set. The previous value is restored in finally, even if rendering throws.
                val current = Readback.currentReadback
                val previous = current.get()
                current.set(if (db.allowReadback) db.frame else null)
                try {
                    val session = DiagnosticTracer.session(compositionLayer.composition)
                    // With no diagnostic session, or when beginFrame returns null, the frame is
                    // rendered directly without measurement.
                    val gpuFrame = session?.beginFrame(db.time)
                    if (gpuFrame != null) gpuFrame.measure(::renderDeferredOrNow)
                    else renderDeferredOrNow()
                    if (gpuFrame != null) {
                        if (lastRenderKey != gpuFrame.session.id && PixelBuffer.gpuInfo != null) {
                            val rt = Runtime.getRuntime()
                            gpuFrame.session.log(
                                "gpu",
                                buildString {
                                    append("info="); append(PixelBuffer.gpuInfo?.joinToString())
                                    append(" deferred="); append(db.frame != null)
                                    append(" maker="); append(compositionLayer.composition.saveToVideo)
                                    append(" bitmap="); append(db.bitmap.width); append('x'); append(db.bitmap.height)
                                    // Used memory in whole MiB with truncating division, e.g.
                                    // 536,870,912 bytes in use gives 512.
                                    append(" javaHeapMB="); append((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024))
                                    append(" nativeHeapMB="); append(Debug.getNativeHeapAllocatedSize() / (1024 * 1024))
                                }
                            )
                            lastRenderKey = gpuFrame.session.id
                        }
                    }
                } finally {
                    current.set(previous)
                }
                return null
            }

            // The cast and the run are both inside the try, so a wrong body type or an exception
            // from the runnable is logged and swallowed; the poster never sees it.
            if (msg == runWhat) {
                try {
                    body as RunnableMessage
                    body.runnable.run()
                } catch (e: Exception) {
                    AppLogger.error(getTypeName(), "exception on runnable")
                    AppLogger.logException(getTypeName(), e)
                }
                return null
            }
            if (msg == actionWhat) {
                try {
                    body as ActionMessage
                    body.action.doAction(compositionLayer.renderCache)
                } catch (e: Exception) {
                    AppLogger.error(getTypeName(), "exception on runnable")
                    AppLogger.logException(getTypeName(), e)
                }
                return null
            }
            // Order matters. Resources are released while the looper still runs, quitting stops
            // later messages, and quitSafely lets messages already due finish. A second quit
            // posted before this one runs is only logged.
            if (msg == quitWhat) {
                try {
                    releaseResources()
                } catch (e: Exception) {
                    AppLogger.logException(getTypeName(), e)
                }
                quitting = true
                renderThread!!.quitSafely()
                renderThread = null
                return null
            }

            if (msg == drawLayerWhat) {
                val dlm = body as DrawLayerMessage
                // Fails the message when there is no render cache, e.g. after quit released it.
                val manage =
                    compositionLayer.renderCache ?: throw IllegalStateException("layer3dmanage is null")

                // Moves the model to the requested time before drawing, so drawLayerInto renders
                // the layer as it appears at dlm.time.
                compositionLayer.applyProgress(compositionLayer.timeToProgress(dlm.time))
                drawLayerInto(
                    dlm.bitmap,
                    dlm.layer,
                    dlm.removeTransparent,
                    dlm.cancelToken
                )
                return null
            }
            // Unknown codes throw, so handleMessage records them as a failure on any attached
            // Readback.
            throw IllegalStateException("unsupport msg:$msg")
        }

        /**
         * Return unused DrawMessage objects to the pool.
         */
        override fun deliver(body: Task) {
            // Only messages with neither a Readback nor a latch return to the pool, since their
            // waiters still hold the other kind. Once the pool of three is full, further releases
            // are dropped.
            if (body is DrawMessage) {
                val dm = body as DrawMessage
                if (dm.frame == null && dm.latch == null) {
                    messagePool.release(dm)
                }
            }
        }

        /**
         * Passes a handler-reported failure to the frame; completing the frame is left to
         * handleMessage.
         */
        inner class FrameFailureCallback(
            private val frame: Readback<Bitmap>
        ) : Callback {
            override fun onSuccess(result: Any?) = Unit

            override fun onFailed(ex: Exception) {
                frame.setFailure(ex)
            }
        }
    }

    /**
     * Posts a draw command to the render thread. Blocks until the render is complete.
     */
    @Throws(Exception::class)
    fun drawSync(
        redrawAction: DrawRequest?,
        canvas: Canvas?,
        bitmap: Bitmap?,
        time: Double,
        matrix: Matrix?,
        matrix3d: Matrix4?,
        token: CancelToken
    ) {
        // Blocks until drawn. Each nullable argument is forced with !!, so a null canvas, bitmap
        // or matrix throws here before anything is queued.
        renderHandler!!.postDraw(
            redrawAction, canvas!!, bitmap!!, time,
            matrix!!, matrix3d!!, token
        )
    }

    fun drawFrame(
        frame: Readback<Bitmap>,
        redrawAction: DrawRequest,
        canvas: Canvas,
        time: Double,
        matrix: Matrix,
        matrix3d: Matrix4,
        token: CancelToken,
        allowReadback: Boolean
    ) {
        // When the thread was never started, the frame is failed and completed here, so callers
        // waiting on it don't hang.
        val handler = renderHandler
        if (handler == null) {
            frame.setFailure(IllegalStateException("Render queue is unavailable"))
            frame.complete()
            return
        }
        handler.postFrame(
            frame,
            redrawAction,
            canvas,
            time,
            matrix,
            matrix3d,
            token,
            allowReadback
        )
    }

    /**
     * Not supported; always fails.
     */
    fun drawAsync(
        redrawAction: DrawRequest,
        canvas: Canvas,
        bitmap: Bitmap,
        time: Double,
        matrix: Matrix,
        matrix3d: Matrix4,
        token: CancelToken
    ) {
        check(false)
    }

    /**
     * Blocks until the render thread has run the completion of every given frame. A failure from
     * any completion, from queuing or from the handler is reported through completion.get().
     */
    @Throws(ExecutionException::class)
    fun flushFrames(frames: List<Readback<Bitmap>>) {
        val message = FlushMessage(frames)
        val handler = renderHandler ?: throw IllegalStateException("Render queue is unavailable")
        try {
            if (!handler.enqueue(flushWhat, message, FlushFailureCallback(message))) {
                message.completion.setFailure(IllegalStateException("Render queue rejected flush"))
                message.completion.complete()
            }
        } catch (e: Throwable) {
            message.completion.setFailure(e)
            message.completion.complete()
        }
        // Waits for completion; the loop below then reads the result, retrying if get() is
        // interrupted and restoring the interrupt flag afterwards.
        message.completion.awaitUninterruptibly()
        // Wait for the flush result, retrying on interrupts and restoring the interrupt flag afterwards
        var interrupted = false
        try {
            while (true) {
                try {
                    message.completion.get()
                    return
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private var bounds: RectF = RectF()
    private val drawMatrix = Matrix()
    private val frameTrace = PerfStat("render frame")

    /**
     * Draws the layer at the current time to the canvas.
     */
    fun renderFrame(
        redrawAction: DrawRequest,
        canvas: Canvas,
        time: Double,
        bitmap: Bitmap,
        matrix: Matrix,
        matrix3d: Matrix4?,
        token: CancelToken
    ): Boolean {

        val start = System.currentTimeMillis()

        val layerBounds = bounds
        drawMatrix.reset()
        //位置进行缩放
        if (!matrix.isIdentity()) {
            drawMatrix.preConcat(matrix)
        }

        // Offset by the bounds origin when it is not at 0,0.
        if (layerBounds.left != 0f || layerBounds.top != 0f) {
            drawMatrix.preTranslate(layerBounds.left * 1f, layerBounds.top * 1f)
        }

        // A cancel seen before drawing hands redrawAction back to the model through enqueueState
        // and returns false instead of throwing.
        if (token.checkCancelled()) {
            compositionLayer.enqueueState(redrawAction)
            return false
        }

        val ptrk = PerfRegistry.currentTracker
        ptrk.startSection("draw")
        // 将进度应用到模型
        val progress = compositionLayer.timeToProgress(time)
        compositionLayer.applyProgress(progress)
        val rendered = compositionLayer.compositionRenderLayer.V0(
            redrawAction,canvas, bitmap, token
        )
        ptrk.endSection()
        token.checkCancelled()
        // A false result from V0 is turned into an IllegalStateException, so callers
        // see a failure rather than a false return.
        check(rendered) { "failed to render at time:$time,return $rendered" }
        return rendered
    }

    /**
     * HandlerThread.getLooper waits until the started thread has a looper, so the handler can be
     * built right after start(). A second call replaces renderThread and renderHandler.
     */
    fun startRenderThread() {
        ResourceTracker.registerQueue(this)
        renderThread = HandlerThread("layer draw").apply {
            startedThread = this
            start()
        }
        renderHandler = RenderHandler(renderThread!!.looper)
    }

    //异步方式回调
    @Throws(Exception::class)
    fun postLayerDraw(
        bitmap: Bitmap?,
        layer: Layer?,
        time: Double,
        remove_transparent: Boolean,
        cancelToken: CancelToken?,
        onHandlerResult: Callback?
    ) {
        renderHandler!!.postLayer(
            bitmap!!,
            layer!!,
            time,
            remove_transparent,
            cancelToken!!,
            onHandlerResult
        )
    }

    /* ActionCallback */
    fun postAction(action: ActionCallback<SceneManager>) {
        // The action runs later on the render thread with the render cache; execute logs and
        // swallows any exception it throws.
        renderHandler!!.postWithCallback(
            actionWhat,
            ActionMessage(action),
            null
        )
    }

    /**
     * Draws a Layer off screen into a Bitmap.
     */
    fun drawLayerInto(bitmap: Bitmap, layer: Layer, remove_transparent: Boolean, cancelToken: CancelToken) {
        // Returns quietly, leaving bitmap untouched, when cancelled or when no BaseLayer matches
        // the layer id.
        if (cancelToken.checkCancelled()) {
            return
        }
        val start = System.currentTimeMillis()
        val baseLayer = compositionLayer.getBaseLayerById<BaseLayer>(layer.getLayerId()) ?: run {
            AppLogger.error(getTypeName(), "failed to get baselayer for layer:%d,layertype:%s", layer.getLayerId(),
                layer.getLayerType().toString())
            return
        }
        // The layer must still belong to a composition model; a detached layer throws here.
        val imageSize = layer.getContainerParent()!!.getLayerSize()
        // Renders the layer at its container's size and later scales it into bitmap; a null result
        // leaves bitmap unchanged.
        val src = baseLayer.renderLayerToBitmap(null, imageSize.width, imageSize.height,
            BitmapUtils.matrix, 255, cancelToken)
        val render = System.currentTimeMillis() - start

        if (src == null) {
            return
        }
        // draw bitmap to layer bitmap
        val canvas = Canvas(bitmap)
        if (remove_transparent) {
            val nonTransparent = BitmapUtils.getNonTransparentRect(src)
            sourceRect.set(nonTransparent)
        } else {
            // Indexed-assignment form of Rect.set(0, 0, src.width, src.height), i.e. the whole
            // source.
            sourceRect[0, 0, src.width] = src.height
        }
        val outSize = BitmapUtils.fitSize(MySize(sourceRect.width(), sourceRect.height()),
            bitmap.width, bitmap.height)
        // Centers the fitted size in the target: a 100x100 fit inside a 200x100 bitmap gives left
        // 50, top 0 and destRect (50, 0, 150, 100).
        val left = (bitmap.width - outSize.width) / 2
        val top = (bitmap.height - outSize.height) / 2
        destRect.set(left, top, outSize.width + left, outSize.height + top)
        canvas.drawBitmap(src, sourceRect, destRect, BitmapUtils.antiAliasPaint)
    }

    /**
     * Posts a runnable to the render thread.
     */
    fun postRunnable(r: Runnable) {
        // Throws if startRenderThread was never called.
        renderHandler!!.postRunnable(r)
    }

    /**
     * Tells the render thread to quit.
     */
    fun quitRenderThread() {
        // Does nothing once the quit message has run, because renderThread is then null. Before
        // that, a second call posts another quit, which execute only logs.
        if (renderThread != null)
            renderHandler!!.exitThread()
    }

    class FlushMessage(
        val frames: List<Readback<Bitmap>>
    ) : Task() {
        /**
         * Readback on Unit that handleMessage completes after the flush; flushFrames waits on it
         * and then reads its result.
         */
        val completion = Readback(Unit)
    }

    class FlushFailureCallback(
        private val flushMessage: FlushMessage
    ) : Callback {
        override fun onSuccess(result: Any?) = Unit

        /**
         * Records failures reported by the handler; completion still comes from handleMessage, or
         * from flushFrames if queuing fails.
         */
        override fun onFailed(ex: Exception) {
            flushMessage.completion.setFailure(ex)
        }
    }

    /**
     * Handler message for DrawLayer runnable
     */
    class DrawLayerMessage(
        var bitmap: Bitmap, var layer: Layer,
        var time: Double,
        var cancelToken: CancelToken
    ) : Task() {
        var removeTransparent: Boolean = false
    }

    /**
     * Handler message for DrawFrame runnable
     */
    class DrawMessage(
        var redrawAction: DrawRequest, var canvas: Canvas, var bitmap: Bitmap,
        var time: Double, var matrix: Matrix, var matrix3d: Matrix4,
        var token: CancelToken
    ) : Task() {
        /**
         * Set by drawFrame, and by postDraw when given a deferred readback. While set,
         * handleMessage completes it and deliver keeps the message out of the pool.
         */
        var frame: Readback<Bitmap>? = null
        /**
         * Read only when frame is set; decides whether the frame is exposed as the current
         * readback during rendering.
         */
        var allowReadback = false
        /**
         * When non-null, handleMessage counts it down after the draw and stores any error in
         * failure.
         */
        var latch: CountDownLatch? = null
        /**
         * Written on the render thread in handleMessage; volatile makes the write visible to other
         * threads that read it.
         */
        @Volatile
        var failure: Throwable? = null
    }

    /**
     * Handler message for Runnable
     */
    class RunnableMessage(
        val runnable: Runnable
    ) : Task()

    /**
     * Carries a callback that execute runs with the composition's render cache.
     */
    class ActionMessage(
        val action: ActionCallback<SceneManager>
    ) : Task()
}
