package com.elrirel.videos

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Encodes bitmaps and 16-bit stereo PCM at 44.1 kHz into an MP4 (H.264 and AAC) or a WebM
 * (VP8 and Opus) file through the platform's codecs and muxer. Frames are stamped one frame
 * duration apart in the order they come; audio by the samples written before it.
 * Every call returns 0 on success and a negative value on failure.
 */
class Mp4Encode(private val path: String) {
    private var muxer: MediaMuxer? = null
    private var video: Track? = null
    private var audio: Track? = null
    private var width = 0
    private var height = 0
    private var fps = 25f
    private var colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    private var frameCount = 0L
    private var audioFrames = 0L
    private var muxerStarted = false
    private val waiting = ArrayList<Sample>()

    /** One encoder and the muxer track its output goes to. */
    private class Track(val codec: MediaCodec) {
        var index = -1
        var ended = false
        var lastPtsUs = -1L
    }

    /** Output that came before the muxer could start. */
    private class Sample(val track: Track, val data: ByteArray, val ptsUs: Long, val flags: Int)

    /**
     * @param bitRate video bits per second; 0 picks one from the frame size and rate
     * @param audioBitRate audio bits per second; 0 picks 128 kbps
     */
    fun open(width: Int, height: Int, fps: Float, bitRate: Int, audioBitRate: Int,
             hasVideo: Boolean, hasAudio: Boolean, isWebm: Boolean): Int {
        // YUV 4:2:0 needs even sizes.
        this.width = width and 1.inv()
        this.height = height and 1.inv()
        this.fps = if (fps > 0) fps else 25f
        try {
            muxer = MediaMuxer(path, if (isWebm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            if (hasVideo) {
                if (this.width <= 0 || this.height <= 0) {
                    release()
                    return -1
                }
                val mime = if (isWebm) MediaFormat.MIMETYPE_VIDEO_VP8 else MediaFormat.MIMETYPE_VIDEO_AVC
                val codec = MediaCodec.createEncoderByType(mime)
                video = Track(codec)
                val formats = runCatching { codec.codecInfo.getCapabilitiesForType(mime).colorFormats }.getOrNull()
                if (formats != null && !formats.contains(colorFormat) &&
                    formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                }
                val format = MediaFormat.createVideoFormat(mime, this.width, this.height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
                    setInteger(MediaFormat.KEY_BIT_RATE,
                        if (bitRate > 0) bitRate else (this@Mp4Encode.width * this@Mp4Encode.height * this@Mp4Encode.fps * 0.2f).toInt())
                    setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(this@Mp4Encode.fps))
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
            }
            if (hasAudio) {
                val mime = if (isWebm) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
                val codec = MediaCodec.createEncoderByType(mime)
                audio = Track(codec)
                val format = MediaFormat.createAudioFormat(mime, SAMPLE_RATE, CHANNELS).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, if (audioBitRate > 0) audioBitRate else 128_000)
                    if (!isWebm) {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    }
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
            }
            return if (video == null && audio == null) { release(); -1 } else 0
        } catch (e: Exception) {
            release()
            return -1
        }
    }

    fun addFrame(bitmap: Bitmap): Int {
        val track = video ?: return -1
        return try {
            val frame = if (bitmap.width != width || bitmap.height != height) {
                Bitmap.createScaledBitmap(bitmap, width, height, true)
            } else bitmap
            val yuv = toYuv(frame)
            if (frame !== bitmap) {
                frame.recycle()
            }
            val ptsUs = (frameCount * 1_000_000L / fps).toLong()
            queue(track, yuv, ptsUs, 0)
            frameCount++
            0
        } catch (e: Exception) {
            -1
        }
    }

    fun addAudio(pcm: ShortArray?): Int {
        val track = audio ?: return -1
        if (pcm == null || pcm.isEmpty()) {
            return 0
        }
        return try {
            val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(pcm)
            val data = bytes.array()
            var offset = 0
            while (offset < data.size) {
                val ptsUs = audioFrames * 1_000_000L / SAMPLE_RATE
                val written = queue(track, data, ptsUs, 0, offset)
                offset += written
                audioFrames += written / (2 * CHANNELS)
            }
            0
        } catch (e: Exception) {
            -1
        }
    }

    fun flush(): Int {
        return try {
            for (track in listOfNotNull(video, audio)) {
                val ptsUs = if (track === video) (frameCount * 1_000_000L / fps).toLong() else audioFrames * 1_000_000L / SAMPLE_RATE
                queue(track, ByteArray(0), ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
            for (track in listOfNotNull(video, audio)) {
                while (!track.ended) {
                    drain(track, 10_000)
                }
            }
            if (!muxerStarted) {
                return -1
            }
            muxerStarted = false
            checkNotNull(muxer).stop()
            0
        } catch (e: Exception) {
            -1
        } finally {
            release()
        }
    }

    /** Hands data to the codec from offset on; returns how many bytes it took. */
    private fun queue(track: Track, data: ByteArray, ptsUs: Long, flags: Int, offset: Int = 0): Int {
        while (true) {
            val index = track.codec.dequeueInputBuffer(10_000)
            if (index >= 0) {
                val buffer = checkNotNull(track.codec.getInputBuffer(index))
                buffer.clear()
                val size = minOf(buffer.remaining(), data.size - offset)
                buffer.put(data, offset, size)
                track.codec.queueInputBuffer(index, 0, size, ptsUs, flags)
                drain(track, 0)
                return size
            }
            // No free input: let the codec's output out first.
            drain(track, 10_000)
        }
    }

    private fun drain(track: Track, timeoutUs: Long) {
        val info = MediaCodec.BufferInfo()
        while (!track.ended) {
            val index = track.codec.dequeueOutputBuffer(info, timeoutUs)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track.index = checkNotNull(muxer).addTrack(track.codec.outputFormat)
                startMuxerWhenReady()
                continue
            }
            if (index < 0) {
                continue
            }
            val buffer = checkNotNull(track.codec.getOutputBuffer(index))
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                val data = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.get(data)
                waiting.add(Sample(track, data, info.presentationTimeUs, info.flags))
                writeWaiting()
            }
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                track.ended = true
            }
            track.codec.releaseOutputBuffer(index, false)
        }
    }

    private fun startMuxerWhenReady() {
        if (listOfNotNull(video, audio).all { it.index >= 0 }) {
            checkNotNull(muxer).start()
            muxerStarted = true
            writeWaiting()
        }
    }

    private fun writeWaiting() {
        if (!muxerStarted) {
            return
        }
        val info = MediaCodec.BufferInfo()
        for (sample in waiting) {
            // The muxer needs rising times within a track.
            val ptsUs = maxOf(sample.ptsUs, sample.track.lastPtsUs + 1)
            info.set(0, sample.data.size, ptsUs, sample.flags)
            checkNotNull(muxer).writeSampleData(sample.track.index, ByteBuffer.wrap(sample.data), info)
            sample.track.lastPtsUs = ptsUs
        }
        waiting.clear()
    }

    private fun toYuv(bitmap: Bitmap): ByteArray {
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val frameSize = width * height
        val yuv = ByteArray(frameSize * 3 / 2)
        val planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = argb[y * width + x]
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                yuv[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    val v = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    val chroma = (y / 2) * (width / 2) + x / 2
                    if (planar) {
                        yuv[frameSize + chroma] = u
                        yuv[frameSize + frameSize / 4 + chroma] = v
                    } else {
                        yuv[frameSize + chroma * 2] = u
                        yuv[frameSize + chroma * 2 + 1] = v
                    }
                }
            }
        }
        return yuv
    }

    private fun release() {
        for (track in listOfNotNull(video, audio)) {
            runCatching { track.codec.stop() }
            runCatching { track.codec.release() }
        }
        video = null
        audio = null
        if (muxerStarted) {
            runCatching { muxer?.stop() }
        }
        runCatching { muxer?.release() }
        muxer = null
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNELS = 2
    }
}
