/*
 * Encodes H.264 video from a GPU-rendered input Surface into an MP4, optionally combined with
 * audio written by a separate Mp4Writer. open configures and starts the codec and exposes its
 * Surface through getInputSurface. It also starts a background thread that drains encoded buffers
 * into an intermediate video file. Callers register each rendered frame with recordSubmittedFrame
 * and then confirm it with addFrame; flush signals end of input, waits for the drain thread,
 * compares submitted and encoded timestamps, and renames or muxes the intermediate files into the
 * final path. The two latches, the volatile counters and the error fields are shared between the
 * caller and the drain thread, and releaseCodec runs last on both the flush and abort paths.
 */
package app.encode

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import android.view.Surface
import app.render2.TimestampUtil
import app.util2.AppLogger
import com.elrirel.videos.SurfaceEncoderIntegrityException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * When hardwareRequired is true, open picks the first hardware AVC encoder that accepts Surface
 * input and fails if there is none; otherwise the platform's default AVC encoder is used.
 */
internal class SurfaceAvcEncoder @JvmOverloads constructor(
    private val hardwareRequired: Boolean = false
) : MediaWriter {
    private lateinit var outputPath: String
    private var audioEncoder: Mp4Writer? = null
    private lateinit var videoPath: String
    private lateinit var audioPath: String
    /**
     * End time set by setDuration, 0.0 until then. It bounds which frames addFrame verifies, and
     * after conversion and division by 1000 it is the timestamp of the end-of-stream sample
     * written to the muxer.
     */
    private var duration = 0.0
    private var codecStarted = false
    private var codec: MediaCodec? = null
    /**
     * Set once the audio writer has been flushed, either by flush or by releaseCodec, so that
     * writer is flushed at most once.
     */
    private var eosSignaled = false
    @Volatile
    private var error: Throwable? = null
    @Volatile
    private var cleanupError: Throwable? = null
    private var inputSurface: Surface? = null
    @Volatile
    private var encodedCount = 0
    @Volatile
    private var submittedCount = 0
    @Volatile
    private var outputEos = false
    /**
     * Set by releaseCodec to end the drain loop, which notices it within one dequeue timeout.
     */
    @Volatile
    private var stopping = false
    /**
     * Null until flush first runs. It is false while flush runs, after a failure or after abort,
     * and true after success; flush returns it on every repeat call.
     */
    private var finished: Boolean? = null
    @Volatile
    var integrityError: SurfaceEncoderIntegrityException? = null
        private set
    /**
     * Released when open returns, whether or not it succeeded, so getInputSurface never waits past
     * that point.
     */
    private val initLatch = CountDownLatch(1)
    /**
     * Released when the drain thread exits, or by open on failure because no drain thread then
     * exists; flush and releaseCodec wait on it.
     */
    private val drainLatch = CountDownLatch(1)
    private var codecName = "unselected"
    private val instanceId = Integer.toHexString(System.identityHashCode(this))
    private var inputFormat = "unconfigured"
    private var outputFormat = "unavailable"
    /**
     * Counts output buffers flagged as codec config; these are counted but never written to the
     * muxer.
     */
    private var keyCount = 0
    private var emptyCount = 0
    private var byteCount = 0L
    private var startMillis = 0L
    @Volatile
    private var lastOutputMillis = 0L
    /**
     * submittedPts and encodedPts are plain lists filled on different threads, and flush reads
     * them only after drainLatch has been released.
     */
    private val submittedPts = ArrayList<Long>()
    private val encodedPts = ArrayList<Long>()
    /**
     * Keys are converted frame timestamps added by recordSubmittedFrame and removed by addFrame.
     * Whatever is left at flush counts as frames that were registered but never confirmed.
     */
    private val pendingFrames = ConcurrentHashMap<Long, Boolean>()
    // Actions run once by detach()
    private val detachActions = ConcurrentLinkedQueue<Runnable>()

    override fun open(
        path: String,
        hasAudio: Boolean,
        withBackground: Boolean,
        width: Int,
        height: Int,
        fps: Float
    ): Boolean {
        try {
            startMillis = SystemClock.elapsedRealtime()
            // Only the background-rendering mode is supported; a false flag fails through the
            // catch below and open returns false.
            check(withBackground)
            check(width > 0 && height > 0)
            this.outputPath = path
            // Video and audio go to sibling intermediate files and are combined into path only in
            // flush.
            videoPath = "$path.surface-video.mp4"
            audioPath = "$path.surface-audio.mp4"
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000)
                // The frame rate is rounded to an integer, so 29.97 fps becomes 30. With a
                // 2-second I-frame interval that gives a key frame about every 60 frames.
                setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(fps))
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            val encoder = if (hardwareRequired) {
                val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .firstOrNull { candidate ->
                        if (!candidate.isEncoder ||
                            candidate.supportedTypes.none { it.equals(MIME, true) }
                        ) return@firstOrNull false
                        // From API 29 on, the platform reports hardware acceleration directly.
                        // Older versions treat codecs whose names carry these two prefixes as
                        // non-hardware.
                        val hardware = if (android.os.Build.VERSION.SDK_INT >= 29) {
                            candidate.isHardwareAccelerated
                        } else {
                            !candidate.name.startsWith("OMX.google.") &&
                                !candidate.name.startsWith("c2.android.")
                        }
                        // A codec that throws while reporting its capabilities is skipped rather
                        // than failing the search.
                        hardware && runCatching {
                            candidate.getCapabilitiesForType(MIME)
                                .colorFormats
                                .contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                        }.getOrDefault(false)
                    } ?: throw UnsupportedOperationException(
                        "No compatible hardware Surface AVC encoder"
                    )
                MediaCodec.createByCodecName(info.name)
            } else {
                MediaCodec.createEncoderByType(MIME)
            }
            codec = encoder
            codecName = encoder.name
            inputFormat = format.toString()
            AppLogger.warn(
                "SurfaceAvcEncode",
                "init id=$instanceId codec=$codecName hardwareRequired=$hardwareRequired " +
                    "format=$inputFormat device=${android.os.Build.MANUFACTURER}/${android.os.Build.MODEL} " +
                    "sdk=${android.os.Build.VERSION.SDK_INT} output=$path"
            )
            // The capability query only feeds the log; any failure is logged as unavailable and
            // does not stop setup.
            val capabilities = runCatching {
                val type = encoder.codecInfo
                    .getCapabilitiesForType(MIME)
                val lane = type.videoCapabilities
                "alignment=${lane.widthAlignment}x${lane.heightAlignment} " +
                    "sizeSupported=${lane.isSizeSupported(width, height)} " +
                    "sizeAndRateSupported=${lane.areSizeAndRateSupported(width, height, fps.toDouble())}"
            }.getOrElse { "unavailable:${it.javaClass.simpleName}" }
            AppLogger.warn("SurfaceAvcEncode", "capabilities id=$instanceId codec=$codecName $capabilities")
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec requires createInputSurface to come after configure and before start.
            inputSurface = encoder.createInputSurface()
            encoder.start()
            codecStarted = true
            if (hasAudio) {
                audioEncoder = Mp4Writer(false)
                // The audio writer opens on audioPath; a false result fails the whole open.
                check(audioEncoder!!.open(audioPath, true, false, width, height, fps))
            }
            // The drain thread starts only after every earlier step succeeded, so on failure the
            // catch releases drainLatch instead.
            Thread({ drainEncoder(encoder) }, "surface video drain").start()
            return true
        } catch (throwable: Throwable) {
            error = throwable
            AppLogger.error(
                "SurfaceAvcEncode",
                throwable,
                "initialization failed id=$instanceId codec=$codecName format=$inputFormat"
            )
            // No drain thread exists on this path, so the latch is released here to keep flush and
            // releaseCodec from blocking forever.
            drainLatch.countDown()
            return false
        } finally {
            initLatch.countDown()
        }
    }

    /**
     * Frames reach the encoder through the input Surface, so the Bitmap is unused. This only
     * confirms that recordSubmittedFrame registered the same timestamp first:
     * recordSubmittedFrame(1.0) then addFrame(1.0) removes the entry, and a second addFrame(1.0)
     * throws because the key is gone. Frames for which isWithinDuration is false are accepted
     * unchecked.
     */
    override fun addFrame(frame: Bitmap, presentationTime: Double): Boolean {
        checkError()
        if (!isWithinDuration(presentationTime)) return true
        val presentationTimeUs = TimestampUtil.toMicros(presentationTime)
        check(pendingFrames.remove(presentationTimeUs) == true) {
            "Frame did not reach GPU encoder"
        }
        return true
    }

    override fun addAudio(data: ShortArray?, timeStamp: Long): Boolean {
        // Without an audio writer, audio is dropped and reported as accepted.
        return audioEncoder?.addAudio(data, timeStamp) ?: true
    }

    @Synchronized
    override fun flush(): Boolean {
        // Repeat calls return the earlier outcome without touching the released codec.
        finished?.let { return it }
        finished = false
        try {
            checkError()
            AppLogger.warn(
                "SurfaceAvcEncode",
                "signal EOS id=$instanceId codec=$codecName submitted=$submittedCount " +
                    "encoded=$encodedCount pending=${pendingFrames.size}"
            )
            // With Surface input, end of stream is signalled on the codec rather than through an
            // input buffer. The drain thread then receives the EOS output buffer and exits.
            codec?.signalEndOfInputStream()
            // Waits up to 30 seconds. A timeout is reported as an integrity failure, and
            // releaseCodec in finally still sets stopping and waits for the thread.
            if (!drainLatch.await(30, TimeUnit.SECONDS)) {
                integrityError = SurfaceEncoderIntegrityException(
                    "Surface encoder EOS timed out: id=$instanceId codec=$codecName " +
                        "submitted=$submittedCount encoded=$encodedCount"
                )
                throw integrityError!!
            }
            checkError()
            AppLogger.warn(
                "SurfaceAvcEncode",
                "drained id=$instanceId codec=$codecName submitted=$submittedCount " +
                    "acknowledged=${submittedCount - pendingFrames.size} encoded=$encodedCount " +
                    "pending=${pendingFrames.size} eos=$outputEos configBuffers=$keyCount " +
                    "emptyBuffers=$emptyCount bytes=$byteCount " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - startMillis} " +
                    "lastOutputAgoMs=${SystemClock.elapsedRealtime() - lastOutputMillis}"
            )
            // inspect compares the submitted and encoded timestamp lists and the count of
            // unconfirmed frames; a non-null result fails the flush.
            SurfaceEncoderIntegrityException.inspect(
                submittedPts,
                encodedPts,
                pendingFrames.size
            )?.let { validationError ->
                integrityError = validationError
                AppLogger.error(
                    "SurfaceAvcEncode",
                    validationError.message +
                        " id=$instanceId codec=$codecName inputFormat=$inputFormat " +
                        "outputFormat=$outputFormat pendingPtsNs=" +
                        pendingFrames.keys.sorted().take(8)
                )
                throw validationError
            }
            // Marked before the audio flush so releaseCodec does not flush audio again, even if
            // this step fails.
            eosSignaled = true
            check(audioEncoder?.flush() ?: true)
            // With audio the two files are muxed; otherwise the intermediate video file is renamed
            // to become the output.
            if (audioEncoder != null) muxToOutput() else check(File(videoPath).renameTo(File(outputPath)))
            finished = true
        } finally {
            // Runs on every path, so the codec, Surface and muxer are released even when flush
            // throws. A cleanup error thrown here replaces any earlier exception.
            releaseCodec()
        }
        return true
    }

    @Synchronized
    fun abort() {
        AppLogger.warn(
            "SurfaceAvcEncode",
            "abort id=$instanceId codec=$codecName submitted=$submittedCount " +
                "encoded=$encodedCount eos=$outputEos"
        )
        // Setting finished to false makes any later flush return false at once.
        finished = false
        try {
            releaseCodec()
        } finally {
            // open assigns the three paths together, so this check covers all of them; before that
            // point open has written no file.
            if (this::outputPath.isInitialized) {
                File(outputPath).delete()
                File(videoPath).delete()
                File(audioPath).delete()
            }
        }
    }

    /**
     * Actions are kept in insertion order and run in that order.
     */
    fun addDetachAction(action: Runnable) {
        detachActions.add(action)
    }

    private fun drainEncoder(encoder: MediaCodec) {
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        try {
            // The muxer is created on this thread and used only here.
            muxer = MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val info = MediaCodec.BufferInfo()
            var trackIndex = -1
            var lastPresentationTimeUs = -1L
            while (!stopping) {
                // The 10,000 microsecond timeout bounds how long the loop takes to notice
                // stopping. Indices other than the two handled below, such as try-again-later, are
                // ignored and the loop polls again.
                val index = encoder.dequeueOutputBuffer(info, 10_000)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer holds a single video track, so a second format change after
                        // start fails the drain.
                        check(!muxerStarted)
                        outputFormat = encoder.outputFormat.toString()
                        AppLogger.warn(
                            "SurfaceAvcEncode",
                            "output format id=$instanceId codec=$codecName " +
                                "format=$outputFormat"
                        )
                        trackIndex = muxer.addTrack(encoder.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                    index >= 0 -> {
                    try {
                        lastOutputMillis = SystemClock.elapsedRealtime()
                        val flags = info.flags
                        // Codec config buffers carry data already present in the output format, so
                        // they are counted and skipped rather than written.
                        if ((flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            keyCount++
                        }
                        if (info.size == 0) emptyCount++
                        if ((flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            // Samples must follow the format change and have strictly increasing
                            // timestamps. For example, after 33,333 a buffer at 33,333 or lower
                            // fails the drain.
                            check(muxerStarted) { "Invalid encoder frame order" }
                            check(info.presentationTimeUs > lastPresentationTimeUs) { "Invalid encoder frame order" }
                            val buffer = checkNotNull(encoder.getOutputBuffer(index))
                            // position and limit restrict the write to the valid range of the
                            // codec's output buffer.
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            muxer.writeSampleData(trackIndex, buffer, info)
                            lastPresentationTimeUs = info.presentationTimeUs
                            encodedCount++
                            encodedPts.add(info.presentationTimeUs)
                            byteCount += info.size
                            // Logs the first three outputs and then every hundredth, for example
                            // 1, 2, 3, 100, 200.
                            if (encodedCount <= 3 || encodedCount % 100 == 0)
                                AppLogger.warn(
                                    "SurfaceAvcEncode",
                                    "output id=$instanceId codec=$codecName submitted=$submittedCount " +
                                        "encoded=$encodedCount ptsUs=${info.presentationTimeUs} " +
                                        "bytes=${info.size} flags=${info.flags}"
                                )
                        }
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputEos = true
                            AppLogger.warn(
                                "SurfaceAvcEncode",
                                "output EOS id=$instanceId codec=$codecName submitted=$submittedCount " +
                                    "encoded=$encodedCount ptsUs=${info.presentationTimeUs} " +
                                    "bytes=${info.size} flags=${info.flags}"
                            )
                            // A zero-size end-of-stream sample is stamped with the converted
                            // duration divided by 1000, the same scaling used for submittedPts. It
                            // is written only if a format change has started the muxer.
                            val eosInfo = MediaCodec.BufferInfo().apply {
                                set(
                                    0,
                                    0,
                                    TimestampUtil.toMicros(duration) / 1000,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                            }
                            if (muxerStarted) {
                                muxer.writeSampleData(trackIndex, ByteBuffer.allocate(0), eosInfo)
                            }
                            break
                        }
                    } finally {
                        // Every dequeued index goes back to the codec, including on the EOS break
                        // and on a failed check.
                        encoder.releaseOutputBuffer(index, false)
                    }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // The failure is published for checkError, and drainLatch is still released below so
            // flush does not wait out its timeout.
            error = throwable
            AppLogger.error(
                "SurfaceAvcEncode",
                throwable,
                "drain failed id=$instanceId codec=$codecName " +
                    "submitted=$submittedCount encoded=$encodedCount"
            )
        } finally {
            // stop is only valid after start. Failures here go to recordError rather than
            // replacing the drain result.
            if (muxerStarted) runCatching { muxer?.stop() }.onFailure(::recordError)
            runCatching { muxer?.release() }.onFailure(::recordError)
            drainLatch.countDown()
        }
    }

    private fun releaseCodec() {
        // Clears and remembers a pending interrupt so the wait below cannot be cut short; the flag
        // is restored at the end.
        var interrupted = Thread.interrupted()
        // Ends the drain loop even when end of stream never arrives, as on abort.
        stopping = true
        while (true) {
            try {
                // The codec must not be stopped while the drain thread may still be dequeuing from
                // it.
                drainLatch.await()
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        val activeCodec = codec
        // The fields are cleared before stop and release, so a second call finds nothing to
        // release.
        codec = null
        val started = codecStarted
        codecStarted = false
        if (activeCodec != null && started) runCatching { activeCodec.stop() }.onFailure(::recordError)
        activeCodec?.let { runCatching { it.release() }.onFailure(::recordError) }
        try {
            inputSurface?.release()
        } catch (throwable: Throwable) {
            recordError(throwable)
        } finally {
            inputSurface = null
        }
        // Flushes the audio writer only if flush did not reach that step, and treats a false
        // result as a failure.
        if (!eosSignaled) {
            eosSignaled = true
            runCatching { if (audioEncoder?.flush() == false) throw IllegalStateException("Audio encoder cleanup failed") }
                .onFailure(::recordError)
        }
        try {
            if (interrupted) Thread.currentThread().interrupt()
        } finally {
            // Any recorded cleanup error, including one from an earlier call, becomes an exception
            // here. integrityError is cleared so callers see the cleanup failure instead.
            cleanupError?.let {
                integrityError = null
                throw IllegalStateException("Encoder cleanup failed", it)
            }
            AppLogger.warn("SurfaceAvcEncode", "cleanup complete id=$instanceId codec=$codecName")
        }
    }

    fun detach() {
        AppLogger.warn(
            "SurfaceAvcEncode",
            "detach begin id=$instanceId codec=$codecName submitted=$submittedCount " +
                "encoded=$encodedCount eos=$outputEos"
        )
        var failure: Throwable? = null
        // Every queued action runs even after one throws; only the first failure is kept.
        while (true) {
            val action = detachActions.poll() ?: break
            try {
                action.run()
            } catch (throwable: Throwable) {
                if (failure == null) failure = throwable
            }
        }
        failure?.let {
            // The failure is also stored in error, so later checkError calls fail too.
            error = it
            throw it
        }
        AppLogger.warn(
            "SurfaceAvcEncode",
            "detach complete id=$instanceId codec=$codecName submitted=$submittedCount " +
                "encoded=$encodedCount eos=$outputEos"
        )
    }

    private fun recordError(throwable: Throwable) {
        // The first cleanup failure becomes primary and later distinct ones are attached as
        // suppressed; the same instance is never added to itself.
        cleanupError?.takeIf { it !== throwable }?.addSuppressed(throwable)
            ?: run { cleanupError = throwable }
        integrityError = null
        // An earlier failure already in error is kept.
        error = error ?: throwable
    }

    fun getInputSurface(): Surface {
        // Blocks until open has finished, for up to 30 seconds, then rethrows any open failure.
        // The Surface is null only if open failed before creating it.
        check(initLatch.await(30, TimeUnit.SECONDS)) {
            "Surface encoder initialization timed out"
        }
        checkError()
        return checkNotNull(inputSurface)
    }

    fun setDuration(duration: Double) {
        this.duration = duration
    }

    fun checkError() {
        error?.let { throw IllegalStateException("Surface encoder failed", it) }
    }

    /**
     * Must be called for each frame before addFrame with the same time; a duplicate timestamp
     * fails the check.
     */
    fun recordSubmittedFrame(presentationTime: Double) {
        checkError()
        val presentationTimeUs = TimestampUtil.toMicros(presentationTime)
        check(pendingFrames.putIfAbsent(presentationTimeUs, true) == null)
        // The list stores the key divided by 1000, the scale that inspect compares against the
        // encoder's output timestamps.
        submittedPts.add(presentationTimeUs / 1_000)
        submittedCount++
        if (submittedCount <= 3 || submittedCount % 100 == 0)
            AppLogger.warn(
                "SurfaceAvcEncode",
                "submit id=$instanceId codec=$codecName submitted=$submittedCount " +
                    "encoded=$encodedCount ptsUs=${presentationTimeUs / 1_000} " +
                    "pending=${pendingFrames.size}"
            )
    }

    private fun isWithinDuration(presentationTime: Double): Boolean {
        // Delegates to TimestampUtil.isOrdered with the stored duration; addFrame skips its check
        // for frames where this returns false.
        return TimestampUtil.isOrdered(presentationTime, duration)
    }

    // Merges the separately encoded video and audio files into the output file.
    @Throws(IOException::class)
    private fun muxToOutput() {
        val output = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val extractors = ArrayList<Pair<MediaExtractor, Int>>()
        var started = false
        try {
            // Video is added first and audio second, so the first extractor is the video track.
            listOf(videoPath to "video/", audioPath to "audio/").forEach { (path, mimePrefix) ->
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(path)
                    val trackIndex = (0 until extractor.trackCount)
                        .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith(mimePrefix) }
                    extractor.selectTrack(trackIndex)
                    extractors.add(extractor to output.addTrack(extractor.getTrackFormat(trackIndex)))
                } catch (throwable: Throwable) {
                    extractor.release()
                    throw throwable
                }
            }
            output.start()
            started = true
            // One 4 MiB direct buffer is reused for every sample of both tracks.
            val buffer = ByteBuffer.allocateDirect(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            extractors.forEach { (extractor, track) ->
                while (true) {
                    buffer.clear()
                    // A negative size means the selected track has no more samples.
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                    output.writeSampleData(track, buffer, info)
                    extractor.advance()
                }
                // Only the video track gets the zero-size end-of-stream sample at the scaled
                // duration, matching the one drainEncoder writes.
                if (track == extractors.first().second) {
                    output.writeSampleData(
                        track,
                        ByteBuffer.allocate(0),
                        MediaCodec.BufferInfo().apply {
                            set(
                                0,
                                0,
                                TimestampUtil.toMicros(duration) / 1000,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                        }
                    )
                }
            }
            output.stop()
        } catch (throwable: Throwable) {
            extractors.forEach { it.first.release() }
            // stop is attempted only after start. If it throws, the muxer is released and that
            // exception propagates instead.
            if (started) runCatching { output.stop() }.onFailure {
                output.release()
                throw it
            }
            output.release()
            throw throwable
        }
        extractors.forEach { it.first.release() }
        output.release()
        // The intermediate files are deleted only after a successful mux.
        File(videoPath).delete()
        File(audioPath).delete()
    }

    private companion object {
        /**
         * AVC is the only MIME type used for codec selection, format setup and capability queries.
         */
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    }
}
