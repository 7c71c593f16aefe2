/*
 * Feeds a visualizer fixed-size PCM sample arrays from one clip, decoded by a PcmDecoder that gets
 * the clip as a single segment at time 0. readSamples first spends the tail left over from the
 * previous chunk, then pulls new chunks through readChunk. readChunk polls every 100 ms until a
 * chunk arrives, the decoder is finished and empty, or stop clears decoderRunning. A chunk larger
 * than the request has its tail kept in pendingSamples and pendingOffset for the next call.
 */
package app.audio

import app.audio.effect.PcmTimeUtils
import app.audio2.PcmDecoder
import app.audio2.PcmSource
import app.util2.AppLogger
import com.gauravk.audiovisualizer.base.BaseVisualizer

class AudioSampleSource(val clip: AudioClip):BaseVisualizer.a_2 {
    private var decoder=PcmDecoder("rendermaker")

    init {
        initDecoder()
    }

    /** Stops the decoder and ends any waiting read. */
    override fun stop() {
        decoder.stop()
        decoderRunning = false
        return
    }

    /**
     * Volatile so that stop, called from another thread, ends the polling loop in readChunk.
     */
    @Volatile
    private var decoderRunning: Boolean = true

    /** Current decoder position in milliseconds. */
    override fun getPositionMs(): Long {
        return decoder.position.toLong()
    }

    /** Fills a sample array for the requested count, waiting for decoded chunks as needed. */
    override fun readSamples(samplesPerTick: Int):ShortArray?{

        // calc needed num sampled from duration
        var needDuration=PcmTimeUtils.samplesToDurationMs(samplesPerTick.toLong())
        // The array length is the count PcmTimeUtils returns for that duration; any slots the loop
        // does not fill stay zero.
        val needSamples = PcmTimeUtils.durationMsToSampleCount(needDuration).toInt()
        val result=ShortArray(needSamples)
        var dstOffset=0
        // cache the pending remaining data before
        var pendingChunk=pendingSamples
        if(pendingChunk!=null){
            val available=pendingChunk.size-pendingOffset

            // Example: 300 samples left over and 256 needed copies 256 and moves pendingOffset
            // forward by 256.
            val readCounts=minOf(needSamples,available)

            System.arraycopy(pendingChunk, pendingOffset, result, dstOffset, readCounts)
            dstOffset+=readCounts
            pendingOffset+=readCounts
            //we say pending used up
            if (pendingOffset==pendingChunk.size){
                pendingSamples=null
                pendingOffset=0
            }
            // current call we get enough info to return
            if(readCounts==needSamples) return result
        }

        while(true) {
            // May block in 100 ms sleeps while the decoder is still running.
            var chunk = readChunk(checkIsReachedEnd=true)
            if(chunk==null) break
            val samples = chunk.samples
            if (samples == null) break

            val remainingSamples=needSamples-dstOffset

            val readCounts=minOf(remainingSamples,samples.size)
            System.arraycopy(samples, 0, result, dstOffset, readCounts)
            dstOffset+=readCounts

            // The chunk outlasts the request, so readCounts equalled the remaining need and the
            // array must be full.
            if(samples.size>readCounts){
                if(dstOffset!=needSamples){
                    throw IllegalStateException("dstoffset:${dstOffset},totalarray size:${needSamples},should be equal")
                }
                //cache for next request
                pendingSamples=samples
                pendingOffset=readCounts
                break
            }

            // A stopped decoder ends the loop early and returns a partly filled, zero-padded
            // array.
            if(dstOffset>=needSamples || !decoderRunning){
                break
            }
        }

        return result
    }



    fun readChunk(checkIsReachedEnd:Boolean):PcmSource.DecodedChunk?{
        var chunk:PcmSource.DecodedChunk?
            do {
                chunk=decoder.pollChunk()
                if(chunk!=null) return chunk

                // With checkIsReachedEnd false, one empty poll returns null without sleeping.
                if(!checkIsReachedEnd || isDecoderFinished() || !decoderRunning) break
                Thread.sleep(100)
            }
        while(decoderRunning)
        // Stopping here clears decoderRunning, so later reads return null without waiting.
        if(isDecoderFinished()){
            stop()
        }
        return null
    }


    private var pendingSamples: ShortArray? = null
    private var pendingOffset = 0
    fun initDecoder() {

        decoder.addSegment(clip.createSource(),0.0)
    }

    fun isDecoderFinished() = decoder.isFinished() && decoder.isBufferEmpty()



    override fun reset(){

        // A decoder that has not been read from yet is kept.
        if(decoder.isAtStart()){
            AppLogger.error("audiores","current is not read,so reuse it")
            return
        }
        AppLogger.error("audiores","current is already read,so create a new one")
        val old=decoder
        // The replacement is built before the old decoder stops; it then follows the same prepare,
        // seek, start order as start.
        decoder= PcmDecoder("render maker")
        old.stop()
        initDecoder()
        decoder.prepareSegments()
        decoder.seek(0L)
        pendingSamples=null
        pendingOffset=0
        decoderRunning=true
        decoder.startDecoding()

    }

    /**
     * Decoding begins at the decoder's own start time.
     */
    override fun start() {
        decoder.prepareSegments()
        decoder.seek(decoder.getStartTime().toLong())
        decoder.startDecoding()
    }
}
