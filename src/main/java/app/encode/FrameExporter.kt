/*
 * Streams bitmaps and PCM audio through a bounded SlotInfo queue into a MediaWriter that writes a
 * temporary file. When the export succeeds, that file is moved onto destPath. Callers feed the
 * queue with queueFrame and queueAudio, and the queue's callback opens the writer in onBegin,
 * encodes each item in consume and flushes in onEnd. The input ends with a CancelCommand, sent
 * either by cancel or by finish, and the cancelled flag stops any later items from being queued.
 * finish waits for the queue and then publishes or deletes the output.
 */
package app.encode

import android.graphics.Bitmap
import android.os.SystemClock
import analytics.BitmapPool
import analytics.PerfStat
import app.async.HideListener
import app.render2.DiagnosticTracer
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.SlotInfo
import com.elrirel.utils.FileUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * width and height set the output size, and frames of another size are fitted to it before
 * encoding; capacity is handed to the SlotInfo queue.
 */
class FrameExporter(val destPath: String, private val hasAudio: Boolean, private val hasVideo: Boolean,
                    private val width: Int, private val height: Int, private val fps: Float, private val produceEncode: MediaWriter,
                    private val capacity: Int = 4) {
    @Volatile
    var progressListener: DiagnosticTracer.TraceSession? = null

    // Encode into a temporary file first; fall back to a unique name if the old one cannot be removed
    private val tempPath = "$destPath.tmp".run {
        FileUtils.deleteFile(this)
        if (FileUtils.isReadableFile(this)) "$this${System.currentTimeMillis()}" else this
    }

    /**
     * time is passed unchanged to MediaWriter.addFrame as the frame timestamp.
     */
    class FrameItem(val bitmap: Bitmap, var time: Double, var valid: Boolean)

    /**
     * hashCode hashes the array contents together with pts, combined with the usual factor of 31.
     */
    class AudioSample(val data: ShortArray, val pts: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AudioSample) return false

            if (data != other.data) return false
            if (pts != other.pts) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + pts.hashCode()
            return result
        }

        override fun toString(): String {
            return "SampleData(data=${data.contentToString()}, pts=$pts)"
        }
    }

    // Ends the queue; canceled marks an abort by the user
    class CancelCommand(val canceled: Boolean)

    private val encodeTimer = PerfStat("GEN_encodeFrame")
    /**
     * Set once by cancel; after that, queueFrame and queueAudio refuse input and finish does not
     * add its own CancelCommand.
     */
    private val cancelled = AtomicBoolean(false)
    private val queue = SlotInfo<Any>(
            capacity,
            object : SlotInfo.Callback<Any> {
                override fun onBegin() {
                    val ok = produceEncode.open(tempPath, hasAudio, hasVideo, width, height, fps)
                    AppLogger.error(getTag(), "[buildcheck] ProduceModeMake onBegin init=$ok,encoder=${produceEncode.javaClass.simpleName},dst=$destPath,tmp=$tempPath,w=$width,h=$height")
                    // A writer that fails to open is reported by throwing, with the temporary path
                    // in the message.
                    if (!ok) throw IllegalStateException("failed to init produce encode,path:${tempPath}")
                }

                override fun consume(value: Any): Boolean {
                    return when (value) {
                        is FrameItem -> {
                            value.apply {
                                // Only mismatched bitmaps are resized: a 1080x1920 frame in a
                                // 720x1280 export is fitted centred into 720x1280, while a
                                // matching frame is encoded as it is.
                                val frameForEncode = if (width != bitmap.width || height != bitmap.height) {
                                    BitmapUtils.resizeFitCenter(bitmap, width, height)
                                } else bitmap
                                val startTime = System.currentTimeMillis()
                                val result = produceEncode.addFrame(frameForEncode, time)
                                val encodeTime = System.currentTimeMillis() - startTime
                                // The session gets the frame time, the milliseconds spent in
                                // addFrame and a status of 0 for success or -1 for failure.
                                progressListener?.recordEncode(time, encodeTime, if (result) 0 else -1)
                                encodeTimer.recordTime(System.currentTimeMillis() - startTime, null)
                                encodeTimer.printEvery(100)
                                // The source bitmap goes back to the pool before the result is
                                // checked, so it is released even when encoding fails.
                                BitmapPool.returnToPool(bitmap)
                                if (!result) {
                                    throw IllegalStateException("failed to encode frame on time:$time")
                                }
                            }
                            true
                        }
                        is AudioSample -> {
                            if (!produceEncode.addAudio(value.data, value.pts)) {
                                throw IllegalStateException("failed to encode audio on time:${value.pts}")
                            }
                            true
                        }
                        is CancelCommand -> {
                            // A user cancel throws, so the run is handled like any other failure;
                            // the end marker queued by finish returns false instead.
                            if (value.canceled) {
                                throw IllegalStateException("user cancel enconde")
                            }
                            false
                        }
                        else -> {
                            throw IllegalStateException("unsupport data:$value")
                        }
                    }
                }

                override fun onEnd(hasError: Boolean) {
                    if (hasError) {
                        progressListener?.logIssue("stage=encoderConsumer failed=true")
                    }
                    // After an error, surface based encoders are not flushed
                    if (!hasError || (produceEncode !is SurfaceAvcEncoder && (produceEncode !is DeferredEncoder || produceEncode.currentEncoder() !is SurfaceAvcEncoder))) {
                        val flushStart = SystemClock.elapsedRealtime()
                        val flushed = produceEncode.flush()
                        progressListener?.log(
                                "flush",
                                "result=$flushed elapsedMs=${SystemClock.elapsedRealtime() - flushStart}"
                        )
                        // A failed flush throws, just like a failed encoding step.
                        if (!flushed) {
                            throw IllegalStateException("failed to finish produce encode")
                        }
                    }
                }
            }
    )

    /**
     * Does nothing after the first call or once the queue has finished; otherwise it queues
     * CancelCommand(true), which consume turns into an error.
     */
    fun cancel() {
        if (cancelled.get()) return
        if (queue.isFinished()) return
        cancelled.set(true)
        queue.offerWithPriority(CancelCommand(true))
    }

    /**
     * Deletes both the temporary and the destination file, and throws if either is still readable
     * afterwards.
     */
    fun discardOutput() {
        if (!queue.isFinished()) {
            throw IllegalStateException("Cannot discard output while encoder is active")
        }
        FileUtils.deleteFile(tempPath)
        FileUtils.deleteFile(destPath)
        if (FileUtils.isReadableFile(tempPath) || FileUtils.isReadableFile(destPath)) {
            throw IllegalStateException("Failed to discard incomplete export")
        }
    }

    fun getErrorMessage(): String {
        return queue.errorMessage
    }

    /**
     * Returns false without queuing when cancelled or finished, and the caller then still owns
     * frame. Once the frame is queued, consume returns the bitmap to BitmapPool, so the caller
     * must not reuse it.
     */
    fun queueFrame(frame: Bitmap, frameTime: Double): Boolean {
        if (cancelled.get()) return false
        if (queue.isFinished()) return false
        queue.offer(FrameItem(frame, frameTime, true))
        return true
    }

    /**
     * Same checks as queueFrame; datas is stored by reference, so the caller must not overwrite it
     * after a true result.
     */
    fun queueAudio(datas: ShortArray, curpts: Long): Boolean {
        if (cancelled.get()) return false
        if (queue.isFinished()) return false
        queue.offer(AudioSample(datas, curpts))
        return true
    }

    /**
     * Blocks the calling thread until the queue has finished, polling every 300 ms and calling
     * actionOnWait.onHide each round. It returns whether the file reached destPath. If the queue
     * has already finished, it only reports whether the queue failed.
     */
    fun finish(actionOnWait: HideListener? = null): Boolean {
        if (queue.isFinished()) {
            return !queue.isFailed()
        }
        // After cancel, a CancelCommand(true) is already queued, so no second end marker is added.
        if (!cancelled.get()) queue.offer(CancelCommand(false))
        while (!queue.isFinished()) {
            actionOnWait?.onHide()
            Thread.sleep(300)
        }
        if (queue.isFailed()) {
            AppLogger.error(getTag(), "failed to encode,so we delete the file,err:${queue.errorMessage}")
            FileUtils.deleteFile(tempPath)
            return false
        } else {
            // Any old destination file is removed first, and the method succeeds only if the
            // temporary file is then moved onto destPath.
            FileUtils.deleteFile(destPath)
            val moved = FileUtils.moveFile(tempPath, destPath)
            AppLogger.error(getTag(), "[buildcheck] ProduceModeMake finish move $tempPath(exist=${FileUtils.isReadableFile(tempPath)}) -> $destPath(exist=${FileUtils.isReadableFile(destPath)}),moved=$moved")
            return moved
        }
    }
}
