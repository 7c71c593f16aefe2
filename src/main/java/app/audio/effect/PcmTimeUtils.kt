/*
 * Converts between PCM byte counts, sample counts, frames and milliseconds for 44100 Hz audio with
 * four bytes per frame, rounding byte counts up to whole frames.
 */
package app.audio.effect

object PcmTimeUtils {
//16bit,即2Byte
    const val sampleRate = 44100
    @JvmStatic
    fun bytesToDurationMs(bytes: Int): Long {
        return bytesToDurationMs(bytes.toLong())
    }

    @JvmStatic
    fun bytesToDurationMs(bytes: Long): Long {
        return bytesToDurationMsExact(bytes).toLong()
    }

    @JvmStatic
    fun bytesToDurationMsExact(bytes: Long): Float {
        //4Byte对齐
        val nBytes = if (bytes % 4L != 0L) (bytes + 3) / 4L * 4L else bytes
        // One second is 176400 bytes and the division is integer, so 8 bytes gives 0 ms and 176400
        // bytes gives 1000 ms.
        return (nBytes * 1000 / (sampleRate * 4)).toFloat()
    }

    @JvmStatic
    fun durationMsToBytes(duration_ms: Double): Long {
        return durationMsToBytes(duration_ms.toLong())
    }

    @JvmStatic
    fun durationMsToBytes(duration_ms: Int): Long {
        return durationMsToBytes(duration_ms.toLong())
    }

    @JvmStatic
    fun durationMsToBytes(duration_ms: Long): Long {
        // Example: 10 ms gives 1764 bytes, already a multiple of 4, while 1 ms gives 176.4,
        // truncated to 176.
        val totalByteSize = duration_ms * sampleRate * 2L * 2L / 1000
        return if (totalByteSize % 4L != 0L) (totalByteSize + 3) / 4L * 4L else totalByteSize
    }

    @JvmStatic
    fun durationMsToSampleCount(duration_ms: Double): Long {
        return durationMsToSampleCount(Math.round(duration_ms))
    }

    @JvmStatic
    fun durationMsToSampleCount(duration_ms: Long): Long {
        // Counts 16-bit values, so both channels of a frame count as two samples.
        return (durationMsToBytes(duration_ms) / 2L).toLong()
    }

    @JvmStatic
    fun durationMsToFrames(duration_ms: Long): Long {
        // Counts frames directly, truncating without rounding to a whole byte frame.
        return duration_ms * sampleRate / 1000
    }

    @JvmStatic
    fun getSampleRate(): Int {
        return sampleRate
    }

    @JvmStatic
    fun shortCountToDurationMs(shortlen: Long): Long {
        return bytesToDurationMs(shortlen * 2)
    }

    @JvmStatic
    fun samplesToDurationMs(sampleCount: Long): Long {
        return sampleCount * 1000 / sampleRate
    }
}
