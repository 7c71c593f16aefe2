/*
 * Wraps a PcmSource as an AudioDataSource that yields at most a byte budget derived from the trim
 * range (resEnd - resStart, in ms). Each read() first drains bytes left over from the previous PCM
 * chunk, then fetches one new chunk from the segment and keeps any surplus for the next call.
 * prepare() and seekTo() reset the end flag and the byte counter, so reads start over from the
 * budget's start or the seek point. read, prepare, release and seekTo are synchronized on the
 * instance; isEnded is not.
 */
package app.audio2

import app.audio.AudioClip
import app.audio.effect.AudioDataSource
import app.audio.effect.PcmSource
import app.audio.effect.PcmTimeUtils
import com.facebook.common.internal.Preconditions
import kotlin.math.min

class AudioSegmentSource(
    private val resStart: Long,
    private val resEnd: Long,

    private val segment: PcmSource
) : AudioDataSource {
    constructor(item: AudioClip): this(item.trimStart.toLong(), item.trimEnd.toLong(), item.source)

    /**
     * how many bytes have been read up til now
     */
    private var bytesRead: Long = 0
    /**
     * Byte budget for the whole segment, while length below stays in milliseconds, so
     * getDataLength reports a duration, not bytes.
     */
    private val bufferSize = PcmTimeUtils.durationMsToBytes(resEnd - resStart)
    private val length = resEnd - resStart
    override fun getDataLength(): Long {
        return length
    }
    private var pendingBuffer: ByteArray? = null
    private var pendingOffset = 0
    private var released = false
    private var ended = false
    @Synchronized
    override fun read(data: ByteArray, from: Int, len: Int): Int {

        // limit by buffer size
        val len2 = if (len + bytesRead > bufferSize) (bufferSize - bytesRead).toInt() else len
        Preconditions.checkState(!released, "audio is released")
        if (len2 <= 0) {
            // The byte budget is used up, so the segment has ended.
            ended = true
            return 0
        }
        var totalOut = 0
        var fromOut = from
        var remaining = len2
        // have pending
        pendingBuffer?.let { pendingBuffer ->
            val nBytesToCopy = min(len2, pendingBuffer.size - pendingOffset)
            System.arraycopy(pendingBuffer, pendingOffset, data, fromOut, nBytesToCopy)
            totalOut += nBytesToCopy
            remaining -= nBytesToCopy
            fromOut += nBytesToCopy
            pendingOffset += nBytesToCopy
            if (pendingOffset == pendingBuffer.size) {
                this.pendingBuffer = null
                pendingOffset = 0
            }
            if (remaining <= 0) {
                bytesRead += totalOut
                return totalOut
            }
        }

        // Asks the segment for a chunk covering the remaining byte count as a duration; at most
        // remaining bytes of it are copied.
        val pcm = segment.getPcmAtDuration(PcmTimeUtils.bytesToDurationMsExact(remaining.toLong()).toLong())
        // A null chunk ends the segment; only bytes already taken from the pending buffer are
        // returned.
        if (pcm == null) {
            ended = true
            bytesRead += totalOut
            return totalOut
        }
        val nBytesToCopy = min(pcm.size, remaining)
        System.arraycopy(pcm, 0, data, fromOut, nBytesToCopy)
        totalOut += nBytesToCopy

        // take remaining in the buffer as pending
        if (nBytesToCopy < pcm.size) {
            this.pendingBuffer = pcm
            pendingOffset = nBytesToCopy
        }
        bytesRead += totalOut
        return totalOut
    }

    override fun isEnded(): Boolean {
        return ended
    }

    @Synchronized
    override fun prepare() {
        Preconditions.checkState(!released, "audio is released")
        segment.prepare()
        ended = false
        bytesRead = 0
    }

    @Synchronized
    override fun release() {
        segment.release()
    }

    /** return if seek success */
    @Synchronized
    override fun seekTo(time: Long): Boolean {
        Preconditions.checkState(!released, "audio is released")
        segment.seekTo(resStart + time + segment.durationMs)
        pendingBuffer = null
        pendingOffset = 0
        ended = false
        // The counter is set to the byte offset of the seek time, so the budget check in read()
        // counts from there.
        bytesRead = PcmTimeUtils.durationMsToBytes(time)
        return true
    }

}
