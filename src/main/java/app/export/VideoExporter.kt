/*
 * Renders a LottieComposition frame by frame into a media file, optionally with mixed audio, and
 * relays begin, progress, finish and error to the caller's listener on the main thread. build runs
 * encode through EncodeStepRunner.runWithFallback: first with the writer given to the constructor,
 * then with a fresh Mp4Writer as the software fallback, reporting each attempt to analytics.
 * buildWithFastState and buildWithState first load a saved workspace from storage into a
 * composition and then call build. encode sizes the output, starts PCM decoding and creates a
 * FrameExporter. It then runs encodeVideo, a pipelined render loop over a readback deque, followed
 * by encodeAudio, and finishes the exporter, draining it on any path that did not complete.
 * status, progress and errorMessage are shared across these steps, and frameStep and synchronous
 * must be set before build is called.
 */
package app.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import ae.melvinor.ImageCacheManager
import analytics.BitmapPool
import app.analytics.AttemptTrace as AnalyticsSession
import app.analytics.OperationSpan
import app.audio.AudioClip
import app.audio.effect.PcmTimeUtils
import app.audio2.PcmDecoder
import app.callback.ResultCallback2
import app.encode.AnimationFrames
import app.encode.DeferredEncoder
import app.encode.EncodeStepRunner
import app.encode.FrameExporter
import app.encode.MediaWriter
import app.encode.Mp4Writer
import app.encode.SurfaceAvcEncoder
import download.DownloadListener
import app.render2.CaptureRecord
import app.render2.DiagnosticTracer
import app.render2.Readback
import app.render2.ReadbackQueue
import app.render2.RenderConfig
import app.render2.ResourceTracker
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.DrawRequest
import com.airbnb.lottie.persist.LottieCompositionState
import com.sellelix.math.Matrix4
import com.elrirel.analytics.CreationAnalytics
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.ExecutionException
import kotlin.jvm.internal.Ref
import layout.ae.persist.ILayerStorage
import layout.ae.persist.PersistFactory
import layout.ae.persist.WorkSpaceState
import layout.ae.textmotion.TextMotionCompatibilityException

/**
 * resFullPath is deleted and rewritten on each build, cancelToken is polled throughout rendering
 * and audio pumping, produceMode is the writer for the first attempt, and a non-null buildFps
 * replaces the composition's own frame rate and frame interval.
 */
open class VideoExporter(
    val resFullPath: String,
    private val hasAudio: Boolean,
    private val cancelToken: CancelToken,
    var listener: DownloadListener?,
    private val produceMode: MediaWriter,
    private val buildFps: Float? = null
) {
    /**
     * 0 while a run is in progress or before any run, 1 after success, -1 after failure; volatile
     * so a thread polling it sees the value written by the exporting thread.
     */
    @Volatile
    var status = 0
    /**
     * Only -1 counts as failed, so both a running export and a successful one read false.
     */
    val isFailed: Boolean
        get() = status == -1

    //视频进度占比
    private val audioMix = 0.9f

    /**
     * Fraction between 0 and 1 written only by internalListener; every progress call in this class
     * passes a total of 100, so this is curr / 100.
     */
    var progress = 0f

    /**
     * Cleared at the start of each encode attempt and set by whichever step failed, then handed to
     * onError by build and the load methods.
     */
    var errorMessage = ""
        private set

    // Maximum number of frames to render; 0 means no limit. Audio is only exported when 0.
    var frameStep = 0
        set(value) {
            // Values of 1 or below zero throw IllegalArgumentException; with 2 the loop renders
            // the frames at time 0 and at one frame interval, then stops because frameIndex
            // reaches frameStep.
            require(value == 0 || value >= 2)
            field = value
        }

    /**
     * When true, every frame is drawn with drawSync on the calling thread and no batched flush is
     * issued; encodeVideo rejects this combined with a SurfaceAvcEncoder.
     */
    var synchronous = false

    /**
     * Updates progress on the calling thread, then posts to the main thread; each posted lambda
     * reads listener again, so a listener set to null before it runs receives nothing.
     */
    private val internalListener: DownloadListener = object : DownloadListener {
        override fun onBegin() {
            // A new run starts from zero, including the software retry, which re-renders from time
            // 0.
            progress = 0f
            if (listener != null) {
                ThreadPools.postOnMain { listener?.onBegin() }
            }
        }

        override fun onProgress(curr: Long, total: Long) {
            progress = curr.toFloat() / total
            if (listener != null) {
                ThreadPools.postOnMain { listener?.onProgress(curr, total) }
            }
        }

        override fun onFinish() {
            progress = 1f
            ThreadPools.postOnMain { listener?.onFinish() }
        }

        override fun onError(reason: String) {
            progress = 0f
            if (listener != null) {
                ThreadPools.postOnMain { listener?.onError(reason) }
            }
        }
    }

    /**
     * Busy-polls the resource manager until its average progress reaches 100 or cancellation is
     * reported; on cancellation it returns normally and the encode loop then sees the same token
     * and stops.
     */
    fun waitForComposition(composition: LottieComposition) {
        while (composition.getResourceManager().averageProgress < 100 && !cancelToken.checkCancelled()) {
            // spin until complete or cancelled
        }
    }

    /**
     * Returns true only when an attempt produced a finished output; every outcome ends in exactly
     * one onFinish or onError, and exceptions are caught here rather than propagated.
     */
    @JvmOverloads
    fun build(
        composition: LottieComposition,
        maxSize: MySize? = null,
        filterAction: ResultCallback2<Long, Bitmap, LottieComposition>? = null,
        creationExport: OperationSpan? = null
    ): Boolean {
        val productEditorId = ProductAnalytics.getEditorId()
        // attempt is non-null exactly when productEditorId is, which is why the event map below
        // can dereference it with !!.
        val attempt =
            productEditorId?.let { ProductAnalytics.newAttempt("export", it) }
        if (productEditorId != null) {
            ProductAnalytics.trackEvent(
                "export_start",
                productEditorId,
                mapOf(
                    "attempt_id" to attempt!!.attemptId()
                )
            )
        }
        // The flag is read once so the finally block clears the cache if and only if it was reset
        // here, even if the config changes during the export.
        val clearShadowCache = RenderConfig.shadowEnabled
        if (clearShadowCache) {
            ImageCacheManager.resetCache()
        }
        try {
            internalListener.onBegin()
            this.status = 0
            val outputPath: String = resFullPath
            // Any existing file at the output path is removed so the writer starts from an empty
            // destination.
            if (FileUtils.isReadableFile(outputPath)) {
                FileUtils.deleteFile(outputPath)
            }
            val s = System.currentTimeMillis()
            // The five lambdas supply, in order, the attempt with the constructor's writer, a full
            // retry with a new non-WebM Mp4Writer at the same path, the integrity error message of
            // the SurfaceAvcEncoder in use, the cancellation state, and a hook run before falling
            // back.
            val status = EncodeStepRunner.runWithFallback(
                // hardwareAttempt
                {
                    attemptEncode(creationExport, composition, maxSize, outputPath, filterAction, produceMode)
                },
                // softwareFallback
                {
                    attemptEncode(
                        creationExport, composition, maxSize, outputPath, filterAction,
                        Mp4Writer(isWebm = false)
                    )
                },
                // encoderError
                {
                    // For a DeferredEncoder the error is read from the encoder it currently wraps;
                    // any writer that is not a SurfaceAvcEncoder yields null.
                    val current = if (produceMode is DeferredEncoder) produceMode.currentEncoder() else produceMode
                    (current as? SurfaceAvcEncoder)?.integrityError?.message
                },
                // cancelled
                { cancelToken.isCancelled },
                // onHardwareFallback
                { reason: String ->
                    creationExport?.emit("fallback", null, "hardware_fallback")
                    AppLogger.warn(
                        ResourceInfo.tag(),
                        "hardware export incomplete; cleanup complete; retrying full export with software from time=0,reason=$reason"
                    )
                    // Resets the listener to 0% because the fallback renders the whole composition
                    // again from time 0.
                    internalListener.onProgress(0L, 100L)
                }
            )
            if (creationExport != null) {
                CreationAnalytics.reportOutcome(
                    creationExport,
                    status,
                    cancelToken.isCancelled,
                    outputPath,
                    "encode_failed"
                )
            }
            // The local Boolean named status shadows the property, so this.status is required to
            // write the Int field.
            this.status = if (status) 1 else -1
            if (status) {
                internalListener.onFinish()
            } else {
                internalListener.onError(errorMessage)
            }
            AppLogger.info(
                ResourceInfo.tag(), "make template consumed:%d ms",
                System.currentTimeMillis() - s
            )
            // Passes export_success, export_cancel or export_failure to reportResult, which maps
            // them to success, cancel or failure on the analytics attempt.
            reportResult(
                attempt,
                if (status) "export_success" else if (cancelToken.isCancelled) "export_cancel" else "export_failure"
            )
            return status
        } catch (e: Exception) {
            // Exceptions reach here from setup or rethrown from attemptEncode; they end the
            // creation span as cancel when the token is cancelled, otherwise with the derived
            // failure reason.
            val reason = CreationAnalytics.failureReason(e, "unexpected")
            if (creationExport != null) {
                val outcome = if (cancelToken.isCancelled) "cancel" else "failure"
                creationExport.finishWithReason(outcome, if (cancelToken.isCancelled) "user_cancel" else reason)
            }
            // A TextMotionCompatibilityException found inside e supplies the message; otherwise
            // the exception's string form is used.
            errorMessage = TextMotionCompatibilityException.find(e)
                ?.message ?: e.toString()
            AppLogger.error(ResourceInfo.tag(), e)
        } finally {
            // Runs on both the return and the exception path, so the cache is cleared whenever it
            // was reset at the start.
            if (clearShadowCache) {
                val imageCache = ImageCacheManager
                AppLogger.info("RenderProf", "RESIZE_CACHE " + imageCache.getCachePath())
                imageCache.clearCache()
            }
        }
        // Reached only after the catch block, because the try block always returns.
        this.status = -1
        internalListener.onError(errorMessage)
        reportResult(attempt, if (cancelToken.isCancelled) "export_cancel" else "export_failure")
        return false
    }

    private fun attemptEncode(
        creationExport: OperationSpan?,
        composition: LottieComposition,
        maxSize: MySize?,
        outputPath: String,
        filterAction: ResultCallback2<Long, Bitmap, LottieComposition>?,
        produceMode: MediaWriter
    ): Boolean {
        // Clearing here keeps a message left by a failed first attempt from being reported for the
        // fallback attempt.
        errorMessage = ""
        // Each attempt gets its own child span; it is finished with the outcome on return or with
        // cancel or failure on an exception, which is then rethrown so runWithFallback and build
        // still see it.
        val attemptSpan = creationExport?.child("attempt")
        try {
            // A fresh identity Matrix and Matrix4 are passed, so every frame is drawn without
            // extra transform.
            val result = encode(
                composition, maxSize, Matrix(), Matrix4(),
                outputPath, filterAction, produceMode
            )
            if (attemptSpan != null) {
                CreationAnalytics.reportOutcome(
                    attemptSpan,
                    result,
                    cancelToken.isCancelled,
                    outputPath,
                    "encode_failed"
                )
            }
            return result
        } catch (e: Exception) {
            val reason = CreationAnalytics.failureReason(e, "encode_failed")
            attemptSpan?.finishWithReason(
                if (cancelToken.isCancelled) "cancel" else "failure",
                if (cancelToken.isCancelled) "user_cancel" else reason
            )
            throw e
        }
    }

    /**
     * Key -1 holds the workspace info and key 0 the composition state; the version is checked
     * before the composition state is read, and the composition is built as a non-template.
     */
    fun buildWithFastState(
        context: Context, rootdir: String,
        maxSize: MySize? = null, filterAction: ResultCallback2<Long, Bitmap, LottieComposition>? = null
    ): Boolean {
        var storage: ILayerStorage? = null
        try {
            storage = PersistFactory.createPerist(false, rootdir)
            // beginLoad is paired with endLoad in the finally block; storage stays null if
            // creation itself throws, so endLoad is then skipped.
            storage.beginLoad()
            WorkSpaceState.requireSupportedVersion(storage.getFastValue(-1L) as WorkSpaceState.WorkspaceInfo?)
            val compState =
                storage.getFastValue(0L) as LottieCompositionState?
                    ?: throw IllegalStateException("failed to load composition state")
            compState.loadChildFast(storage)
            val composition = LottieComposition(context, false, rootdir, compState)
            composition.load()
            composition.setPreviewCacheEnabled(false)
            // Resources must finish loading before build starts rendering, otherwise frames would
            // be drawn while they are still loading.
            waitForComposition(composition)
            // release runs after build returns; build catches its own Exceptions, so load failures
            // are the only ones that reach the catch below.
            return build(composition, maxSize, filterAction).also {
                composition.release()
            }
        } catch (e: Exception) {
            // Falls back from the compatibility exception's message to e.message to e.toString(),
            // so errorMessage is never null.
            errorMessage = TextMotionCompatibilityException.find(e)
                ?.message ?: e.message
                    ?: e.toString()
            status = -1
            internalListener.onError(errorMessage)
            AppLogger.info(ResourceInfo.tag(), "rootdir:$rootdir")
            AppLogger.error(ResourceInfo.tag(), e)
            return false
        } finally {
            storage?.endLoad()
        }
    }

    /**
     * Same sequence as buildWithFastState but read through the JSON storage by type, with
     * isTemplate passed through to the composition.
     */
    fun buildWithState(
        context: Context, rootdir: String,
        isTemplate: Boolean,
        maxSize: MySize? = null, filterAction: ResultCallback2<Long, Bitmap, LottieComposition>? = null
    ): Boolean {
        var storage: ILayerStorage? = null
        try {
            storage = PersistFactory.createPeristForJson(false, rootdir)
            storage.beginLoad()
            WorkSpaceState.requireSupportedVersion(
                storage.getJsonValue(
                    -1L, WorkSpaceState.WorkspaceInfo::class.java
                )
            )
            val compState = storage.getJsonValue(0L, LottieCompositionState::class.java)
                ?: throw IllegalStateException("failed to load composition state")
            compState.loadChildJson(storage)
            val composition = LottieComposition(context, isTemplate, rootdir, compState)
            composition.load()
            composition.setPreviewCacheEnabled(false)
            waitForComposition(composition)
            return build(composition, maxSize, filterAction).also {
                composition.release()
            }
        } catch (e: Exception) {
            errorMessage = TextMotionCompatibilityException.find(e)
                ?.message ?: e.message
                    ?: e.toString()
            status = -1
            internalListener.onError(errorMessage)
            AppLogger.info(ResourceInfo.tag(), "rootdir:$rootdir")
            AppLogger.error(ResourceInfo.tag(), e)
            return false
        } finally {
            storage?.endLoad()
        }
    }

    /**
     * Open so a subclass can replace the whole pipeline. It returns false on cancellation, a
     * render or push failure, an audio failure or an unfinished exporter. Exceptions propagate to
     * attemptEncode after the diagnostic trace is ended.
     */
    open fun encode(
        composition: LottieComposition,
        maxSize: MySize?,
        matrix: Matrix,
        matrix3d: Matrix4,
        path: String,
        encodeFilter: ResultCallback2<Long, Bitmap, LottieComposition>?,
        produceMode: MediaWriter
    ): Boolean {
        val frameRate = buildFps
            ?: composition.getFrameRate()
        val durationMS = composition.getExportDuration().toDouble()
        // The fitted size is used only when both maxSize dimensions are positive; a null, zero or
        // negative maxSize keeps the composition size.
        val compSize = if (maxSize != null && maxSize.width > 0 && maxSize.height > 0) {
            BitmapUtils.fitInside(composition.getSize(), maxSize.width, maxSize.height)
        } else {
            composition.getSize()
        }
        // Working on a new MySize means the even-rounding changes only this copy; for example
        // 1079x1921 becomes 1080x1922.
        val fullSize = MySize(compSize.width, compSize.height)
        if (fullSize.width % 2 != 0) {
            fullSize.width = fullSize.width + 1
        }
        if (fullSize.height % 2 != 0) {
            fullSize.height = fullSize.height + 1
        }
        val sizeAE = composition.getSize()
        // The hardware path draws at composition size straight into the encoder, so a composition
        // of 1080x1920 with a maxSize of 540x960 fails this check with IllegalStateException.
        if (produceMode is SurfaceAvcEncoder) {
            check(
                fullSize.width == sizeAE.width && fullSize.height == sizeAE.height &&
                    sizeAE.width % 2 == 0 && sizeAE.height % 2 == 0 && encodeFilter == null
            ) { "GPU export requires unchanged even output dimensions and no CPU filters" }
        }
        // Audio is dropped whenever frameStep limits the frame count; this local shadows the
        // constructor property.
        val hasAudio: Boolean = hasAudio && frameStep == 0
        val audioClips: List<AudioClip>
        if (hasAudio) {
            audioClips = composition.getAudioClips()
        } else {
            audioClips = ListUtils.emptyList()
        }
        // A sound-only work is exported without a picture.
        val muteSE = composition.isAudioOnly()
        val inClude = !muteSE
        // The trace must be ended on every path: the catch below ends it if choosing the encoder
        // throws, and the outermost finally ends it for everything after.
        val captureTrace = DiagnosticTracer.begin(
            composition,
            "pipeline=BuildComposition encoder=${produceMode.javaClass.simpleName} " +
                    "size=${fullSize.width}x${fullSize.height} fps=$frameRate durationMs=$durationMS",
        )
        // Stays failed unless the exporter finishes successfully; a cancelled token overrides it
        // with cancelled when the trace is ended.
        var captureResult = "failed"
        try {
            if (produceMode is DeferredEncoder) {
                val resSize = composition.getActiveComposite().getLayerSize()
                // Prefer the primary encoder only when nothing forces CPU work: a picture to
                // encode, no filter, unscaled even sizes, render scale 1, and the composition
                // visible across its duration.
                produceMode.setPreferPrimary(
                    !muteSE && encodeFilter == null &&
                        fullSize.width == sizeAE.width && fullSize.height == sizeAE.height &&
                        resSize.width == sizeAE.width && resSize.height == sizeAE.height &&
                        sizeAE.width % 2 == 0 && sizeAE.height % 2 == 0 &&
                        RenderConfig.renderScale == 1f && AnimationFrames.isCompositionVisible(
                        composition.getActiveComposite(), durationMS, buildFps?.let { 1000.0 / it } ?: composition.getFrameDuration()
                    )
                )
            }
        } catch (t: Throwable) {
            DiagnosticTracer.end(
                composition,
                captureTrace,
                if (cancelToken.isCancelled) "cancelled" else captureResult
            )
            throw t
        }
        // Each clip becomes a decoder segment placed at its start time, and decoding starts before
        // any video is rendered; stop runs in the finally on every path.
        var convert: PcmDecoder? = null
        try {
            try {
                if (audioClips.isNotEmpty()) {
                    convert = PcmDecoder()
                    for (audioClip in audioClips) {
                        convert.addSegment(
                            audioClip.createSource(),
                            audioClip.startTime
                        )
                    }
                    convert.prepareSegments()
                    convert.seek(0L)
                    convert.startDecoding()
                }
                // Reads the constructor's produceMode rather than the parameter, so during the
                // Mp4Writer fallback the branch still follows the writer given to the constructor;
                // the else branch can be true even when the composition returned no clips.
                val hasAudio1: Boolean = when (this.produceMode) {
                    is DeferredEncoder -> audioClips.isNotEmpty()
                    is SurfaceAvcEncoder -> audioClips.isNotEmpty()
                    else -> hasAudio && frameStep == 0
                }
                // The exporter is sized to the even-rounded output and writes through the writer
                // of this attempt, not necessarily the constructor's.
                val maker = FrameExporter(
                    path, hasAudio1, inClude,
                    fullSize.width, fullSize.height, frameRate, produceMode
                )
                maker.progressListener = captureTrace
                // The exporter is drained unless the output was completed successfully.
                var completed = false
                try {
                    // A DeferredEncoder is resolved to the concrete writer it selected, so
                    // encodeVideo can test for SurfaceAvcEncoder and take the hardware branch.
                    val selectedProduceMode = when (produceMode) {
                        is DeferredEncoder -> produceMode.awaitEncoder()
                        else -> produceMode
                    }
                    captureTrace.log(
                        "encoderSelected",
                        "hardware=${selectedProduceMode is SurfaceAvcEncoder} type=${selectedProduceMode.javaClass.simpleName}"
                    )

                    if (inClude) {
                        AppLogger.info(ResourceInfo.tag(), "start to encode video")
                        val result = try {
                            encodeVideo(
                                composition,
                                maker,
                                audioClips.size > 0,
                                durationMS,
                                sizeAE,
                                matrix,
                                matrix3d,
                                encodeFilter,
                                selectedProduceMode
                            )
                        } finally {
                            // Runs whether encodeVideo returns or throws.
                            composition.saveResources()
                        }
                        if (!result) {
                            AppLogger.info(ResourceInfo.tag(), "makevideo return false")
                            return false
                        }
                        AppLogger.info(ResourceInfo.tag(), "finish encoding video")
                    }
                    if (audioClips.isNotEmpty()) {
                        AppLogger.info(ResourceInfo.tag(), "start to encode audio")
                        // convert is non-null here because it was created whenever audioClips is
                        // non-empty.
                        if (!encodeAudio(composition, inClude, maker, convert!!)) {
                            AppLogger.info(ResourceInfo.tag(), "makeaudio return false")
                            return false
                        }
                        AppLogger.info(ResourceInfo.tag(), "finish encoding audio")
                    }
                    // A failed finish takes its message from the exporter; a cancellation after
                    // finish still returns false and leaves completed false, so the output is
                    // drained and discarded.
                    val status = maker.finish()
                    if (!status) {
                        errorMessage = maker.getErrorMessage()
                    }
                    if (cancelToken.isCancelled) {
                        return false
                    }
                    AppLogger.info(ResourceInfo.tag(), "finish flush: $status")
                    captureResult = if (status) "completed" else "encoderFailed"
                    completed = status
                    captureTrace.log(
                        "output",
                        "bytes=${File(path).length()} result=$status"
                    )
                    return status
                } finally {
                    if (!completed) drainExporter(maker, produceMode)
                }
            } finally {
                convert?.stop()
            }
        } finally {
            DiagnosticTracer.end(
                composition,
                captureTrace,
                if (cancelToken.isCancelled) "cancelled" else captureResult
            )
        }
    }

    /**
     * Hands every pending readback to the render queue in deque order; it does nothing in
     * synchronous mode, where each readback is already complete when queued. A flush error marks
     * every pending readback as failed with it and is only logged.
     */
    private fun flushFrames(
        composition: LottieComposition,
        frames: ArrayDeque<Pair<Double, Readback<Bitmap>>>
    ) {
        if (synchronous || frames.isEmpty()) {
            return
        }
        try {
            composition.getActiveComposite().Ec()!!
                .flushFrames(ArrayList<Readback<Bitmap>>(frames.size).also { result ->
                    for (frame in frames) {
                        result.add(frame.second)
                    }
                })
        } catch (readbackError: Throwable) {
            for (frame in frames) {
                frame.second.fail(readbackError)
            }
            AppLogger.error(ResourceInfo.tag(), readbackError)
        }
    }

    /**
     * Runs from encodeVideo's finally on every exit; after a full run the deque is already empty
     * and only the encoder release runs. It waits on each leftover readback until it settles,
     * retrying after interrupts and restoring the interrupt flag at the end.
     */
    private fun abortFrames(
        composition: LottieComposition,
        frames: ArrayDeque<Pair<Double, Readback<Bitmap>>>,
        produceMode: SurfaceAvcEncoder?
    ) {
        flushFrames(composition, frames)
        var interrupted = false
        while (frames.isNotEmpty()) {
            val frame = frames.removeFirst()
            val readback = frame.second
            var settled = false
            while (!settled) {
                try {
                    readback.get()
                    settled = true
                } catch (e: InterruptedException) {
                    interrupted = true
                } catch (e: ExecutionException) {
                    settled = true
                }
            }
            CaptureRecord.unregister(readback.value)
            // In synchronous mode a bitmap still tracked by ResourceTracker is kept out of the
            // pool; all others go back.
            if (!synchronous || !ResourceTracker.isBitmapTracked(readback.value)) {
                BitmapPool.returnToPool(readback.value)
            }
        }
        if (produceMode != null) {
            // releaseEncoder is posted to the render queue and followed by an empty flush;
            // checkError then runs on the calling thread.
            val renderQueue = composition.getActiveComposite().Ec()!!
            renderQueue.postRunnable { releaseEncoder(produceMode) }
            renderQueue.flushFrames(emptyList())
            produceMode.checkError()
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    /**
     * Called when an encode did not complete. It cancels, then repeats finish until it returns
     * without interruption, aborts the active hardware encoder, discards the output and restores
     * the interrupt flag; other exceptions from finish propagate.
     */
    private fun drainExporter(
        exporter: FrameExporter,
        produceMode: MediaWriter
    ) {
        exporter.cancel()
        var interrupted = false
        try {
            while (true) {
                try {
                    exporter.finish()
                } catch (e: InterruptedException) {
                    interrupted = true
                    continue
                }
                val active = if (produceMode is DeferredEncoder) produceMode.currentEncoder() else produceMode
                (active as? SurfaceAvcEncoder)?.abort()
                exporter.discardOutput()
                break
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    private fun encodeAudio(
        composition: LottieComposition,
        hasVideo: Boolean,
        maker: FrameExporter,
        convert: PcmDecoder
    ): Boolean {
        try {
            val duration = composition.getExportDuration()
            // Expected sample count: with a 44100 sample rate and a 10000 ms duration it is 44100
            // * 2 * 10000 / 1000 = 882000.
            val audiototalLength = PcmTimeUtils.getSampleRate().toLong() * 2 * duration.toLong() / 1000
            var procesSize = 0
            var currentOffset = 0L
            // Polls until the decoder is finished and its buffer is empty, sleeping 10 ms between
            // empty polls; a cancelled token exits the loop with user cancel.
            while (!cancelToken.isCancelled) {
                val arr: ShortArray? = convert.pollSamples()
                if (arr != null) {
                    maker.queueAudio(arr, currentOffset)
                    // Each short is two bytes, so the timestamp advances by the duration of
                    // arr.size * 2 bytes.
                    currentOffset += PcmTimeUtils.bytesToDurationMs(arr.size * 2)
                    procesSize += arr.size
                    // With a zero duration the total is 0 and the division gives infinity, which
                    // the cap below turns into 1.
                    var percent = procesSize / (audiototalLength.toFloat())
                    if (percent > 1)
                        percent = 1f
                    if (hasVideo)
                        // When video was rendered, audio fills the last 10% of the bar: half the
                        // samples gives 0.5 * 0.1 + 0.9 = 0.95, reported as 95.
                        percent = percent * (1 - audioMix) + audioMix

                    internalListener.onProgress((percent * 100).toLong(), 100)
                } else {
                    if (convert.isFinished() && convert.isBufferEmpty()) {
                        return true
                    }
                    Thread.sleep(10)
                }
            }
            errorMessage = "user cancel"
            AppLogger.info(ResourceInfo.tag(), errorMessage)
            return false
        } catch (e: Exception) {
            errorMessage = TextMotionCompatibilityException.find(e)
                ?.message ?: e.message
                    ?: ""
            AppLogger.error(ResourceInfo.tag(), e)
            return false
        }
    }

    /**
     * Renders frames at fixed intervals into pooled bitmaps and keeps up to readbackPoolSize
     * readbacks in flight in a FIFO deque. It pushes the oldest one to the exporter once the
     * pipeline is full, then flushes and pushes the rest after the last frame. The finally block
     * always releases leftover frames and the hardware encoder.
     */
    private fun encodeVideo(
        composition: LottieComposition,
        maker: FrameExporter,
        hasAudio: Boolean,
        durationMS: Double,
        sizeAE: MySize,
        matrix: Matrix,
        matrix3d: Matrix4,
        encodeFilter: ResultCallback2<Long, Bitmap, LottieComposition>?,
        produceMode: MediaWriter
    ): Boolean {
        val request = DrawRequest()
        request.e()
        composition.getActiveComposite().xb()
        // Milliseconds between two frames.
        val frameInterval = buildFps?.let { 1000.0 / it } ?: composition.getFrameDuration()
        // When enabled, one frame at time 0 is drawn into a pooled buffer and discarded before the
        // loop; nothing is drawn if the pool returns null.
        if (RenderConfig.reflectionsOn) {
            val buffer = BitmapPool.obtainArgb8888(sizeAE.width, sizeAE.height)
            if (buffer != null) {
                try {
                    val queue = composition.getActiveComposite().Ec()!!
                    if (synchronous) {
                        queue.drawSync(request, Canvas(buffer), buffer, 0.0, matrix, matrix3d, cancelToken)
                    } else {
                        queue.drawAsync(request, Canvas(buffer), buffer, 0.0, matrix, matrix3d, cancelToken)
                    }
                } finally {
                    // In synchronous mode a tracked bitmap is not returned to the pool.
                    if (!synchronous || !ResourceTracker.isBitmapTracked(buffer)) {
                        BitmapPool.returnToPool(buffer)
                    }
                }
                request.e()
            }
        }
        val pullTs = 0.0
        var pushTs = 0.0
        // Holds each rendered frame's timestamp in milliseconds with its pending readback, oldest
        // first; pushFrame always takes the head.
        val frames = ArrayDeque<Pair<Double, Readback<Bitmap>>>()
        if (synchronous && produceMode is SurfaceAvcEncoder) {
            throw IllegalStateException("Synchronous probe requires CPU encoding")
        }
        if (produceMode is SurfaceAvcEncoder) {
            check(encodeFilter == null) { "GPU export does not support CPU encode filters" }
            // Limits the encoder to the last rendered timestamp: frameStep 3 at 30 fps gives
            // min(duration, 2 * 33.33) = 66.67 ms.
            produceMode.setDuration(if (frameStep > 0) {
                minOf(durationMS, (frameStep - 1) * frameInterval.toDouble())
            } else {
                durationMS
            })
            produceMode.getInputSurface()
        }
        val renderPool = RenderConfig.bufferMode
        // Pipeline depth: a nonzero configured value is clamped, so 8 becomes 5; hardware uses 4;
        // asynchronous unfiltered lit rendering asks ReadbackQueue; everything else uses 2.
        val readbackPoolSize = when {
            renderPool != 0 -> renderPool.coerceIn(1, 5)
            produceMode is SurfaceAvcEncoder -> 4
            !synchronous && encodeFilter == null && RenderConfig.lightingEnabled -> ReadbackQueue.computeDepth(
                sizeAE.width, sizeAE.height, AppUtils.isHighMemoryDevice()
            )
            else -> 2
        }
        AppLogger.info(ResourceInfo.tag(),
            "export pipeline hardware=${produceMode is SurfaceAvcEncoder} " +
                "requestedDepth=$renderPool depth=$readbackPoolSize " +
                "poolUploads=${RenderConfig.bloomEnabled}"
        )
        val rawFrames = File("/sdcard/Android/data/com.example.motionstudio/files/render_harness/raw_frames")
        // When this directory exists, each pushed frame's pixels are also written there as raw
        // .rgba files.
        val saveFrames = rawFrames.isDirectory
        // Shared with every pushFrame call so one pixel buffer is reused until the bitmap size
        // changes.
        val rgbaBuffer = Ref.ObjectRef<ByteBuffer>()
        var time = pullTs  // 起始时间
        var frameIndex = 0
        try {
            while (true) {
                // Each frame gets its own pooled bitmap; once added to frames it is released by
                // abortFrames or the encoder, not here.
                val frameCapture = BitmapPool.obtainArgb8888(sizeAE.width, sizeAE.height)
                if (frameCapture == null) {
                    errorMessage = "failed to allocate bitmap"
                    AppLogger.info(ResourceInfo.tag(), errorMessage)
                    return false
                }
                if (cancelToken.checkCancelled()) {
                    BitmapPool.returnToPool(frameCapture)
                    errorMessage = "user cancel"
                    AppLogger.info(ResourceInfo.tag(), errorMessage)
                    return false
                }
                val canvas = Canvas(frameCapture)
                val queue = composition.getActiveComposite().Ec() ?: run {
                    BitmapPool.returnToPool(frameCapture)
                    throw IllegalStateException("Render queue is unavailable")
                }
                val readback = Readback(frameCapture)
                // Each readback depends on every earlier pending one.
                readback.setDependencies(ArrayList<Readback<Bitmap>>(frames.size).also { out ->
                    frames.forEach { out.add(it.second) }
                })
                // Queued before drawing, so a draw that throws still leaves the bitmap for
                // abortFrames to release.
                frames.addLast(time to readback)
                if (produceMode is SurfaceAvcEncoder) {
                    CaptureRecord.register(frameCapture, CaptureRecord(produceMode, time, saveFrames))
                }
                if (synchronous) {
                    try {
                        queue.drawSync(request, canvas, frameCapture, pushTs, matrix, matrix3d, cancelToken)
                    } catch (failure: Throwable) {
                        // The failure is recorded and the readback completed before rethrowing, so
                        // abortFrames does not wait on it.
                        readback.setFailure(failure)
                        readback.complete()
                        throw failure
                    }
                    readback.complete()
                } else {
                    queue.drawFrame(readback, request, canvas, pushTs, matrix, matrix3d, cancelToken, encodeFilter == null)
                }
                if (cancelToken.checkCancelled()) {
                    errorMessage = "user cancel"
                    AppLogger.info(ResourceInfo.tag(), errorMessage)
                    return false
                }

                // With a depth of 1 and lighting on, every frame is flushed immediately instead of
                // at the end.
                if (!synchronous && readbackPoolSize == 1 && RenderConfig.lightingEnabled) {
                    queue.flushFrames(listOf(readback))
                }
                // Short-circuits while the deque is below depth and no filter is set: with depth
                // 4, frames one to three only queue, and the fourth triggers a push of the oldest.
                // A filter forces a push after every frame.
                val dispatched = (frames.size < readbackPoolSize && encodeFilter == null)
                        || pushFrame(
                    frames, produceMode as? SurfaceAvcEncoder, encodeFilter, composition,
                    saveFrames, rgbaBuffer, rawFrames, maker
                )
                if (!dispatched) {
                    errorMessage = "pushframe failed"
                    AppLogger.info(ResourceInfo.tag(), errorMessage)
                    return false
                }
                frameIndex++
                val hasMoreFrames = !(time >= durationMS)
                        && (frameStep <= 0 || frameIndex < frameStep)
                if (!hasMoreFrames) {
                    break
                }
                // For a 100 ms duration at 33.33 ms the labels are 0, 33.33, 66.67 and 100, but
                // the last frame is drawn at 99 while it is labelled 100, then the loop ends.
                time += frameInterval
                if (time < durationMS) {
                    pushTs = time
                } else {
                    pushTs = durationMS - 1
                    time = durationMS
                }
                // With audio, video covers 0 to 90: halfway through reports 45.
                val percent = time / (durationMS)
                if (hasAudio) {
                    internalListener.onProgress((audioMix * (percent * 100)).toLong(), 100)
                } else {
                    internalListener.onProgress((100 * percent).toLong(), 100)
                }
            }
            // Asynchronous readbacks still pending after the last frame are flushed together, then
            // all of them are pushed in order.
            if (!synchronous) {
                composition.getActiveComposite().Ec()!!
                    .flushFrames(ArrayList<Readback<Bitmap>>(frames.size).also { result ->
                        for (frame in frames) {
                            result.add(frame.second)
                        }
                    })
            }
            while (frames.isNotEmpty()) {
                if (!pushFrame(
                        frames, produceMode as? SurfaceAvcEncoder, encodeFilter, composition,
                        saveFrames, rgbaBuffer, rawFrames, maker
                    )
                ) {
                    errorMessage = "pushframe failed"
                    return false
                }
            }
            return true
        } finally {
            // Runs on return, failure and exception alike, releasing anything still in the deque.
            abortFrames(composition, frames, produceMode as? SurfaceAvcEncoder)
        }
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    private fun pushFrame(
        frames: ArrayDeque<Pair<Double, Readback<Bitmap>>>,
        produceMode: SurfaceAvcEncoder?,
        filterAction: ResultCallback2<Long, Bitmap, LottieComposition>?,
        composition: LottieComposition,
        saveFrames: Boolean,
        rgbaBuffer: Ref.ObjectRef<ByteBuffer>,
        rawFrames: File,
        maker: FrameExporter
    ): Boolean {
        // Blocks until the oldest readback has completed; a readback marked failed surfaces as
        // ExecutionException.
        val encodedFrame = frames.first
        val dstBitmap = encodedFrame.second.get()
        if (produceMode != null) {
            val capture = CaptureRecord.find(dstBitmap)
            // On the hardware path each bitmap must carry a ready CaptureRecord registered by
            // encodeVideo; otherwise it throws.
            if (capture == null || !capture.ready) {
                throw IllegalStateException("Frame needs CPU compositing")
            }
            CaptureRecord.unregister(dstBitmap)
        }
        // The filter receives the timestamp truncated to whole milliseconds and may change the
        // bitmap before it is queued.
        filterAction?.onResult(encodedFrame.first.toLong(), dstBitmap, composition)
        if (saveFrames) {
            var buf = rgbaBuffer.element
            // A new buffer and format description are written only on the first frame or when the
            // bitmap byte count changes.
            if (buf == null || buf.capacity() != dstBitmap.byteCount) {
                buf = ByteBuffer.allocate(dstBitmap.byteCount)
                rgbaBuffer.element = buf
                File(rawFrames, "format.txt").writeText(
                    "${dstBitmap.width} ${dstBitmap.height} ${dstBitmap.rowBytes} ${dstBitmap.config}"
                )
            }
            buf.clear()
            dstBitmap.copyPixelsToBuffer(buf)
            // Files are named by the truncated timestamp, so a frame at 33.33 ms becomes 33.rgba.
            FileOutputStream(File(rawFrames, "${encodedFrame.first.toLong()}.rgba"))
                .use { it.write(buf.array()) }
        }
        val queued = maker.queueFrame(dstBitmap, encodedFrame.first)
        // The frame leaves the deque only when the exporter accepts it; a refused frame stays for
        // abortFrames to release.
        if (queued) {
            frames.removeFirst()
        }
        return queued
    }

    /**
     * Posted onto the render queue by abortFrames, so detach runs on that queue's thread.
     */
    private fun releaseEncoder(produceMode: SurfaceAvcEncoder) {
        produceMode.detach()
    }

    companion object {
        /**
         * A null attempt reports nothing; any status other than export_success or export_cancel is
         * recorded as failure.
         */
        private fun reportResult(
            attempt: AnalyticsSession?,
            status: String
        ) {
            attempt?.finish(
                if (status == "export_success")
                    "success"
                else if (status == "export_cancel") "cancel" else "failure",
                status
            )
        }
    }
}
