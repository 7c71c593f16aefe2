package app.audio

import app.audio.effect.PcmTimeUtils
import app.audio2.PcmDecoder
import app.audio2.PcmSource
import app.media.renderer.PlaybackRenderer
import app.util2.AppLogger
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.util.MediaClock
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Audio renderer that feeds decoded PCM to an ExoPlayer sink and, unless it follows the video
 * clock, acts as the playback clock.
 */
class AudioPlaybackClock(
    val clips:ArrayList<AudioClip>,
    val followVideoClock:Boolean):PlaybackRenderer,MediaClock{

    /**
     * Look-ahead window in microseconds (150 ms) used only when following the video clock.
     */
    val MAX_LOOK_AHEAD_TIME_US = 150000L

    var decoder: PcmDecoder
    val audioSink: DefaultAudioSink

    private var startOffsetUs: Long = 0
    private var endUs:Long?=null

    private var playState =Player.STATE_IDLE

    init {
        decoder = PcmDecoder("audio render")
        // The sink is built with no audio processors, so the PCM reaches it unchanged.
        audioSink =
            DefaultAudioSink(
                null,
                arrayOfNulls<AudioProcessor>(0)
            )
        // Clips must be queued before decoding starts; resetPosition repeats this on its new
        // decoder.
        queueClips()
        audioSink.configure(
            2, // 16-bit PCM encoding
            2,
            PcmTimeUtils.getSampleRate(),
            0,
            null, 0, 0)
    }
    private var pendingChunk: PcmSource.DecodedChunk? = null
    private var pendingBuffer: ByteBuffer? = null
    /**
     * A chunk the sink refused last tick is retried first, so chunks reach the sink in order.
     */
    override fun render(positionUs: Long) {
        /* Try to drain any pending buffer from a previous iteration first */
        if (pendingChunk != null) {
            val buf = pendingBuffer
            val chk = pendingChunk
            if (chk != null && buf != null){
                // This retry subtracts startOffsetUs from the chunk PTS, like the
                // main submit call below.
                val written: Boolean = audioSink.handleBuffer(buf, (chk.startTime*1000 - startOffsetUs).toLong())
                if (!written) {
                    // Nothing new is polled while a chunk is still waiting; otherwise it would be
                    // overtaken.
                    return  /* sink still full, nothing to submit yet */
                }
                pendingChunk = null
                pendingBuffer = null
            }
        }

        /* Already past the end position, nothing more to submit */
        val endUs=this.endUs
        // Once the render position reaches endUs, no further audio is submitted.
        if (endUs != null && endUs <= positionUs) {
            return
        }


        /* Normal submit loop */
        val wait: Boolean = followVideoClock
        while (true) {
            // When following the video clock, only submit chunks inside the look-ahead window
            if (wait) {
                // Stops when nothing is decoded yet, leaving the loop for the next tick.
                val nextPts = decoder.peekStartTime() ?: break
                // Example: position 1,000,000 us and a next PTS of 1200 ms (1,200,000 us) is above
                // 1,150,000, so it waits.
                if (ClockMath.isPtsAhead(nextPts, positionUs, MAX_LOOK_AHEAD_TIME_US)) break
            }
            val chk: PcmSource.DecodedChunk? = decoder.pollChunk()
            if ( chk==null) {
                break
            }
            /* convert raw bytes to Buffer (16-bit LE PCM, interleaved) */
            val buf: ByteBuffer = ByteBuffer.allocate(chk.samples!!.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.asShortBuffer().put(chk.samples)
            // Updated before the end check, so isSourceExhausted can see the PTS that crossed
            // endUs.
            lastPtsMs=chk.startTime

            val endUs=this.endUs
            // endUs is in microseconds and chunk PTS in milliseconds, hence the division.
            if(endUs!=null && endUs/1000 <=chk.startTime){
                audioSink.playToEndOfStream()
                AppLogger.error("audiore","reach to end,endus:"+this.endUs+",pcm.pts:"+chk.startTime)
                break
            }

            // Sink time is measured from startOffsetUs, so getPositionUs adds the offset back.
            val written: Boolean = audioSink.handleBuffer(buf, (chk.startTime*1000 - startOffsetUs).toLong(),)
            if (!written) {
                /* sink full, cache and retry next tick */
                pendingChunk = chk
                pendingBuffer = buf
                break
            }
        }


    }

    /**
     * fromUs becomes the offset subtracted from every submitted PTS.
     */
    override fun replaceStream(fromUs: Long, endUs: Long?) {
        AppLogger.error("audiore","start audio:"+fromUs/1000+" ms, end:"+(endUs?:0L)/1000)
        startOffsetUs=fromUs
        this.endUs=endUs
        playState=Player.STATE_BUFFERING
        decoder.startDecoding()
        audioSink.play()
    }

    fun getEndUs():Long{
        // With no end set, the decoder's end time in ms is converted to us.
        return endUs?:(decoder.getEndTime()*1000).toLong()
    }

    var lastPtsMs=0.0

    fun queueClips(){
        clips.forEach {
            decoder.addSegment(it.createSource(),it.startTime)
        }
    }

    /**
     * True once the last submitted PTS reached the end position, or the decoder
     * is finished and its buffer is empty.
     */
    fun isSourceExhausted():Boolean {

        // Check both position and actual decoder exhaustion
        val endUs=this.endUs
        // lastPtsMs is in ms, so endUs is divided by 1000 for the comparison.
        return (endUs!=null && lastPtsMs>=endUs/1000)
            ||(decoder.isFinished() && decoder.isBufferEmpty())
    }

    /**
     * Use the audio clock unless the video clock is followed.
     */
    override fun getMediaClock() : MediaClock?{

        // Null lets the video renderer provide the clock.
        if(followVideoClock) return null
        return this
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        TODO("Not yet implemented")
    }

    var cachedPositionUs=-1L
    private var lastWallTimeMs = 0L


    override fun getPositionUs(): Long {
        // Every returned position is capped at this end.
        val clampUpper = getEndUs()
        // After the sink has everything, the hardware position is snapshotted once and then
        // advanced by wall time.
        if(isDrained()){
            val nowMs = System.currentTimeMillis()
            if (cachedPositionUs < 0) {
                // First time: snapshot position from audio hardware + PTS floor
                val raw: Long = audioSink.getCurrentPositionUs(true)

                val clamped= ClockMath.clampPosition(raw + startOffsetUs,
                    Long.MIN_VALUE, startOffsetUs, clampUpper)

                // The snapshot is never behind the last submitted PTS.
                cachedPositionUs = maxOf(clamped, (lastPtsMs * 1000).toLong())

                lastWallTimeMs = nowMs
            }
            // Advance the snapshot by the wall time elapsed since it was taken
            return ClockMath.advanceClock(cachedPositionUs, nowMs-lastWallTimeMs, clampUpper)
        }

        val raw: Long = audioSink.getCurrentPositionUs(false)

        return ClockMath.clampPosition(raw + startOffsetUs,
            Long.MIN_VALUE, startOffsetUs, clampUpper)
    }



    /**
     * True once the source is exhausted and no chunk is waiting for the sink.
     */
    fun isDrained():Boolean{

        return isSourceExhausted() && pendingChunk == null
    }

    override fun getState(): Int {
        // Idle is kept until replaceStream moves the state to buffering.
        if(playState==Player.STATE_IDLE){
            return playState
        }
        if(followVideoClock){
            // readiness follows the video clock
            return Player.STATE_READY
        }
        if(decoder.isFinished()){
            val endUs=this.endUs
            // A finished decoder is ready when no end is set or lastPtsMs has reached it.
            if(endUs==null || !(endUs/1000>lastPtsMs)){
                return Player.STATE_READY
            }
        }
        if(decoder.isBufferEmpty() && !decoder.isFinished()) {
            // buffer is empty while the decoder is still running
            return Player.STATE_BUFFERING
        }
        return Player.STATE_READY
    }

    override fun isEnded(): Boolean {

        // Needs both a drained source and a clock at the end, so queued but unplayed audio still
        // counts as playing.
        return isDrained() && getPositionUs()>=getEndUs()
    }

    override fun maybeThrowStreamError() {

    }

    override fun resetPosition(positionUs: Long) {

        // The sink is flushed before the decoder is replaced so stale audio is not played after
        // the seek.
        audioSink?.flush()
        lastPtsMs=0.0
        // pendingBuffer is not cleared here; render reads it only while pendingChunk is set.
        pendingChunk=null
        // Forces a fresh snapshot the next time the clock is drained.
        cachedPositionUs = -1L
        decoder.stop()
        // A new decoder is built because the old one was stopped, and the clips are queued again.
        decoder= PcmDecoder("au")

        queueClips()
        val seekTime = positionUs / 1000
        decoder.seek(seekTime)
        AppLogger.error("audiore","seek to :${seekTime}")
        decoder.startDecoding()
        audioSink.reset()
        audioSink.play()
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        TODO("Not yet implemented")
    }

    override fun stop() {
        AppLogger.error("audiore","stop audio")
        audioSink.pause()
        decoder.stop()
        // Clips are released here, so this renderer cannot be replayed after stop.
        clips.forEach {
            it.release()
        }
    }

}
